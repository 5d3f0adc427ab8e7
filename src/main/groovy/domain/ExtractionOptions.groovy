/*
 * Groups settings for an extraction run: SQL, node lemmas, nodes, edges, entry and rule ids.
 */
package domain

class ExtractionOptions {
    String sql
    List<String> nodeLemmas
    /**
     * Defaults to 1 unless a caller sets it.
     */
    Integer minCount = 1
    Long entryId
    List<QueryWordNode> nodes
    List<QueryDepEdge> edges
    Long ruleId
    Integer logEveryNTreelets = 10
}
