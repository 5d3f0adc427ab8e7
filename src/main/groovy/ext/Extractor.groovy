/*
 * Builds the text of a PostgreSQL query that finds dependency treelets matching a pattern of word
 * nodes and edges, then counts them and groups them by lemma or POS. Edges first copy their
 * relation and governor POS onto the dependent nodes, which changes the node objects passed in.
 * Label, treelet-key and POS fragments are then assembled and spliced into one SELECT that
 * self-joins word_conllu once per node. Named parameters such as :alias_lemma_arr and :min_count
 * are left in the text for the caller to bind.
 */
package ext

import domain.AggregateBy
import domain.QueryDepEdge
import domain.QueryWordNode

class Extractor {
    String buildExtractionQuery(List<QueryWordNode> nodes, List<QueryDepEdge> edges, String corpusSchemaName) {

        // copy each edge's relation and governor POS onto its dependent node
        edges.each {QueryDepEdge edge->
            nodes.findAll{it.alias == edge.dependent.alias}.each {QueryWordNode ndd->
                ndd.deps = edge.deps
                ndd.headPos = edge.governor.pos
            }

        }
        // At least one node must be flagged as the entry node; the WHERE clause takes its alias,
        // and its lemmas come from the bound lemma array.
        QueryWordNode entryNode = nodes.findAll{it.entryNode}[0]

        /**
         *
         * Label string
         */
        def ordered_lemma_string = []
        // Groovy's sort with a closure reorders the caller's list in place. Nodes aggregated by
        // neither lemma nor POS add no part to the label. For example, a(lemma) before b(pos)
        // joins to a.lemma || ' ' || b.pos.
        nodes.sort{it.dispSeq}.each {QueryWordNode wn ->
            if (wn.aggregate == AggregateBy.lemma) {
                ordered_lemma_string << "${wn.alias}.lemma"
            } else if (wn.aggregate == AggregateBy.pos) {
                ordered_lemma_string << "${wn.alias}.pos"
            }
        }


        def orderedLemmaString = ordered_lemma_string.join(" || ' ' || ")

        /**
         * Treelet Key for display
         */
        def treelet_key = []

        edges.each{QueryDepEdge edge->
            String depKey = null
            String govKey = null
            if(edge.dependent.aggregate == AggregateBy.lemma) {
                depKey = "lemma"
            }
            else if((edge.dependent.aggregate == AggregateBy.pos)) {
                depKey = "pos"
            }
            if(edge.governor.aggregate == AggregateBy.lemma) {
                govKey = "lemma"
            }
            else if((edge.governor.aggregate == AggregateBy.pos)) {
                govKey = "pos"
            }
            // Builds a per-edge display key. For example, dependent d grouped by pos under
            // governor g grouped by lemma gives d.dep || '(' || g.lemma || '->' || d.pos || ')'.
            treelet_key << edge.dependent.alias + ".dep || '(' || " + edge.governor.alias +
                    ".${govKey}  || '->' || " + edge.dependent.alias +
                    ".${depKey} || ')'"
        }

        String treeletKey = treelet_key.join(",")
        /**
         * POS fields
         */
        String pos_fields = ''
        if (nodes.findAll{it.aggregate == AggregateBy.pos}) {
            // The trailing comma lets the template place count(*) right after these columns.
            pos_fields = nodes.findAll{it.aggregate == AggregateBy.pos}.collect {"${it.alias}.pos ${it.alias}_pos"}.join(",\n") + ","
        }
        /**
         * POS Groups
         */

        String pos_groups = ''
        if (nodes.findAll { it.aggregate == AggregateBy.pos}) {
            // The trailing comma separates these group columns from treelet_key in the GROUP BY.
            pos_groups = nodes.findAll{it.aggregate == AggregateBy.pos}.collect {"${it.alias}_pos"}.join(", ") + ","
        }

        // The inner SELECT groups rows by the chosen lemma/POS columns and the treelet
        // expressions. The outer query keeps groups with cnt at or above :min_count and sorts by
        // cnt, highest first. Each optional filter is emitted only for nodes that carry pos,
        // lemmas or deps, with a parameter named after the node alias.
        String sqlStr =
                """
        SELECT
        *
        from
        (
        SELECT
        ${nodes.findAll{it.aggregate == AggregateBy.lemma}.collect {"${it.alias}.lemma ${it.alias}_lem,${it.alias}.pos ${it.alias}_pos"}.join(",\n")},
        ${pos_fields}
         count(*) cnt,
         jsonb_agg(ARRAY[${nodes.findAll{it.entryNode}[0].alias}.sentence_id, ${nodes.findAll{it.aggregate == AggregateBy.lemma}.collect {it.alias+'.id'}.join(",")}]) as wnums,
          jsonb_agg(ARRAY[  ${nodes.findAll{it.aggregate == AggregateBy.lemma}.collect {it.alias+'.word'}.join(",")}]) as words,
          count(distinct(nw.text_id)) text_f,
         jsonb_agg(ARRAY[
            ${edges.collect {"ARRAY[${it.governor.alias}.sentence_id::varchar,${it.governor.alias}.id::varchar,${it.governor.alias}.lemma::varchar,${it.governor.alias}.pos::varchar," +
                    "${it.dependent.alias}.id::varchar,${it.dependent.alias}.lemma::varchar,${it.dependent.alias}.pos::varchar,${it.dependent.alias}.dep::varchar]"}.join(",")}]) bideps, 
            (${orderedLemmaString}) ordered_lemma_string,
            ARRAY[${treeletKey}] treelet_key,
            ARRAY[ ${edges.collect() {"(${it.dependent.alias}.dep)"}.join(",")}] treelet_type
            FROM
            ${nodes.collect {"${corpusSchemaName}.word_conllu ${it.alias}"}.join(",\n")}
            WHERE
            ${entryNode.alias}.lemma = any(:${entryNode.alias}_lemma_arr) 
            AND ${edges.collect{"${it.governor.alias}.id = ${it.dependent.alias}.head_id"}.join("\n AND ")}
            ${nodes.findAll{it.pos}.collect{"AND ${it.alias}.pos = any(:${it.alias}_pos_arr)"}.join("\n")}
            ${nodes.findAll{!it.entryNode && it.lemmas}.collect{"and ${it.alias}.lemma= any(:${it.alias}_lemma_arr)"}.join("\n")}
            ${nodes.findAll{it.deps}.collect{"and ${it.alias}.dep= any(:${it.alias}_dep_arr)"}.join("\n")}
            ${edges.collect{"and ${it.dependent.alias}.head_pos =any(:${it.dependent.alias}_head_pos_arr)"}.join("\n")}
            group by 
            ${nodes.findAll{it.aggregate == AggregateBy.lemma}.collect {"${it.alias}_lem, ${it.alias}_pos"}.join(", ")},
            ${pos_groups}
            treelet_key, treelet_type
            --having count(*) >= :min_count
            --order by cnt desc
            
            )s1 
            where cnt >=:min_count
            order by cnt desc
                    """.toString()

        // toString() above turns the GString into a plain String, so the placeholders are already
        // filled in.
        return sqlStr
    }
}
