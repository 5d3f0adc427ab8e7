/*
 * Two aggregation options, lemma and pos, as bare enum constants.
 */
package domain;

public enum  AggregateBy {
    lemma, pos
}
