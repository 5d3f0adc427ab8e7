/*
 * Stores and loads extraction rules, and runs rule queries against the corpus to build Treelet
 * results. A rule is one ext_rule row plus its word nodes in ext_w_node and its dependency edges
 * in ext_dep_edge, all in the schema named by acdSchemaName. Every method opens its own Sql handle
 * from BaseDAO, catches any Exception, logs it and closes the handle in finally. The rule writes,
 * getRuleById and extractTreelets rethrow it; the other methods keep it from the caller, who sees
 * whatever was gathered so far. Saving inserts a rule's nodes before its edges so each edge
 * endpoint can be remapped to the node key the database generated.
 */
package dao

import domain.AggregateBy
import domain.BiDep
import domain.DbType
import domain.ExtRule
import domain.ExtractionOptions
import domain.QueryDepEdge
import domain.QueryWordNode
import domain.Treelet
import groovy.json.JsonSlurper
import groovy.sql.Sql
import groovy.util.logging.Slf4j
import java.sql.Connection

@Slf4j
class ExtractionDAO extends BaseDAO {

    ExtractionDAO(String corpusDBConfName, String acdDBConfName) {
        super(corpusDBConfName, acdDBConfName)
    }

    /**
     * Uses a single corpus configuration, handing BaseDAO DbType.CORPUS where the two-argument
     * constructor passes a second configuration name.
     */
    ExtractionDAO(String corpusDBConfName) {
        super(corpusDBConfName, DbType.CORPUS)
    }

    /**
     * Writes only the active flag of the rule row matched by id; nodes and edges are untouched,
     * and an id with no row changes nothing without raising an error.
     */
    void setRuleActive(ExtRule extRule) {
        Sql db
        try {
            db = getACDDB()
            db.executeUpdate("UPDATE ${acdSchemaName}.ext_rule set active=? where id=?", [extRule.active, extRule.id])
        } catch (Exception e) {
            log.error(e.message)
            e.printStackTrace()
            throw e
        } finally {
            db?.close()
        }
    }

    void setRuleMinFreq(Long ruleId, Integer minFreq) {
        Sql db
        try {
            db = getACDDB()
            db.executeUpdate("UPDATE ${acdSchemaName}.ext_rule set min_freq = ? where id =?", [minFreq, ruleId])
        } catch (Exception e) {
            log.error(e.message)
            e.printStackTrace()
        } finally {
            db?.close()
        }
    }

    /**
     * Selects rules by their generic flag, newest id first. With withNodes it runs exactly two
     * more queries, each reading every node and every edge in the schema, not just those of the
     * selected rules, and groups them by rule_id in memory. The query count therefore stays fixed
     * however many rules there are.
     */
    List<ExtRule> selectRules(Boolean withNodes, Boolean generic) {
        Sql db
        List rules = []
        try {
            db = getACDDB()
            db.eachRow("""
                SELECT 
                    id, "name", "desc", generic, default_node_pos, created, active, min_freq
                FROM
                    ${acdSchemaName}.ext_rule
                    WHERE generic = ?
                order by id desc
              """.toString(), [generic]) { r -> rules << new ExtRule(id: r.id, name: r.name, desc: r.desc, generic: r.generic, active: r.active, defaultNodePos: r?.default_node_pos?.getArray() as List, minFreq: r.min_freq) }
            if (withNodes) {
                Map nodesPerRule = [:]
                Map nodes = [:]
                Map edgesPerRule = [:]
                db.eachRow("""
                SELECT 
                id,lemmas,pos,head_pos,alias,disp_seq,deps,feats,node,rule_id, aggregate, obligatory
                FROM
                ${acdSchemaName}.ext_w_node
                order by rule_id
                """.toString()) { r ->
                    QueryWordNode qwn = new QueryWordNode(id: r.id, alias: r.alias, lemmas: r?.lemmas?.getArray() as List, deps: r?.deps?.getArray() as List, pos: r?.pos?.getArray() as List, headPos: r?.head_pos?.getArray() as List, entryNode: r.node, ruleId: r.rule_id as Long, dispSeq: r.disp_seq, aggregate: r.aggregate as AggregateBy, obligatory: r.obligatory)
                    // Groovy's Map.get(key, default) also stores the new empty list under the rule
                    // id, so later rows of the same rule append to that same list.
                    def ruleNodes = nodesPerRule.get(r.rule_id, [])
                    ruleNodes << qwn
                    nodesPerRule[r.rule_id] = ruleNodes
                    nodes[qwn.id] = qwn
                }
                db.eachRow("""
                SELECT 
                id,alias,"from","to",deps,rule_id
                FROM
                ${acdSchemaName}.ext_dep_edge
                order by rule_id
                """.toString()) { r ->
                    QueryDepEdge qde = new QueryDepEdge(id: r.id, alias: r.alias, deps: r?.deps?.getArray() as List, ruleId: r.rule_id as Long, governor: nodes[r.from as Long], dependent: nodes[r.to as Long])
                    def ruleEdges = edgesPerRule.get(qde.ruleId, [])
                    ruleEdges << qde
                    edgesPerRule[qde.ruleId] = ruleEdges
                }
                // A rule with no nodes or no edges receives null here, not an empty list, because
                // the grouped maps hold no entry for it.
                rules.each { ExtRule rule ->
                    rule.nodes = nodesPerRule[rule.id]
                    rule.edges = edgesPerRule[rule.id]
                }
            }
        } catch (Exception e) {
            log.error(e.message)
            e.printStackTrace()
        } finally {
            db?.close()
        }
        return rules
    }

    /**
     * Loads every rule regardless of the generic flag and runs two extra queries per rule inside
     * the row callback, one for its nodes and one for its edges. Unlike the other loaders, the
     * edges built here get neither from/to ids nor governor/dependent nodes.
     */
    List<ExtRule> selectRules() {
        Sql db
        List rules = []
        try {
            db = getACDDB()
            db.eachRow("""
                SELECT id, "name", "desc", generic, default_node_pos, created, active, min_freq
                FROM ${acdSchemaName}.ext_rule
                order by id desc
              """.toString()) { r ->
                ExtRule rule = new ExtRule(id: r.id, name: r.name, desc: r.desc, generic: r.generic, active: r.active, defaultNodePos: r?.default_node_pos?.getArray() as List, minFreq: r.min_freq)
                db.eachRow("""
                SELECT id,lemmas,pos,head_pos,alias,disp_seq,deps,feats,node,rule_id, aggregate, obligatory
                FROM ${acdSchemaName}.ext_w_node where rule_id=? order by rule_id
                """.toString(), [rule.id]) { n ->
                    rule.nodes << new QueryWordNode(id: n.id, alias: n.alias, lemmas: n?.lemmas?.getArray() as List, deps: n?.deps?.getArray() as List, pos: n?.pos?.getArray() as List, headPos: n?.head_pos?.getArray() as List, entryNode: n.node, ruleId: n.rule_id as Long, dispSeq: n.disp_seq, aggregate: n.aggregate as AggregateBy, obligatory: n.obligatory)
                }
                db.eachRow("""
                SELECT id,alias,"from","to",deps,rule_id
                FROM ${acdSchemaName}.ext_dep_edge
                where rule_id=? order by rule_id
                """.toString(), [rule.id]) { e ->
                    rule.edges << new QueryDepEdge(id: e.id, alias: e.alias, deps: e?.deps?.getArray() as List, ruleId: e.rule_id as Long)
                }
                rules << rule
            }
        } catch (Exception e) {
            log.error(e.message)
            e.printStackTrace()
        } finally {
            db?.close()
        }
        return rules
    }

    /**
     * Runs inside one withTransaction block, so an exception rolls back every statement of the
     * save. A rule whose id is null is inserted, and the generated key is written back into
     * extRule.id. An existing rule is updated in place, and its edges and then its nodes are
     * deleted so the full node and edge lists can be inserted afresh.
     */
    void saveRule(ExtRule extRule) {
        Sql db
        try {
            db = getACDDB()
            db.withTransaction {
                if (extRule.id == null) {
                    def keys = db.executeInsert("""
                        INSERT INTO ${acdSchemaName}.ext_rule("name", "desc", "generic", "default_node_pos", "active", "min_freq")
                        VALUES (?, ?, ?, string_to_array(?, ''), ?, ?);
                    """.toString(), [extRule.name, extRule.desc, extRule.generic, extRule.defaultNodePos, extRule.active, extRule.minFreq])
                    // keys[0][0] is the first column of the first generated-key row, the new rule
                    // id.
                    extRule.id = keys[0][0]
                } else {
                    db.executeUpdate("""
                        UPDATE ${acdSchemaName}.ext_rule
                        SET name=?, "desc"=?, generic=?, default_node_pos=string_to_array(?, ''), active=?, min_freq=?
                        WHERE id=?
                    """.toString(), [extRule.name, extRule.desc, extRule.generic, extRule.defaultNodePos, extRule.active, extRule.minFreq, extRule.id])
                    db.execute("""
                        DELETE FROM ${acdSchemaName}.ext_dep_edge
                        WHERE rule_id=?
                    """.toString(), [extRule.id])
                    db.execute("""
                        DELETE FROM ${acdSchemaName}.ext_w_node
                        WHERE rule_id=?
                    """.toString(), [extRule.id])
                }
                // Each node still carries its pre-save id while being inserted, and the insert
                // returns a fresh key. For example, a node with id 5 that receives key 42 turns
                // every edge with from=5 or to=5 into 42. The node's own id field is not changed.
                for (QueryWordNode node : extRule.nodes) {
                    node.ruleId = extRule.id
                    def nodeKey = db.executeInsert("""
                    INSERT INTO ${acdSchemaName}.ext_w_node(
                    "lemmas", "pos", "head_pos", "alias", "disp_seq", "deps", "node", "rule_id", "aggregate", "obligatory")
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                    """.toString(), [node.lemmas as String[], node.pos as String[], node.headPos as String[], node.alias, node.dispSeq
                          , node.deps as String[]
                          , node.entryNode, node.ruleId, node.aggregate?.name(), node.obligatory])[0][0]

                    // point the edges at the generated key of the inserted node
                    for (QueryDepEdge edge : extRule.edges) {
                        if (edge.from == node.id) {
                            edge.from = nodeKey
                        }
                        if (edge.to == node.id) {
                            edge.to = nodeKey
                        }
                    }
                }
                // Edges are inserted only after every node, so their from and to now hold the new
                // node keys.
                for (QueryDepEdge edge : extRule.edges) {
                    edge.ruleId = extRule.id
                    db.executeInsert("""
                    INSERT INTO ${acdSchemaName}.ext_dep_edge(
                    "alias", "from", "to", "deps", "rule_id")
                    VALUES (?, ?, ?, ?, ?)
                    """.toString(), [edge.alias, edge.from, edge.to, edge.deps as String[], edge.ruleId])
                }
            }
        } catch (Exception e) {
            log.error(e.message)
            e.printStackTrace()
            throw e
        } finally {
            db?.close()
        }
    }

    /**
     * Builds one rule with its nodes and edges ordered by id. With no matching rule row, extRule
     * stays null, the node and edge queries find no rows and the method returns null. A failed
     * query is rethrown.
     */
    ExtRule getRuleById(Integer ruleId) {
        Sql db
        ExtRule extRule = null
        try {
            db = getACDDB()
            db.eachRow("""
                SELECT id, "name", "desc", generic, default_node_pos, created, active, min_freq
                FROM ${acdSchemaName}.ext_rule WHERE id=?
              """.toString(), [ruleId]) { r ->
                extRule = new ExtRule(id: r.id, name: r.name, desc: r.desc, generic: r.generic, active: r.active, defaultNodePos: r?.default_node_pos?.getArray() as List, minFreq: r.min_freq)
            }
            db.eachRow("""
                SELECT id,lemmas,pos,head_pos,alias,disp_seq,deps,feats,node,rule_id, aggregate, obligatory
                FROM ${acdSchemaName}.ext_w_node WHERE rule_id=? 
                order by id """.toString(), [ruleId]) { r ->
                QueryWordNode qwn = new QueryWordNode(id: r.id, alias: r.alias, lemmas: r?.lemmas?.getArray() as List, deps: r?.deps?.getArray() as List, pos: r?.pos?.getArray() as List, headPos: r?.head_pos?.getArray() as List, entryNode: r.node, ruleId: r.rule_id as Long, dispSeq: r.disp_seq, aggregate: r.aggregate as AggregateBy, obligatory: r.obligatory)
                extRule.nodes << qwn
            }
            db.eachRow("""
                SELECT id,alias,"from","to",deps,rule_id
                FROM ${acdSchemaName}.ext_dep_edge WHERE rule_id=?
                order by id
                """.toString(), [ruleId]) { r ->
                QueryDepEdge edge = new QueryDepEdge(id: r.id, alias: r.alias, deps: r?.deps?.getArray() as List, ruleId: r.rule_id as Long, from: r.from as Long, to: r.to as Long)
                // Governor and dependent are found by matching the edge's from and to ids against
                // the rule's loaded nodes; an id that matches no node leaves that side null.
                edge.governor = extRule.nodes.find { it.id == edge.from }
                edge.dependent = extRule.nodes.find { it.id == edge.to }
                extRule.edges << edge
            }
        } catch (Exception e) {
            log.error(e.message)
            e.printStackTrace()
            throw e
        } finally {
            db?.close()
        }
        return extRule
    }

    /**
     * Binds PostgreSQL text arrays into the named parameters of the caller-supplied opts.sql. The
     * raw Connection is used only for createArrayOf, while the query itself runs through a
     * separate Sql handle. The names are min_count, then <alias>_lemma_arr and <alias>_pos_arr for
     * the entry node, <alias>_pos_arr for every other node, <alias>_dep_arr for nodes with deps
     * and <alias>_head_pos_arr for nodes with headPos. For example, an entry node aliased n1
     * supplies n1_lemma_arr and n1_pos_arr.
     */
    List extractTreelets(ExtractionOptions opts) {
        Sql db
        Connection con = getCorpusDB().getDataSource().connection
        List treelets = []
        try {
            db = getCorpusDB()
            Map paramMap = ["min_count": opts.minCount]
            // Only the first node flagged entryNode is used. With none, [0] yields null, the next
            // line throws, and the method returns an empty list.
            QueryWordNode nodeWord = opts.nodes.findAll { it.entryNode }[0]
            def lemmaArr = con.createArrayOf("text", nodeWord.lemmas as String[])
            paramMap["${nodeWord.alias}_lemma_arr"] = lemmaArr
            def posArr = con.createArrayOf("text", nodeWord.pos as String[])
            paramMap["${nodeWord.alias}_pos_arr"] = posArr
            opts.nodes.findAll { !it.entryNode }.each { cnw ->
                def arr = con.createArrayOf("text", cnw.pos as String[])
                paramMap["${cnw.alias}_pos_arr"] = arr
            }
            opts.nodes.findAll { it.deps }.each { w ->
                def arr = con.createArrayOf("text", w.deps as String[])
                paramMap["${w.alias}_dep_arr"] = arr
            }
            opts.nodes.findAll { it.headPos }.each { w ->
                def arr = con.createArrayOf("text", w.headPos as String[])
                paramMap["${w.alias}_head_pos_arr"] = arr
            }

            def jsonSlurper = new JsonSlurper()

            // Each result row must provide cnt, ordered_lemma_string, treelet_type, treelet_key,
            // text_f, wnums, words and bideps. The last three are JSON text and are parsed with
            // JsonSlurper.
            db.eachRow(opts.sql, paramMap) { r ->
                Treelet treelet = new Treelet()
                treelet.f = r.cnt
                treelet.orderedLemmaStr = r.ordered_lemma_string
                treelet.dType = r.treelet_type.getArray() as List
                treelet.key = r.treelet_key.getArray() as List
                treelet.textF = r.text_f
                treelet.ruleId = opts.ruleId
                treelet.wordNums = jsonSlurper.parseText(r.wnums.toString())
                def words = jsonSlurper.parseText(r.words.toString())
                def bideps = jsonSlurper.parseText(r.bideps.toString())
                List bidepsL = []
                // bideps is a JSON array whose first element holds positional tuples. Per tuple,
                // index 1 is the governor id, 2 its lemma, 3 its pos, 4 the dependent id, 5 its
                // lemma, 6 its pos and 7 the dependency type; index 0 is not read.
                bideps[0].each { def bd ->
                    BiDep biDep = new BiDep()
                    biDep.governorId = bd[1] as Long
                    biDep.governorLemma = bd[2]
                    biDep.governorPos = bd[3]
                    biDep.depdendentId = bd[4] as Long
                    biDep.dependentLemma = bd[5]
                    biDep.dependentPos = bd[6]
                    biDep.dependencyType = bd[7]
                    bidepsL << biDep
                }
                treelet.biDeps = bidepsL
                // len counts dependencies, and lemmas holds the distinct governor and dependent
                // lemmas with duplicates removed by the Set conversion.
                treelet.len = bidepsL.size()
                treelet.lemmas = ((bidepsL.collect { it.governorLemma } + bidepsL.collect { it.dependentLemma }) as Set) as List
                // Surface words arrive as nested lists; they are lowercased and deduplicated in
                // first-seen order. Adding lemmas to this Set drops any lemma already present. For
                // example, words [["The","dog"]] and lemmas ["dog","the"] give {the, dog}.
                LinkedHashSet wordSet = [] as LinkedHashSet
                words.each { def ws ->
                    ws.each { we ->
                        wordSet << we.toLowerCase()
                    }
                }
                treelet.words = wordSet + treelet.lemmas
                treelet.entryId = opts.entryId
                treelets << treelet
            }
        } catch (Exception e) {
            log.error(e.message)
            e.printStackTrace()
            throw e
        } finally {
            // Both the raw connection used for array creation and the Sql handle are closed.
            con?.close()
            db?.close()
        }
        return treelets
    }

    /**
     * Recomputes the dtypes materialized view in the rule schema; a failed refresh is only logged.
     */
    void updateMaterialViews(){
        log.info("Updating materialized views.")
        Sql db = getACDDB()
        try{
            db.executeUpdate("""
                REFRESH MATERIALIZED VIEW ${acdSchemaName}.dtypes;
            """.toString())
        } catch (Exception e) {
            log.error(e.message)
            e.printStackTrace()
        } finally {
            db?.close()
        }
    }
}
