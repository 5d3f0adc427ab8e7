/*
 * Serves the read-only search endpoints under /search, which query the corpus and ACD databases
 * named by each request. Every endpoint first checks the caller with UserCheck.matchUser and
 * returns 403 on a mismatch. It then builds a fresh DAO from the given configuration names, runs
 * one query and returns the result as JSON. The paged list endpoints each have a /count twin that
 * takes the same filter, so a client can compute the number of pages. Autocomplete merges an entry
 * search and a treelet search, and the subsumption download builds an in-memory graph of treelets
 * and streams it out as GraphML.
 */
package api

import com.google.gson.Gson
import com.tinkerpop.blueprints.Edge
import com.tinkerpop.blueprints.Graph
import com.tinkerpop.blueprints.Vertex
import com.tinkerpop.blueprints.impls.tg.TinkerGraph
import com.tinkerpop.blueprints.util.io.graphml.GraphMLWriter

import dao.ACDDAO
import dao.EntryDAO
import dao.TreeletDAO

import domain.SearchResults
import domain.Subsumption
import domain.Treelet

import groovy.json.JsonOutput
import groovy.util.logging.Slf4j

import javax.ws.rs.Consumes
import javax.ws.rs.DefaultValue
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.core.StreamingOutput

@Slf4j
@Path('/search')
class SearchResource extends BaseResource {

    /**
     * Returns one page of entries matching lemmaILike, passed to the DAO unchanged, so any
     * wildcard must come from the caller. With no parameters the page holds the first 10 entries
     * by treeletCount descending.
     */
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/entryLike")
    Response entryLike(@QueryParam('u') String user,
                       @QueryParam('lemmaILike') String lemmaILike,
                       @DefaultValue('treeletCount') @QueryParam('sortField') String sortField,
                       @DefaultValue('desc') @QueryParam('sortOrder') String sortOrder,
                       @DefaultValue('10') @QueryParam('limit') Integer limit,
                       @DefaultValue('0') @QueryParam('offset') Integer offset,
                       @QueryParam('corpusDBConfName') String corpusDBConfName,
                       @QueryParam('acdDBConfName') String acdDBConfName) {

        // The user check runs before any database work, so an invalid user never reaches a DAO.
        if (!UserCheck.matchUser(user)) return Response.status(403).type(MediaType.TEXT_PLAIN).entity("User invalid.").build()

        log.info("Searching for entries $lemmaILike")

        List entries = []
        try {
            // Each request builds its own DAO from the two configuration names, so no connection
            // state is shared between requests.
            EntryDAO entryDAO = new EntryDAO(corpusDBConfName, acdDBConfName)
            entries = entryDAO.findEntryByLemma (lemmaILike, sortField, sortOrder, limit, offset)
        } catch (all) {
            // The stack trace is rendered into a string so the whole trace lands in one log entry,
            // while the client gets only a generic message.
            StringWriter sw = new StringWriter()
            PrintWriter pw = new PrintWriter(sw)
            all.printStackTrace(pw)
            log.error ("Error searching: \n${sw.toString()}")
            return Response.status( 500 ).type(MediaType.TEXT_PLAIN).entity("Internal search error.").build()
        }

        // entries stays the empty list only when the DAO throws, and that path has already
        // returned 500, so a 200 always carries the DAO's list.
        return Response.ok( JsonOutput.toJson(entries), MediaType.APPLICATION_JSON ).build()
    }

    /**
     * Counts all entries matching the same lemmaILike filter as entryLike, without sorting or
     * paging; the total goes out as a bare JSON number such as 42.
     */
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/entryLike/count")
    Response entryLikeTotalCount (@QueryParam('u') String user,
                                  @QueryParam('lemmaILike') String lemmaILike,
                                  @QueryParam('corpusDBConfName') String corpusDBConfName,
                                  @QueryParam('acdDBConfName') String acdDBConfName) {

        if (!UserCheck.matchUser(user)) return Response.status(403).type(MediaType.TEXT_PLAIN).entity("User invalid.").build()

        log.info("Searching for entries $lemmaILike")

        long total = 0
        try {
            EntryDAO entryDAO = new EntryDAO(corpusDBConfName, acdDBConfName)
            total = entryDAO.findEntryByLemmaTotalCount (lemmaILike)
        } catch (all) {
            StringWriter sw = new StringWriter()
            PrintWriter pw = new PrintWriter(sw)
            all.printStackTrace(pw)
            log.error ("Error searching: \n${sw.toString()}")
            return Response.status( 500 ).type(MediaType.TEXT_PLAIN).entity("Internal search error.").build()
        }

        return Response.ok( JsonOutput.toJson(total), MediaType.APPLICATION_JSON ).build()
    }


    /**
     * Finds treelets for a space-separated word query, sorted by 'f' descending by default and
     * paged by limit and offset, optionally filtered by a comma-separated dtypes list.
     */
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/treeletQuery")
    Response treeletQuery (@QueryParam('u') String user,
                           @QueryParam('q') String q,
                           @DefaultValue('f') @QueryParam('sortField') String sortField,
                           @DefaultValue('desc') @QueryParam('sortOrder') String sortOrder,
                           @DefaultValue('10') @QueryParam('limit') Integer limit,
                           @DefaultValue('0') @QueryParam('offset') Integer offset,
                           @DefaultValue('') @QueryParam('dtypes') String deptypes,
                           @QueryParam('corpusDBConfName') String corpusDBConfName,
                           @QueryParam('acdDBConfName') String acdDBConfName) {

        // A null q makes q.split throw inside the try below, which turns into a 500 rather than a
        // 400.
        if (!UserCheck.matchUser(user)) return Response.status(403).type(MediaType.TEXT_PLAIN).entity("User invalid.").build()

        log.info("Searching for treelets $q")

        List treelets = []
        try {
            // The split uses single spaces, so "a  b" with two spaces yields ["a", "", "b"] and
            // the empty word is passed on to the DAO.
            List words = q.split(" ") as List
            // The empty-string guard is needed because "".split(",") yields [""], one empty type,
            // rather than an empty list; "a,b" yields ["a", "b"].
            List dtypes = deptypes != '' ? deptypes.split(",") as List : []
            TreeletDAO treeletDAO = new TreeletDAO(corpusDBConfName, acdDBConfName)
            treelets = treeletDAO.findTreeletsByWordVector(words, sortField, sortOrder, limit, offset, dtypes)
        } catch (all) {
            StringWriter sw = new StringWriter()
            PrintWriter pw = new PrintWriter(sw)
            all.printStackTrace(pw)
            log.error ("Error searching treelets: \n${sw.toString()}")
            return Response.status( 500 ).type(MediaType.TEXT_PLAIN).entity("Internal treelet search error.").build()
        }

        return Response.ok( JsonOutput.toJson(treelets), MediaType.APPLICATION_JSON ).build()
    }

    /**
     * Totals the treelets for the same words and dtypes as treeletQuery, ignoring sort and paging,
     * so the two must parse q and dtypes identically.
     */
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/treeletQuery/count")
    Response treeletQueryTotalCount (@QueryParam('u') String user,
                                     @QueryParam('q') String q,
                                     @DefaultValue('') @QueryParam('dtypes') String deptypes,
                                     @QueryParam('corpusDBConfName') String corpusDBConfName,
                                     @QueryParam('acdDBConfName') String acdDBConfName) {

        if (!UserCheck.matchUser(user)) return Response.status(403).type(MediaType.TEXT_PLAIN).entity("User invalid.").build()

        log.info("Searching for treelets $q")

        long total = 0
        try {
            List words = q.split(" ") as List
            List dtypes = deptypes != '' ? deptypes.split(",") as List : []
            TreeletDAO treeletDAO = new TreeletDAO(corpusDBConfName, acdDBConfName)
            total = treeletDAO.findTreeletsByWordVectorTotalCount (words, dtypes)
        } catch (all) {
            StringWriter sw = new StringWriter()
            PrintWriter pw = new PrintWriter(sw)
            all.printStackTrace(pw)
            log.error ("Error searching treelets: \n${sw.toString()}")
            return Response.status( 500 ).type(MediaType.TEXT_PLAIN).entity("Internal treelet search error.").build()
        }

        return Response.ok( JsonOutput.toJson(total), MediaType.APPLICATION_JSON ).build()
    }

    /**
     * Runs a prefix entry search and a treelet search for the same q and merges them into one
     * SearchResults. Each half has its own try block and no return in its catch. A failure in one
     * half is only logged: that field keeps its SearchResults default, and the response is still
     * 200.
     */
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/autocomplete")
    Response autocomplete (@QueryParam('u') String user,
                           @QueryParam('q') String q,
                           @DefaultValue('10') @QueryParam('limit') Integer limit,
                           @DefaultValue('0') @QueryParam('offset') Integer offset,
                           @DefaultValue('') @QueryParam('dtypes') String deptypes,
                           @QueryParam('corpusDBConfName') String corpusDBConfName,
                           @QueryParam('acdDBConfName') String acdDBConfName) {

        if (!UserCheck.matchUser(user)) return Response.status(403).type(MediaType.TEXT_PLAIN).entity("User invalid.").build()

        log.info("Autocomplete query: $q")

        SearchResults results = new SearchResults()
        try {
            EntryDAO entryDAO = new EntryDAO(corpusDBConfName, acdDBConfName)
            // Appending '%' makes the lemma search match q as a prefix, for example "ta" becomes
            // "ta%". The sort is fixed to treeletCount descending, as in entryLike's default.
            results.entries = entryDAO.findEntryByLemma (q+'%', 'treeletCount', 'desc', limit, offset)
        } catch (all) {
            StringWriter sw = new StringWriter()
            PrintWriter pw = new PrintWriter(sw)
            all.printStackTrace(pw)
            log.error ("Error searching: \n${sw.toString()}")
        }
        try {
            List words = q.split(" ") as List
            List dtypes = deptypes != '' ? deptypes.split(",") as List : []
            TreeletDAO treeletDAO = new TreeletDAO(corpusDBConfName, acdDBConfName)
            results.treelets = treeletDAO.findTreeletsByWordVector(words, 'f', 'desc', limit, offset, dtypes)
        } catch (all) {
            StringWriter sw = new StringWriter()
            PrintWriter pw = new PrintWriter(sw)
            all.printStackTrace(pw)
            log.error ("Error searching treelets: \n${sw.toString()}")
        }

        return Response.ok( JsonOutput.toJson(results), MediaType.APPLICATION_JSON ).build()
    }

    /**
     * Builds a graph of the treelets for one entry, at most max_t as passed to the DAO. Treelets
     * become vertices and direct parent subsumptions become edges, and the graph is returned as a
     * GraphML download.
     */
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Path("/download/subsumption")
    Response downloadSubsumptionFile(@QueryParam('u') String user,
                                     @QueryParam('entryId') Long entryId,
                                     @QueryParam('corpus') String corpus,
                                     @QueryParam('acd') String acd,
                                     @DefaultValue('10000') @QueryParam('max_t') Integer max_t) {

        if (!UserCheck.matchUser(user)) return Response.status(403).type(MediaType.TEXT_PLAIN).entity("User invalid.").build()

        StreamingOutput fileStream = null
        try {
            TreeletDAO treeletDAO = new TreeletDAO(corpus, acd)
            List treelets = treeletDAO.findTreeletsByEntryId(entryId, max_t)
            // treeletMap maps treelet id to treelet and is used below for length and label
            // lookups.
            Map treeletMap = treelets.collectEntries {[(it.id): it]}
            // vertexMap starts as a copy keyed the same way. The loop below replaces a value with
            // its Vertex when it creates a vertex for that treelet, and the edge step reads the
            // values from here.
            Map vertexMap = treelets.collectEntries {[(it.id): it]}
            Graph graph = new TinkerGraph()
            treelets.each{ Treelet child ->
                Vertex cVe = graph.getVertex(child.key)
                if (cVe == null) {
                    Vertex trV = graph.addVertex(child.key)
                    trV.setProperty("disp", child.orderedLemmaStr + " (${child.f})")
                    vertexMap[child.id] = trV
                }
            }
            log.info "Writing a graph with ${treelets.size()}."
            // Fetches subsumptions one treelet at a time, so a download costs one DAO query per
            // treelet on top of the initial lookup.
            treelets.eachWithIndex { Treelet child, Integer ci ->
                try {
                    // Get the ancestor subsumptions.
                    List ancestorSubs = treeletDAO.getSubsumingTreelets(child.id)
                    // Limit to only parent subsumptions
                    List parentSubs = ancestorSubs.findAll {
                        (treeletMap[it.subsumingId]) && (treeletMap[it.subsumedId]?.len) ?
                                treeletMap[it.subsumingId]?.len - treeletMap[it.subsumedId]?.len == 1
                                : null
                    }
                    // Skip self-subsumptions and add a parent edge in the graph
                    // for each remaining one.
                    parentSubs.findAll { it.subsumedId != it.subsumingId }.each { Subsumption parent ->
                        Edge e = graph.addEdge("${treeletMap[parent.subsumingId].orderedLemmaStr}--${treeletMap[parent.subsumedId].orderedLemmaStr}",
                                vertexMap[parent.subsumingId],
                                vertexMap[parent.subsumedId],
                                parent.freq.toString())
                        // The frequency is stored both as the edge label and as an f property,
                        // both as strings.
                        e.setProperty("f", parent.freq.toString())
                    }
                } catch (e) {
                    // Any exception for one treelet, including one from adding an edge, is printed
                    // here. The loop then moves on to the next treelet, so the graph may miss that
                    // treelet's edges.
                    e.printStackTrace()
                }
            }

            // StreamingOutput defers the GraphML writing until the response body is sent, using
            // the graph captured by the closure.
            fileStream = new StreamingOutput(){
                @Override
                void write(OutputStream output) throws IOException, WebApplicationException {
                    GraphMLWriter.outputGraph(graph,output)
                }
            }
        } catch (e) {
            // If building fails, the client gets an error instead of the file.
            e.printStackTrace()
            return Response.status( 500 ).type(MediaType.TEXT_PLAIN).entity("Error building the subsumption graph.").build()
        }
        return Response.ok( fileStream, MediaType.APPLICATION_OCTET_STREAM ).build()
    }

    /**
     * Returns the stored examples for one entry from the named ACD schema. It serializes with Gson
     * instead of JsonOutput and answers 500 if the lookup throws.
     */
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/entry/examples")
    Response getEntryExamples(@QueryParam('u') String user,
                              @QueryParam('acd') String acdSchema,
                              @QueryParam('entryId') Long entryId) {

        if (!UserCheck.matchUser(user)) return Response.status(403).type(MediaType.TEXT_PLAIN).entity("User invalid.").build()

        List entryExamples = []
        Gson gson = new Gson()
        try {
            ACDDAO acddao = new ACDDAO(acdSchema)
            entryExamples = acddao.getEntryExamples (entryId)
        } catch (e) {
            e.printStackTrace()
            return Response.status( 500 ).type(MediaType.TEXT_PLAIN).entity("Error retrieving entry examples from database.").build()
        }

        return Response.ok( gson.toJson(entryExamples), MediaType.APPLICATION_JSON ).build()
    }
}
