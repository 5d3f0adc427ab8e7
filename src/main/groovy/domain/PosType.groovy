/*
 * Pairs a pos value with its Long cnt.
 */
package domain

class PosType {
    String pos
    Long cnt
}
