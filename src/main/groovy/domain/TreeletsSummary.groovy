/*
 * Summarizes one treelet pattern with its dependency list, treelet count and summed frequencies.
 */
package domain

class TreeletsSummary {
    String pattern
    List<String> dependencies // ["S>V", "S>O"]
    Long treelets
    Long summed_frequencies
}
