/*
 * Pairs a lemma and a dep value with a Long count.
 */
package domain

class LemmaDep {
    String lemma
    String dep
    Long count
}
