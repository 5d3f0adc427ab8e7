/*
 * Describes one query word slot by its allowed lemmas and parts of speech.
 */
package domain

class QueryWordNode {
  Long id
  Long ruleId
  String alias
  List<String> lemmas
  List<String> pos
  List<String> headPos
  Boolean entryNode
  Boolean node
  List<String> deps
  Integer dispSeq
  AggregateBy aggregate
  Boolean obligatory

  /**
   * New nodes start as obligatory and aggregated by lemma.
   */
  QueryWordNode() {
    aggregate = AggregateBy.lemma
    obligatory = true
  }
}
