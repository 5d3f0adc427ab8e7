/*
 * Holds one treelet occurrence with its ids, matched words and CoNLL-U lines, each field mapped to
 * a named column.
 */
package domain

class TreeletConcordance {
    @DBColumnAnnot (Name="treelet_id" ) Long treeletId
    @DBColumnAnnot (Name="text_id" ) Long textId
    @DBColumnAnnot (Name="words" ) List<ConcordanceWord> words
    @DBColumnAnnot (Name="sentenceId" ) Long sentenceId
    @DBColumnAnnot (Name="conllu" ) List<String> conllu
}
