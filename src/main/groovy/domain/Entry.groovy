/*
 * Plain data holder for one entry row, where each field's DBColumnAnnot names the database column
 * it maps to.
 */
package domain

class Entry {
    @DBColumnAnnot(Name = "id")
    Long id
    @DBColumnAnnot(Name = "lemma")
    String lemma
    @DBColumnAnnot(Name = "lemmas")
    List<String> lemmas
    @DBColumnAnnot(Name = "t_count")
    Integer treeletCount
    /**
     * Typed Object, so any value type the column yields can be held.
     */
    @DBColumnAnnot(Name = "total_hits")
    Object totalHits
    @DBColumnAnnot(Name = "sample_size")
    Long sampleSize
    @DBColumnAnnot(Name = "extracted")
    Boolean extracted
    @DBColumnAnnot(Name = "pos_disp")
    String pos
    /**
     * Names the same pos_disp column as pos above.
     */
    @DBColumnAnnot(Name = "pos_disp")
    String posDisp
}
