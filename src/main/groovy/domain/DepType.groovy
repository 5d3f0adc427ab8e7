/*
 * Holds a dependency label paired with a Long count.
 */
package domain

class DepType {
    String dep
    Long cnt
}
