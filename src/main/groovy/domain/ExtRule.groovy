/*
 * Describes one rule: scalar fields map to database columns through DBColumnAnnot, while nodes and
 * edges carry no column annotation.
 */
package domain

class ExtRule {
    @DBColumnAnnot(Name = "id")
    Long id
    @DBColumnAnnot(Name = "name")
    String name
    @DBColumnAnnot(Name = "desc")
    String desc
    @DBColumnAnnot(Name = "generic")
    Boolean generic
    @DBColumnAnnot(Name = "active")
    Boolean active
    @DBColumnAnnot(Name = "default_node_pos")
    String defaultNodePos
    @DBColumnAnnot(Name = "min_freq")
    Integer minFreq
    /**
     * Both lists start empty, so callers can append to them without a null check.
     */
    List<QueryWordNode> nodes = new ArrayList<>()
    List<QueryDepEdge> edges = new ArrayList<>()
}
