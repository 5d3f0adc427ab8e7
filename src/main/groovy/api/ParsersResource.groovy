/*
 * Exposes a GET endpoint that parses a JSON array of texts with a named model through UDParsers
 * and returns one newline-joined result string per text as a JSON array. Unknown users get a
 * plain-text 403, and any failure while parsing gets a plain-text 500.
 */
package api

import groovy.json.JsonOutput
import groovy.json.JsonSlurper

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

import util.UDParsers

/**
 * Parsers API resource
 */
@Path("/parser")
class ParsersResource {

    private static final transient Logger log = LoggerFactory.getLogger("api.ParsersResource")

    @Path("/parseTexts")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response parseTexts(@QueryParam("u") String user,
                        @DefaultValue("english-lines-ud-2.4-190531") @QueryParam("model") String model,
                        @QueryParam("texts") String texts) {
        if (!UserCheck.matchUser(user)) {
            return Response.status(403).type("text/plain").
                    entity("User invalid.").build()
        }
        try {
            // A missing or malformed texts value makes this parse fail and ends in the 500 branch.
            List<String> textList = new JsonSlurper().parseText(texts)
            // Each text gets its 1-based position as its id string, so the second text is parsed
            // with id "2"; the lines returned for it are joined with newlines into one string.
            List<String> conllus = textList.withIndex(1).collect { String text, int i ->
                UDParsers.parseTextConllu(text, i.toString(), model).join('\n')
            }
            return Response.ok(JsonOutput.toJson(conllus), MediaType.APPLICATION_JSON).build()
        } catch (Exception e) {
            // Only the exception message is logged, not its stack trace.
            log.error("Error parsing texts with ${model}: ${e.message}")
            return Response.status(500).type("text/plain").entity("Error parsing texts.").build()
        }
    }
}
