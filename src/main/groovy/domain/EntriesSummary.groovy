/*
 * Plain data holder pairing a lemma with its part-of-speech list and two Long totals.
 */
package domain

class EntriesSummary {
    String lemma
    List<String> pos
    Long treelets
    Long occurrences
}
