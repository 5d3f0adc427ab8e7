/*
 * Serves the /corpus REST endpoints for uploading corpus files, queueing their processing,
 * creating corpus and ACD schemas, listing corpora and ACDs with their counts, and looking up
 * parts of speech, dependency types and lemmas. Every endpoint first passes the "u" parameter to
 * UserCheck.matchUser and answers 403 on a mismatch. Each request then builds its own DAO for the
 * named schema, so the resource keeps no state between calls. Create and lookup endpoints turn a
 * failure into a 500. The two list endpoints print the error and still return 200 with whatever
 * they gathered.
 */
package api

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import dao.ACDDAO
import dao.CorpusDAO
import dao.EntryDAO
import dao.InfoDAO
import dao.JobDAO
import dao.SchemaDAO
import dao.TextDAO

import domain.Acd
import domain.Corpus
import domain.DbConnector
import domain.DbType
import domain.FileMetaData
import domain.TextMetadataField

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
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

import org.apache.commons.io.FileUtils
import org.apache.commons.io.FilenameUtils
import org.glassfish.jersey.media.multipart.FormDataContentDisposition
import org.glassfish.jersey.media.multipart.FormDataParam

import thread.ProcessFileTask

@Slf4j
@Path("/corpus")
class CorpusResource extends BaseResource {

    /**
     * Stores one multipart upload in a temp file and replies with its FileMetaData as JSON. The
     * parser value appears only in the error log message. The two configuration names are used
     * only for metadata extraction.
     */
    @Path("/upload")
    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response uploadFile(@FormDataParam("u") String user,
                               @FormDataParam("file") InputStream fileInputStream,
                               @FormDataParam("file") FormDataContentDisposition fileMetaDataInfo,
                               @FormDataParam("corpus") String corpus,
                               @FormDataParam("parser") String parser,
                               @FormDataParam("fileOrder") Integer fileOrder,
                               @FormDataParam("corpusDBConfName") String corpusDBConfName,
                               @FormDataParam("acdDBConfName") String acdDBConfName) {
        if (!UserCheck.matchUser(user))
            return Response.status(403).type("text/plain").entity("User invalid.").build()

        FileMetaData fmd = new FileMetaData()
        // fileOrder is an Integer form field, so it stays null when the client omits it.
        fmd.fileOrder = fileOrder
        fmd.localName = fileMetaDataInfo.getFileName()
        fmd.corpus = corpus
        try {
            // Builds the temp file prefix from the upper-cased corpus and the file's base name.
            // For corpus "news" and file "day1.txt" the prefix is "NEWS_day1" and the suffix
            // ".txt". A null corpus throws here, and createTempFile rejects a prefix under three
            // characters; both end in the outer catch as a 500.
            String tmpFileName = "${corpus.toUpperCase()}_${FilenameUtils.getBaseName(fmd.getLocalName())}"
            String tmpFileExtension = "." + FilenameUtils.getExtension(fmd.getLocalName())
            //create a temp file named after the corpus and the uploaded file
            File file = File.createTempFile(tmpFileName, tmpFileExtension)
            // Commons IO copies the whole stream into the temp file and closes the input stream
            // when done.
            FileUtils.copyInputStreamToFile(fileInputStream, file)
            //return the temp id
            fmd.remoteId = file.getName()
            // The size set next uses Groovy division, which yields a BigDecimal, so it is
            // fractional MB. For example, 1,572,864 bytes / 1024 / 1024 gives 1.5.
            fmd.absPath = file.getAbsolutePath()
            //get file size in MB
            fmd.size = (file.length() / 1024) / 1024

            // Metadata extraction has its own try, so a failure only leaves report null. The
            // upload still succeeds with 200, and the temp file stays in place.
            try {
                CorpusDAO corpusDAO = new CorpusDAO(corpusDBConfName, acdDBConfName)
                fmd.report = corpusDAO.extractMetadata(file, 100)
            } catch (Exception e){
                e.printStackTrace()
                fmd.report = null
            }
        } catch (Exception e) {
            // The stack trace is rendered into a string so it can go into a single log entry. The
            // entry also holds the FileMetaData as filled so far, which may lack the temp name and
            // path.
            StringWriter sw = new StringWriter()
            PrintWriter pw = new PrintWriter(sw)
            e.printStackTrace(pw)
            log.error("Error upload file: " + JsonOutput.toJson(fmd) + ", parser: " + parser + ": \n" + sw.toString())
            return Response.status(500).type("text/plain").entity("Internal search error.").build()
        }
        return Response.ok(JsonOutput.toJson(fmd), MediaType.APPLICATION_JSON).build()

    }

    /**
     * Queues processing of the given files for a corpus schema and returns 200 at once. The
     * response reports only that the task was submitted; errors inside the task never reach this
     * caller.
     */
    @Path("/process/files")
    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    Response processCorpusFiles(@FormParam("u") String user,
                                @FormParam("corpus") String corpusSchema,
                                @FormParam("files") String filesMetaData) {

        // check if the user is valid
        if (!UserCheck.matchUser(user))
            return Response.status(403).type(MediaType.TEXT_PLAIN).entity("User invalid.").build()

        // Each request gets a fresh JobDAO with this resource registered as its listener, and the
        // task receives that JobDAO.
        JobDAO jobDAO = new JobDAO()
        jobDAO.addListener(this)

        // The task goes to the static executor shared through AdminResource, so when it runs
        // depends on that executor's other queued work.
        AdminResource.QUEUE_EXECUTOR_SERVICE.submit(new ProcessFileTask(
                jobDAO,
                corpusSchema,
                filesMetaData
        ))
        return Response.ok().build()

    }


    /**
     * Creates the corpus schema and tables from a JSON list of text metadata fields. It then
     * registers each field not yet stored and replies with the fields now stored.
     */
    @Path("/create/metadata")
    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    Response createCorpus(@FormParam("u") String user, @FormParam("corpus") String corpus,
                          @FormParam("metadata") String metadata) {

        // check if the user is valid
        if (!UserCheck.matchUser(user))
            return Response.status(403).type(MediaType.TEXT_PLAIN).entity("User invalid.").build()

        // Kept outside the try so the final read can be serialized after it.
        List textMetaFieldsFromDB = null

        try {
            CorpusDAO corpusDAO = new CorpusDAO(corpus)
            // A null or malformed metadata string, or JSON that is not an array, throws here and
            // becomes a 500 before any schema work starts.
            List textMetadataFields = new JsonSlurper().parseText(metadata)
            // The schema is created before the tables, which depend on it existing.
            checked(corpusDAO.createCorpusSchema())
            checked(corpusDAO.createCorpusTables(textMetadataFields))

            // Stored fields are read once before the loop, and a request field is added only when
            // no stored field has the same name.
            textMetaFieldsFromDB = corpusDAO.selectTextMetaFields()
            for (TextMetadataField tmf in textMetadataFields) {
                def itemFound = textMetaFieldsFromDB.find { fDB ->
                    fDB.name == tmf.name
                }
                if (!itemFound)
                    corpusDAO.addTextMetaField(tmf)
            }

            // Read again so the response shows the stored fields after the additions, not the
            // request's list.
            textMetaFieldsFromDB = corpusDAO.selectTextMetaFields()

        } catch (Exception e) {
            e.printStackTrace()
            return Response.status(500).type(MediaType.TEXT_PLAIN).entity("Error creating the corpus.").build()
        }

        Gson gson = new GsonBuilder().setPrettyPrinting().create()
        return Response.ok(gson.toJson(textMetaFieldsFromDB), MediaType.APPLICATION_JSON).build()

    }


    /**
     * Builds one Corpus entry for every configured database connector of type CORPUS, carrying its
     * schema name and default flag.
     */
    @Path("/list")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response getCorpusList(@QueryParam("u") String user) {

        // check if the user is valid
        if (!UserCheck.matchUser(user))
            return Response.status(403).type(MediaType.TEXT_PLAIN).entity("User invalid.").build()

        List corpusList = new ArrayList()

        try {
            InfoDAO infoDAO = new InfoDAO()
            def dbList = infoDAO.getDbList().findAll {it.type == DbType.CORPUS }
            for (DbConnector dbConnector in dbList){
                Corpus crp = new Corpus()
                crp.corpus = dbConnector.schemaName
                crp.isDefault = dbConnector.isDefault

                // Per-corpus errors are caught here, so one unreachable schema still yields an
                // entry, with only name and default set, and the loop goes on.
                try {
                    SchemaDAO schemaDAO = new SchemaDAO(dbConnector.schemaName)
                    Boolean schemaExists = schemaDAO.checkCorpusSchemaExist()
                    if (schemaExists) {
                        // Size and table counts are filled into crp in place, and only when the
                        // schema exists.
                        schemaDAO.calculateCorpusSize(crp)
                        TextDAO textDAO = new TextDAO(dbConnector.schemaName)
                        textDAO.getCorpusTableCount(crp)
                    }


                } catch (Exception e){
                    e.printStackTrace()
                }

                corpusList.add(crp)
            }


        } catch (Exception e){
            // If reading the connector list fails, the response is still 200, with the entries
            // added so far, possibly an empty list.
            e.printStackTrace()
        }

        Gson gson = new GsonBuilder().setPrettyPrinting().create()
        return Response.ok(gson.toJson(corpusList), MediaType.APPLICATION_JSON).build()

    }

    /**
     * Returns the stored text metadata fields of one corpus, or 500 if reading them fails.
     */
    @Path("/text/metadata/fields")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response selectTextMetaFields(@QueryParam("u") String user,
                                  @QueryParam("corpus") String corpus) {

        // check if the user is valid
        if (!UserCheck.matchUser(user))
            return Response.status(403).type(MediaType.TEXT_PLAIN).entity("User invalid.").build()

        List textMetaFieldsFromDB = null

        try {
            CorpusDAO corpusDAO = new CorpusDAO(corpus)
            textMetaFieldsFromDB = corpusDAO.selectTextMetaFields()
        } catch (Exception e){
            e.printStackTrace()
            return Response.status(500).type(MediaType.TEXT_PLAIN).entity("Error retrieving the metadata fields.").build()
        }

        Gson gson = new GsonBuilder().setPrettyPrinting().create()
        return Response.ok(gson.toJson(textMetaFieldsFromDB), MediaType.APPLICATION_JSON).build()

    }


    /**
     * Creates an ACD for a corpus and records it in the info database together with its default
     * flag.
     */
    @Path("/create/acd")
    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    Response createACD(@FormParam("u") String user,
                       @FormParam("corpusName") String corpusName,
                       @FormParam("acdName") String acdName,
                       @FormParam("isDefault") Boolean isDefault) {

        // check if the user is valid
        if (!UserCheck.matchUser(user))
            return Response.status(403).type(MediaType.TEXT_PLAIN).entity("User invalid.").build()

        try {
            ACDDAO acddao = new ACDDAO(corpusName, acdName)
            // Any existing ACD schema of that name is dropped first, so re-creating an ACD
            // discards its earlier data. If a later step fails, the drop is not undone and the
            // reply is 500.
            checked(acddao.dropACDSchema()) // removing existing schema
            checked(acddao.createACDSchema())
            checked(acddao.createACDTables())

            InfoDAO infoDAO = new InfoDAO()
            // The config row is written only after schema and tables exist, so a failed creation
            // leaves no new entry in the list.
            checked(infoDAO.insertAcdConfig(corpusName, acdName, isDefault))

        } catch (Exception e){
            e.printStackTrace()
            return Response.status(500).type(MediaType.TEXT_PLAIN).entity("Error creating the ACD.").build()
        }

        return Response.ok().build()

    }

    /**
     * Lists the ACDs recorded in the info database and adds row counts for their entry, treelet
     * and occs tables.
     */
    @Path("/acd/list")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response getAcdList(@QueryParam("u") String user,
                        @QueryParam("info") String infoDbConfName) {

        // check if the user is valid
        if (!UserCheck.matchUser(user))
            return Response.status(403).type(MediaType.TEXT_PLAIN).entity("User invalid.").build()

        List acdList = new ArrayList()

        try {
            InfoDAO infoDAO = new InfoDAO()
            acdList = infoDAO.getAcdList()
            for (Acd acd in acdList){
                // Counts are set only when the ACD schema exists. A failure for one ACD is printed
                // and leaves its counts unset without dropping it from the list.
                try {
                    ACDDAO acddao = new ACDDAO(acd.name)
                    Boolean schemaExists = acddao.checkAcdSchemaExist()
                    if (schemaExists) {
                        acd.entries = acddao.getAcdTableCount("entry")
                        acd.chains = acddao.getAcdTableCount("treelet")
                        acd.occs = acddao.getAcdTableCount("occs")
                    }

                } catch (Exception e){
                    e.printStackTrace()
                }
            }

        } catch (Exception e){
            // If getAcdList fails, acdList keeps the empty list created above and the reply is 200
            // with "[]".
            e.printStackTrace()
        }

        Gson gson = new GsonBuilder().setPrettyPrinting().create()
        return Response.ok(gson.toJson(acdList), MediaType.APPLICATION_JSON).build()

    }


    /**
     * Fills an existing ACD with entries for NOUN and then VERB, and echoes the submitted ACD back
     * as JSON.
     */
    @Path("/acd/insert/entries")
    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    Response insertAcdEntries(@FormParam("u") String user,
                              @FormParam("acd") String acdObj) {

        // check if the user is valid
        if (!UserCheck.matchUser(user))
            return Response.status(403).type(MediaType.TEXT_PLAIN).entity("User invalid.").build()

        // Parsing happens outside the try, so malformed JSON is not turned into this method's 500
        // reply.
        Acd acd = new JsonSlurper().parseText(acdObj)

        try {
            EntryDAO entryDAO = new EntryDAO(acd.corpus, acd.name)
            // Both parts of speech use the same literal 5. If the NOUN call throws, the VERB call
            // is skipped and the reply is 500.
            entryDAO.insertEntriesByPos("NOUN", 5)
            entryDAO.insertEntriesByPos("VERB", 5)

        } catch (Exception e){
            e.printStackTrace()
            return Response.status(500).type(MediaType.TEXT_PLAIN).entity("Error inserting the entries.").build()
        }

        return Response.ok(JsonOutput.toJson(acd), MediaType.APPLICATION_JSON).build()

    }


    /**
     * Returns the parts of speech of one corpus, always asking the DAO with the fixed pattern "%"
     * rather than a client value.
     */
    @Path("/postypes")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response selectPOSTypes(@QueryParam("u") String user,
                            @QueryParam("corpus") String corpus) {

        // check if the user is valid
        if (!UserCheck.matchUser(user))
            return Response.status(403).type(MediaType.TEXT_PLAIN).entity("User invalid.").build()

        List posTypes = []

        try {
            CorpusDAO corpusDAO = new CorpusDAO(corpus)
            posTypes = corpusDAO.selectPOSTypes("%")
        } catch (Exception e){
            e.printStackTrace()
            return Response.status(500).type(MediaType.TEXT_PLAIN).entity("Error retrieving the parts of speech.").build()
        }

        Gson gson = new GsonBuilder().setPrettyPrinting().create()
        return Response.ok(gson.toJson(posTypes), MediaType.APPLICATION_JSON).build()

    }

    /**
     * Returns dependency types for the client's query string, passed to the DAO unchanged and
     * possibly null.
     */
    @Path("/deptypes")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response selectDepTypes(@QueryParam("u") String user,
                            @QueryParam("corpus") String corpus,
                            @QueryParam("query") String query) {

        // check if the user is valid
        if (!UserCheck.matchUser(user))
            return Response.status(403).type(MediaType.TEXT_PLAIN).entity("User invalid.").build()

        List depTypes = []

        try {
            CorpusDAO corpusDAO = new CorpusDAO(corpus)
            depTypes = corpusDAO.selectDepTypes(query)
        } catch (Exception e){
            e.printStackTrace()
            return Response.status(500).type(MediaType.TEXT_PLAIN).entity("Error retrieving the dependency types.").build()
        }

        Gson gson = new GsonBuilder().setPrettyPrinting().create()
        return Response.ok(gson.toJson(depTypes), MediaType.APPLICATION_JSON).build()

    }


    /**
     * Returns lemmas matching the query. The limit stays null when absent and is passed on
     * unchanged, like the query.
     */
    @Path("/lemmas")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response selectLemmas(@QueryParam("u") String user,
                          @QueryParam("corpus") String corpus,
                          @QueryParam("query") String query,
                          @QueryParam("limit") Integer limit) {

        // check if the user is valid
        if (!UserCheck.matchUser(user))
            return Response.status(403).type(MediaType.TEXT_PLAIN).entity("User invalid.").build()

        List lemmasList = []

        try {
            CorpusDAO corpusDAO = new CorpusDAO(corpus)
            lemmasList = corpusDAO.selectLemmas(query, limit)
        } catch (Exception e){
            e.printStackTrace()
            return Response.status(500).type(MediaType.TEXT_PLAIN).entity("Error retrieving the lemmas.").build()
        }

        Gson gson = new GsonBuilder().setPrettyPrinting().create()
        return Response.ok(gson.toJson(lemmasList), MediaType.APPLICATION_JSON).build()

    }

}
