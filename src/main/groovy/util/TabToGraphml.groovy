/*
 * Builds TinkerGraph graphs and writes them to files as GraphML. toGraphMl turns tab-separated
 * files into edges from one vertex per map key to one vertex per first-column value, labelled by
 * the third column. main loads treelets for one entry from the database and adds one vertex per
 * treelet. It then links each treelet to its subsuming treelets that are exactly one longer.
 * Vertices are all created before any edge because addEdge needs both endpoint vertices.
 */
package util

import com.tinkerpop.blueprints.Edge
import com.tinkerpop.blueprints.Graph
import com.tinkerpop.blueprints.Vertex
import com.tinkerpop.blueprints.impls.tg.TinkerGraph
import com.tinkerpop.blueprints.util.io.graphml.GraphMLWriter

import dao.TreeletDAO

import db.DBManager

import domain.DbConnector
import domain.Subsumption
import domain.Treelet

import groovy.util.logging.Slf4j

@Slf4j
class TabToGraphml {

    static void toGraphMl(Map<String, File> tabFiles, File outFile) {
        Graph graph = new TinkerGraph()

        tabFiles.each { key, tf ->
            def lineVals = tf.readLines().collect { it.split('\t').collect { it.toLowerCase() } }
            Vertex nodeV = graph.addVertex(key)
            nodeV.setProperty("disp", key)
            lineVals.each { lv ->
                Vertex colV = graph?.getVertex(lv[0])
                if (!colV) {
                    colV = graph.addVertex(lv[0])
                }
                // second column holds a bracketed, comma-separated list of forms
                def forms = lv[1].substring(1, lv[1].length() - 1).split(',').collect { it.toLowerCase() } as
                        HashSet
                // A later line reaching the same vertex overwrites this display value.
                colV.setProperty("disp", forms[0])
                // Edge ids join the map key and the first column, so each pair needs to be unique
                // within the graph.
                Edge e = graph.addEdge("${key}--${lv[0]}", nodeV, colV, lv[2])
                e.setProperty("f", lv[2])
            }
        }
        new FileOutputStream(outFile).withCloseable { FileOutputStream fos -> GraphMLWriter.outputGraph(graph, fos) }
    }

    static def subsumptionGraphToGraphML() {

    }

    static void main(String... args) {
        CommandLineValues values = new CommandLineValues(args)
        DbConnector defConnector = new DbConnector(schemaName: "acd",
                jdbcUrl: values.url,
                user: values.user, password: values.password, maxPoolSize: 10)
        DBManager.initConfiguration(defConnector)

        File outFile = new File(System.getProperty("graphml.out", "order_plec.graphml"))

        String corpus = "bnc_corpus"
        String acd = "bnc_acd"
        // These reassignments take effect, so the plec tables are read.
        corpus = "plec_corpus"
        acd = "plec_acd"

        TreeletDAO treeletDAO = new TreeletDAO(corpus, acd)
        List treelets = treeletDAO.findTreeletsByEntryId(39, 1000)
        Map treeletMap = treelets.collectEntries { [it.id, it] }
        // Starts keyed by treelet id; the loop below replaces each value with its vertex.
        Map vertexMap = treelets.collectEntries { [it.id, it] }

        Graph graph = new TinkerGraph()
        treelets.each { Treelet child ->
            Vertex trV = graph.addVertex(child.key)
            trV.setProperty("disp", child.orderedLemmaStr + " (${child.f})")
            vertexMap[child.id] = trV
        }

        treelets.eachWithIndex { Treelet child, Integer ci ->
            try {
                log.info("Writing ${ci + 1} of ${treelets.size()}.")
                List ancestorSubs = treeletDAO.getSubsumingTreelets(child.id)
                // keep only direct parents: the subsuming treelet is exactly one longer
                List parentSubs = ancestorSubs.findAll {
                    // The closure yields null, so the subsumption is dropped, when the subsuming
                    // treelet is not loaded or the subsumed length is missing or zero; lengths 3
                    // and 2 keep it.
                    if (treeletMap[it.subsumingId] && treeletMap[it.subsumedId]?.len) {
                        treeletMap[it.subsumingId]?.len - treeletMap[it.subsumedId]?.len == 1
                    }
                }
                // Self-subsumptions are skipped so no treelet links to itself.
                parentSubs.findAll { it.subsumedId != it.subsumingId }.each { Subsumption parent ->
                    Edge e = graph.addEdge("${treeletMap[parent.subsumingId].orderedLemmaStr}--${
                        treeletMap[parent.subsumedId].orderedLemmaStr
                    }",
                            vertexMap[parent.subsumingId], vertexMap[parent.subsumedId],
                            parent.freq.toString())
                    e.setProperty("f", parent.freq.toString())
                }
            } catch (Exception e) {
                // A failure for one treelet loses only that treelet's edges; the loop continues.
                e.printStackTrace()
            }
        }

        new FileOutputStream(outFile).withCloseable { FileOutputStream fos -> GraphMLWriter.outputGraph(graph, fos) }
    }
}
