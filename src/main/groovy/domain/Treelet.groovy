/*
 * Holds one treelet's counts, lemmas, word positions, dependencies and subsumption links; only the
 * first six fields carry column-name annotations.
 */
package domain

class Treelet {
  @DBColumnAnnot(Name="tr_id")
  Long id
  @DBColumnAnnot(Name="tr_f")
  Long f
  @DBColumnAnnot(Name="tr_len")
  Integer len
  @DBColumnAnnot(Name="entry_id")
  Long entryId
  @DBColumnAnnot(Name="ordered_lemma_str")
  String orderedLemmaStr
  @DBColumnAnnot(Name="rule_id")
  Long ruleId
  Double avgG2
  Long textF
  Double independence
  List<String> dType
  List<String> key
  List<String> lemmas
  LinkedHashSet<String> words
  List<List<Long>> wordNums
  List<BiDep> biDeps
  String uuid
  Integer subsumingCount
  Integer subsumedCount
  List<String> conllu
  List<Subsumption> subsuming
  List<Subsumption> subsumed

  /**
   * Joins lemmas with pluses, so "a b c" becomes "a + b + c"; each single space is replaced, so
   * two spaces in a row give two pluses.
   */
  String formattedOLs() {
    return this.orderedLemmaStr.replaceAll(' ', ' + ')
  }
}
