/*
 * Bundles matched entries with their treelets as one search result.
 */
package domain

class SearchResults {
  List<Entry> entries
  List<Treelet> treelets
}
