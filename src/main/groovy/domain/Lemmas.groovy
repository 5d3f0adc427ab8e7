/*
 * Holds a lemma, its pos, a list of words and a Long cnt.
 */
package domain

import java.util.List

class Lemmas {
    String lemma
    String pos
    List<String> words
    Long cnt
}
