/*
 * Plain data holder for a POS list with count, min and max, each mapped to a column through
 * DBColumnAnnot.
 */
package domain

class EntrySummary {
    @DBColumnAnnot(Name = "pos")
    List<String> pos
    /**
     * Kept as a String, not a number.
     */
    @DBColumnAnnot(Name = "count")
    String cnt
    @DBColumnAnnot(Name = "min")
    Integer min
    @DBColumnAnnot(Name = "max")
    Integer max
}
