/*
 * Exposes HTTP endpoints under /extraction for reading entry summaries and extraction rules,
 * managing part-of-speech entries, saving and activating rules, queuing rule runs and test-running
 * a single rule. Every endpoint first checks the "u" parameter with UserCheck.matchUser and
 * answers 403 with plain text if it fails. It then builds a DAO scoped to the corpus and ACD
 * schema names from the request and does one operation. A failure inside that DAO work is caught
 * and answered with a 500 plain-text message, while results are serialized to JSON with Gson. Rule
 * execution does not run inline: it splits the active rules into groups and submits each group as
 * a ProcessRuleTask to the queue executor shared through AdminResource.
 */
package api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import dao.EntryDAO
import dao.ExtractionDAO
import dao.JobDAO

import domain.ExtRule
import domain.ExtractionOptions
import domain.PosType

import ext.Extractor

import groovy.util.logging.Slf4j

import javax.ws.rs.Consumes
import javax.ws.rs.FormParam
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import org.apache.commons.collections4.ListUtils

import thread.ProcessRuleTask

/**
 * API endpoints for extraction.
 */
@Path("/extraction")
@Slf4j
class ExtractionResource extends BaseResource {

    /**
     * Select entry summaries from entries.
     * @return all the entry summaries in a corpus
     */
    @GET
    @Path('/entry/summaries')
    @Consumes("application/json")
    @Produces("application/json")
    Response selectEntrySummaries(@QueryParam("u") String user, @QueryParam("corpus") String corpusSchemaName,
                                  @QueryParam("acd") String acdSchemaName) {
        // The user check comes before any DAO is built, so a rejected user never causes database
        // access.
        if (!UserCheck.matchUser(user)) {
            return Response.status(403).type("text/plain").entity("User invalid.").build()
        }
        // The catch block returns early, so the JSON written below always comes from a completed
        // DAO call.
        List summaries = []
        try {
            EntryDAO entryDAO = new EntryDAO(corpusSchemaName, acdSchemaName)
            summaries = entryDAO.selectEntrySummaries()
        } catch (Exception ex) {
            // The client sees only a generic message; the exception detail goes only to the stack
            // trace and the log.
            ex.printStackTrace()
            log.error("Error searching: \n${ex.toString()}")
            return Response.status(500).type("text/plain")
                    .entity("Error fetching entry summaries from database.").build()
        }
        // This endpoint and selectRules pretty-print their output, while the other endpoints use a
        // default Gson with compact output.
        Gson gson = new GsonBuilder().setPrettyPrinting().create()
        return Response.ok(gson.toJson(summaries), MediaType.APPLICATION_JSON).build()
    }

    /**
     * Lists the corpus rules through the no-argument selectRules, unlike insertByRules, which
     * calls the two-flag overload and then filters.
     */
    @GET
    @Path('/select/rules')
    @Consumes("application/json")
    @Produces("application/json")
    Response selectRules(@QueryParam("u") String user, @QueryParam("corpus") String corpusSchemaName,
                         @QueryParam("acd") String acdSchemaName) {
        if (!UserCheck.matchUser(user)) {
            return Response.status(403).type("text/plain").entity("User invalid.").build()
        }
        List rules = []
        try {
            ExtractionDAO extractionDAO = new ExtractionDAO(corpusSchemaName, acdSchemaName)
            rules = extractionDAO.selectRules()
        } catch (Exception ex) {
            ex.printStackTrace()
            log.error("Error searching: \n${ex.toString()}")
            return Response.status(500).type("text/plain")
                    .entity("Error fetching rules from database.").build()
        }
        Gson gson = new GsonBuilder().setPrettyPrinting().create()
        return Response.ok(gson.toJson(rules), MediaType.APPLICATION_JSON).build()
    }

    /**
     * Add a POS to a corpus.
     * @param user the user that wants to add the POS
     * @param posType the JSON representation of the POS
     * @param corpus the corpus schema to add the POS
     * @param acd ACD where the corpus references.
     * @return the POS as JSON
     */
    @POST
    @Path('/add/postype')
    @Consumes("application/x-www-form-urlencoded")
    @Produces("application/json")
    Response createPosType(@FormParam("u") String user, @FormParam("pt") String posType,
                           @FormParam("corpus") String corpus, @FormParam("acd") String acd) {
        if (!UserCheck.matchUser(user)) {
            return Response.status(403).type("text/plain").entity("User invalid.").build()
        }
        Gson gson = new Gson()
        // The posType JSON is parsed before the try block, and its pos and cnt fields feed the
        // insert; cnt is narrowed with intValue.
        PosType pt = gson.fromJson(posType, PosType.class)
        try {
            EntryDAO entryDAO = new EntryDAO(corpus, acd)
            entryDAO.insertEntriesByPos(pt.pos, pt.cnt.intValue())
        } catch (Exception e) {
            e.printStackTrace()
            return Response.status(500).type("text/plain").entity("Error inserting the entries of the part of speech.").build()
        }
        // The body is the PosType parsed from the request, re-serialized, not a value read back
        // from the database.
        return Response.ok(gson.toJson(pt), MediaType.APPLICATION_JSON).build()
    }

    /**
     * Deletes the selected POS.
     * @param user User deleting the POS.
     * @param posName Name of the Part of Speech.
     * @param corpus Corpus schema name.
     * @param acd corresponding ACD schema name.
     * @return Response code only.
     */
    @POST
    @Path('/delete/postype')
    @Consumes("application/x-www-form-urlencoded")
    @Produces("application/json")
    Response deletePosType(@FormParam("u") String user, @FormParam("posName") String posName,
                        @FormParam("corpus") String corpus, @FormParam("acd") String acd) {
        if (!UserCheck.matchUser(user)) {
            return Response.status(403).type("text/plain").entity("User invalid.").build()
        }
        try {
            EntryDAO entryDAO = new EntryDAO(corpus, acd)
            // The part of speech to delete is identified only by its name string.
            entryDAO.deletePos(posName)
        } catch (Exception e) {
            e.printStackTrace()
            return Response.status(500).type("text/plain").entity("Error deleting the part of speech.").build()
        }
        // Success returns 200 with an empty body.
        return Response.ok().build()
    }

    /**
     * Submit the active rules, split over the given number of tasks, to the queue executor.
     * @param user the user performing the insert
     * @param corpusName the name of the corpus schema
     * @param acdName the name of the ACD schema
     * @param threadCount number of threads to run on
     * @return ok
     */
    @POST
    @Path('/execute/insert')
    @Consumes("application/x-www-form-urlencoded")
    @Produces("application/json")
    Response insertByRules(@FormParam("u") String user, @FormParam("corpus") String corpusName,
                           @FormParam("acd") String acdName, @FormParam("threadCount") Integer threadCount) {
        if (!UserCheck.matchUser(user)) {
            return Response.status(403).type("text/plain").entity("User invalid.").build()
        }
        try {
            ExtractionDAO extractionDAO = new ExtractionDAO(corpusName, acdName)
            // Only rules whose active flag equals true are kept; a null flag is also dropped by
            // this Groovy comparison.
            List rules = extractionDAO.selectRules(true, true).findAll { it.active == true }
            // Ceiling division; in Groovy int division yields a decimal that is truncated when
            // assigned to int. Example: 11 rules and 3 threads give 13/3 = 4.33, truncated to 4.
            // With no active rules the size becomes 0, which ListUtils.partition rejects with an
            // exception. A zero or missing threadCount also fails here. Each of these ends in the
            // 500 response.
            int partitionSize = (rules.size() + threadCount - 1) / threadCount
            // Splits the list into consecutive sublists of partitionSize, with only the last one
            // possibly shorter; for 11 rules and size 4 that is 4, 4 and 3.
            List subSetsRules = ListUtils.partition(rules, partitionSize)
            // A single JobDAO is shared by every task submitted below.
            JobDAO jobDAO = new JobDAO()
            // This resource is registered as a listener before any task is submitted, so it is in
            // place before the tasks can run.
            jobDAO.addListener(this)
            // One task per sublist, so fewer tasks than threadCount can be queued. For example, 4
            // rules and 3 threads give size 2 and only two tasks.
            for (List ruleList : subSetsRules) {
                AdminResource.QUEUE_EXECUTOR_SERVICE.submit(new ProcessRuleTask(jobDAO, ruleList, corpusName, acdName))
            }
        } catch (Exception ex) {
            ex.printStackTrace()
            return Response.status(500).type("text/plain").entity("Error queuing the active rules.").build()
        }
        // The 200 is sent once the tasks are queued, not when they finish.
        return Response.ok().build()
    }

    /**
     * Set the rule active.
     */
    @POST
    @Path('/rule/activate')
    @Consumes("application/x-www-form-urlencoded")
    @Produces("application/json")
    Response setRuleActive(@FormParam("u") String user, @FormParam("corpus") String corpus,
                        @FormParam("acd") String acd, @FormParam("extRule") String extRule) {
        if (!UserCheck.matchUser(user)) {
            return Response.status(403).type("text/plain").entity("User invalid.").build()
        }
        try {
            Gson gson = new Gson()
            // The whole rule object parsed from the extRule JSON is passed to the DAO, which
            // decides which fields it uses.
            ExtRule rule = gson.fromJson(extRule, ExtRule.class)
            ExtractionDAO extDAO = new ExtractionDAO(corpus, acd)
            extDAO.setRuleActive(rule)
        } catch (Exception e) {
            e.printStackTrace()
            return Response.status(500).type("text/plain").entity("Error activating the rule.").build()
        }
        return Response.ok().build()
    }

    /**
     * Saves the rule to the rules table.
     * @param user the user doing the save
     * @param corpus the corpus schema name
     * @param acd the ACD schema name
     * @param extRule extraction rule to be saved
     * @return the saved extraction rule
     */
    @POST
    @Path('/rule/save')
    @Consumes("application/x-www-form-urlencoded")
    @Produces("application/json")
    Response saveRule(@FormParam("u") String user, @FormParam("corpus") String corpus,
                      @FormParam("acd") String acd, @FormParam("extRule") String extRule) {
        if (!UserCheck.matchUser(user)) {
            return Response.status(403).type("text/plain").entity("User invalid.").build()
        }
        Gson gson = new Gson()
        // Declared outside the try block so the parsed rule is still in scope to be serialized
        // after the save.
        ExtRule rule = null
        try {
            rule = gson.fromJson(extRule, ExtRule.class)
            ExtractionDAO extDAO = new ExtractionDAO(corpus, acd)
            extDAO.saveRule(rule)
        } catch (Exception e) {
            e.printStackTrace()
            return Response.status(500).type("text/plain").entity("Error saving the rule.").build()
        }
        // Returns the rule as parsed from the request after saveRule completes.
        return Response.ok(gson.toJson(rule), MediaType.APPLICATION_JSON).build()
    }

    /**
     * Fetches a rule by its corpus rule id.
     * @return the rule from the database.
     */
    @POST
    @Path('/rule/get')
    @Consumes("application/x-www-form-urlencoded")
    @Produces("application/json")
    Response getRuleById(@FormParam("u") String user, @FormParam("corpus") String corpus,
                         @FormParam("acd") String acd, @FormParam("ruleId") Integer ruleId) {
        if (!UserCheck.matchUser(user)) {
            return Response.status(403).type("text/plain").entity("User invalid.").build()
        }
        Gson gson = new Gson()
        ExtRule rule = null
        try {
            ExtractionDAO extDAO = new ExtractionDAO(corpus, acd)
            // ruleId is the corpus rule id from the form; the fetched rule is serialized as it is.
            rule = extDAO.getRuleById(ruleId)
        } catch (Exception e) {
            e.printStackTrace()
            return Response.status(500).type("text/plain").entity("Error fetching the rule.").build()
        }
        return Response.ok(gson.toJson(rule), MediaType.APPLICATION_JSON).build()
    }

    /**
     * Runs the stored rule's extraction for a caller-supplied list of lemmas and returns the
     * resulting treelets as JSON.
     */
    @POST
    @Path('/rule/test')
    @Consumes("application/x-www-form-urlencoded")
    @Produces("application/json")
    Response testRule(@FormParam("u") String user, @FormParam("corpus") String corpus,
                      @FormParam("acd") String acd, @FormParam('ruleId') Integer ruleId,
                      @FormParam("lemmas") String nodeLemmas) {
        if (!UserCheck.matchUser(user)) {
            return Response.status(403).type("text/plain").entity("User invalid.").build()
        }
        Gson gson = new Gson()
        List treelets = []
        try {
            // A TypeToken carries the generic List<String> type that Gson needs in order to build
            // a list of strings.
            List lemmas = gson.fromJson(nodeLemmas, new TypeToken<List<String>>(){}.getType())
            ExtractionDAO extDAO = new ExtractionDAO(corpus, acd)
            ExtRule rule = extDAO.getRuleById(ruleId)
            Extractor extractor = new Extractor()
            def ext = new ExtractionOptions()
            // The options are filled from the stored rule, so the minimum count comes from the
            // rule's minFreq field.
            ext.ruleId = rule.id
            ext.minCount = rule.minFreq
            ext.nodeLemmas = lemmas
            ext.entryId = -1
            // The SQL is built from the rule's node and edge lists together with the corpus schema
            // name.
            ext.sql = extractor.buildExtractionQuery(rule.nodes, rule.edges, corpus)
            ext.nodes = rule.nodes
            ext.edges = rule.edges
            // The lemmas are placed on the first node flagged as the entry node. If no node has
            // the flag, indexing the empty result yields null in Groovy, the assignment throws,
            // and the method answers 500.
            rule.nodes.findAll { it.entryNode }[0].lemmas = lemmas
            // The extraction runs with the options assembled above, and its treelets become the
            // response body.
            treelets = extDAO.extractTreelets(ext)
        } catch (Exception e) {
            e.printStackTrace()
            return Response.status(500).type("text/plain").entity("Error testing the rule.").build()
        }
        return Response.ok(gson.toJson(treelets), MediaType.APPLICATION_JSON).build()
    }
}
