/*
 * GET endpoint returning one treelet together with a page of its concordances as JSON. After the
 * user check it builds a TreeletDAO from the two configuration names, fetches concordances by
 * limit and offset, loads the treelet, attaches the CoNLL-U of a typical example plus the subsumed
 * and subsuming treelets, and returns both under the keys treelet and tconcs. Any exception on the
 * way is logged with its stack trace and answered with a plain-text 500.
 */
package api

import dao.TreeletDAO

import domain.Treelet

import groovy.json.JsonOutput

import java.io.PrintWriter
import java.io.StringWriter

import javax.ws.rs.Consumes
import javax.ws.rs.DefaultValue
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Treelet API resource
 */
@Path("/treelet")
class TreeletResource {

    private static final transient Logger log=LoggerFactory.getLogger("api.TreeletResource")

    @Path("/getConcordances")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response getConcordances(@QueryParam("u") String user,
                               @QueryParam("treeletId") Long treeletId,
                               @DefaultValue("10") @QueryParam("limit") Integer limit,
                               @DefaultValue("0") @QueryParam("offset") Integer offset,
                               @QueryParam("corpusDBConfName") String corpusDBConfName,
                               @QueryParam("acdDBConfName") String acdDBConfName) {
        if (!UserCheck.matchUser(user)) {
            return Response.status(403).type("text/plain").
                    entity("User invalid.").build()
        }

        // Declared before the try so the success response after the block can use them.
        List tconcs = []
        Treelet treelet = null
        try {
            TreeletDAO treeletDAO = new TreeletDAO(corpusDBConfName, acdDBConfName)
            tconcs = treeletDAO.getTreeletConcordances(treeletId, limit, offset)
            // If no treelet has this id, indexing the empty result yields null and the property
            // assignments below throw, which leads to the 500 response.
            treelet = treeletDAO.findTreeletsById([treeletId])[0]
            Map typicalConcordances = treeletDAO.getTypicalExamples(tconcs)
            // an empty page has no typical example to render
            if (typicalConcordances) {
                // Only the first concordance of the first map entry is rendered to CoNLL-U and
                // stored on the treelet.
                treelet.conllu = treeletDAO.getConllu(typicalConcordances.entrySet()[0].value.concs[0], true, true)
            }
            treelet.subsumed = treeletDAO.getSubsumedTreelets(treeletId)
            treelet.subsuming = treeletDAO.getSubsumingTreelets(treeletId)
        } catch (Exception e) {
            // The stack trace is written into a string so the whole trace goes out in a single log
            // message.
            StringWriter sw = new StringWriter()
            PrintWriter pw = new PrintWriter(sw)
            e.printStackTrace(pw)
            if (log.isErrorEnabled()) {
                log.error("Error retrieving treelet ${treeletId}: \n${sw.toString()}")
            }
            return Response.status(500).type("text/plain").
                    entity("Internal search error.").build()
        }
        // On success both values are serialized together, so the client gets the treelet and its
        // concordance page in one JSON object.
        return  Response.ok(JsonOutput.toJson([treelet:treelet, tconcs:tconcs]),MediaType.APPLICATION_JSON).build()
    }
}
