/*
 * Holds a lemma with its id, pos, list of words and Integer frequency.
 */
package domain

import java.util.List

class Lemma {
    Long id
    String lemma
    String pos
    List<String> words
    Integer freq
}
