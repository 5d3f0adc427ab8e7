/*
 * Holds one CoNLL-U token with its head's lemma, word and POS, plus sentence and text ids.
 */
package domain

class WordConllu {
    Long id
    Integer seq
    String word
    String lemma
    String pos
    String tag
    Integer headSeq
    String dep
    Long sentenceId
    Long textId
    String headLemma
    String headWord
    String headPos
    Map features
    String featArray
    /**
     * Defaults to true, so a token counts as followed by a space unless set otherwise.
     */
    Boolean spaceAfter = true
    String sourceSentId
    String tmpSentId
}
