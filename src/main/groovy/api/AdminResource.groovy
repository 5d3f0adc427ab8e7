/*
 * Exposes administrative HTTP endpoints under /admin for listing databases, storing and reading
 * connector configs, dropping ACD and corpus schemas, and listing, counting and interrupting jobs.
 * Every endpoint first checks the `u` parameter with UserCheck.matchUser and answers 403 plain
 * text if it fails, before touching any DAO. Each DAO call is wrapped so that any exception
 * becomes a 500 plain-text message, and successful results go back as Gson-serialized JSON. The
 * shared static executor ties job interruption to whatever submits jobs to it: interruptJob scans
 * that executor's running tasks rather than the database.
 */
package api

import com.google.gson.Gson

import dao.ACDDAO
import dao.CorpusDAO
import dao.InfoDAO
import dao.JobDAO

import domain.DbConnector
import domain.DbType
import domain.Job

import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import javax.ws.rs.Consumes
import javax.ws.rs.DefaultValue
import javax.ws.rs.FormParam
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import groovy.util.logging.Slf4j

import thread.CustomFutureReturningExecutor
import thread.FutureTaskWrapper

@Slf4j
@Path("/admin")
class AdminResource extends BaseResource {
    /**
     * Being public and static, this single executor is shared by all requests and by any code that
     * queues jobs; interruptJob casts it back to CustomFutureReturningExecutor to read
     * RUNNING_TASKS, so it must stay of that type.
     */
    public static final ExecutorService QUEUE_EXECUTOR_SERVICE = new CustomFutureReturningExecutor(5, 10, Long.MAX_VALUE, TimeUnit.DAYS, new LinkedBlockingQueue<Runnable>())

    /**
     * Unlike the other endpoints, this one logs the full stack trace through the class logger by
     * rendering it into a StringWriter.
     */
    @Path('/dbList')
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response getDbList(@QueryParam("u") String user) {
        if (!UserCheck.matchUser(user)) {
            return Response.status(403).type(MediaType.TEXT_PLAIN).entity("User invalid.").build()
        }

        // The empty default is never returned on failure, because the catch returns 500; an empty
        // DAO result serializes as "[]".
        def dbList = []
        try {
            InfoDAO infoDAO = new InfoDAO()
            dbList = infoDAO.getDbList()
        } catch (Exception e) {
            def sw = new StringWriter()
            def pw = new PrintWriter(sw)
            e.printStackTrace(pw)
            log.error("Error searching: \n${sw.toString()}")
            return Response.status(500).type(MediaType.TEXT_PLAIN).entity("Error retrieving the list of databases.").build()
        }

        Gson gson = new Gson()
        return Response.ok(gson.toJson(dbList), MediaType.APPLICATION_JSON).build()
    }

    @Path("/corpus/create")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    Response createCorpusConfig(@FormParam("u") String user, @FormParam("config") String config) {
        if (!UserCheck.matchUser(user)) {
            return Response.status(403).type(MediaType.TEXT_PLAIN).entity("User invalid.").build()
        }
        // The config is parsed before the try block, so a JSON parse exception is not turned into
        // the "Error saving the config." response here.
        Gson gson = new Gson()
        DbConnector dbConnector = gson.fromJson(config, DbConnector.class)
        try {
            InfoDAO infoDAO = new InfoDAO()
            checked(infoDAO.insertConfig(dbConnector))
        } catch (Exception e) {
            e.printStackTrace()
            return Response.status(500).type(MediaType.TEXT_PLAIN).entity("Error saving the config.").build()
        }

        // The echoed body is the DbConnector re-serialized, so it carries only the fields that
        // class defines, not the raw input.
        return Response.ok(gson.toJson(dbConnector), MediaType.APPLICATION_JSON).build()
    }

    @Path("/config/get")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    Response getConfig(@FormParam("u") String user, @FormParam("schemaName") String schemaName, @FormParam("configType") String configType) {
        if (!UserCheck.matchUser(user)) {
            return Response.status(403).type(MediaType.TEXT_PLAIN).entity("User invalid.").build()
        }

        DbConnector dbConnector = null
        try {
            InfoDAO infoDAO = new InfoDAO()
            dbConnector = infoDAO.getConfig(schemaName, configType)
        } catch (Exception e) {
            e.printStackTrace()
            return Response.status(500).type(MediaType.TEXT_PLAIN).entity("Error reading the config.").build()
        }

        Gson gson = new Gson()
        // If getConfig yields null, Gson writes the literal "null" and the status is still 200.
        return Response.ok(gson.toJson(dbConnector), MediaType.APPLICATION_JSON).build()
    }

    @Path("/acd/drop/schema")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    Response dropACDSchema(@FormParam("u") String user, @FormParam("acdName") String acdName) {
        if (!UserCheck.matchUser(user)) {
            return Response.status(403).type(MediaType.TEXT_PLAIN).entity("User invalid.").build()
        }

        // The schema is dropped before its config entry; if the schema drop throws, dropConfig is
        // never reached and the stored config remains.
        try {
            ACDDAO acddao = new ACDDAO(acdName)
            checked(acddao.dropACDSchema())
            InfoDAO infoDAO = new InfoDAO()
            checked(infoDAO.dropConfig(acdName, DbType.ACD))
        } catch (Exception e) {
            e.printStackTrace()
            return Response.status(500).type(MediaType.TEXT_PLAIN).entity("Error dropping the ACD.").build()
        }

        return Response.ok().build()
    }

    @Path("/corpus/drop/schema")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    Response dropCorpusSchema(@FormParam("u") String user, @FormParam("corpusName") String corpusName) {
        if (!UserCheck.matchUser(user)) {
            return Response.status(403).type(MediaType.TEXT_PLAIN).entity("User invalid.").build()
        }

        // Same order as the ACD drop: schema first, then the CORPUS config entry, with a throw at
        // the first step leaving the config in place.
        try {
            CorpusDAO corpusDAO = new CorpusDAO(corpusName)
            checked(corpusDAO.dropCorpusSchema())
            InfoDAO infoDAO = new InfoDAO()
            checked(infoDAO.dropConfig(corpusName, DbType.CORPUS))
        } catch (Exception e) {
            e.printStackTrace()
            return Response.status(500).type(MediaType.TEXT_PLAIN).entity("Error dropping the corpus.").build()
        }

        return Response.ok().build()
    }

    @Path("/job/list")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response getJobList(@QueryParam("u") String user,
                        @DefaultValue("50") @QueryParam("limit") Integer limit,
                        @DefaultValue("0") @QueryParam("offset") Integer offset,
                        @DefaultValue("id") @QueryParam("sortField") String sortField,
                        @DefaultValue("asc") @QueryParam("sortOrder") String sortOrder) {
        if (!UserCheck.matchUser(user)) {
            return Response.status(403).type(MediaType.TEXT_PLAIN).entity("User invalid.").build()
        }

        List jobList = []
        try {
            JobDAO jobDAO = new JobDAO()
            // The arguments go to the DAO as sortField, sortOrder, limit, offset, which differs
            // from this method's parameter order; with no query parameters the call is
            // getJobList("id", "asc", 50, 0).
            jobList = jobDAO.getJobList(sortField, sortOrder, limit, offset)
        } catch (Exception e) {
            e.printStackTrace()
            return Response.status(500).type(MediaType.TEXT_PLAIN).entity("Error retrieving the job list.").build()
        }

        Gson gson = new Gson()
        return Response.ok(gson.toJson(jobList), MediaType.APPLICATION_JSON).build()
    }

    @Path("/job/count")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response getJobTotalCount(@QueryParam("u") String user) {
        if (!UserCheck.matchUser(user)) {
            return Response.status(403).type(MediaType.TEXT_PLAIN).entity("User invalid.").build()
        }

        long total = 0
        try {
            JobDAO jobDAO = new JobDAO()
            total = jobDAO.getJobTotalCount()
        } catch (Exception e) {
            e.printStackTrace()
            return Response.status(500).type(MediaType.TEXT_PLAIN).entity("Error counting the jobs.").build()
        }
        Gson gson = new Gson()
        // The long is serialized as a bare JSON number, so a count of 42 yields the body 42.
        return Response.ok(gson.toJson(total), MediaType.APPLICATION_JSON).build()
    }

    @Path("/job/interrupt")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    Response interruptJob(@FormParam("u") String user, @FormParam("job") String selJob) {
        if (!UserCheck.matchUser(user)) {
            return Response.status(403).type(MediaType.TEXT_PLAIN).entity("User invalid.").build()
        }

        try {
            Gson gson = new Gson()
            // The job comes from the client's JSON; its uuid is what gets matched against task
            // ids, so a missing uuid makes equalsIgnoreCase throw and the request ends in 500.
            Job job = gson.fromJson(selJob, Job.class)
            CustomFutureReturningExecutor executor = QUEUE_EXECUTOR_SERVICE
            // Cancel every running task whose id matches the job's uuid and report it over the socket
            for (Future task in executor.RUNNING_TASKS) {
                // Only FutureTaskWrapper instances carry a task id, so other futures in the
                // running set are skipped.
                if (task instanceof FutureTaskWrapper) {
                    FutureTaskWrapper ftw = task
                    String taskId = ftw.getTaskId()
                    System.out.println("Task Id: " + taskId)
                    // Matching ignores case, and the loop keeps going after a hit, so every
                    // matching task is cancelled and one socket message is sent per match.
                    if (job.uuid.equalsIgnoreCase(taskId)) {
                        // Passing true allows the running thread to be interrupted, not only a
                        // queued task to be skipped.
                        ftw.cancel(true)
                        System.out.println("Task Canceled, Id: " + taskId)
                        System.out.println("Job is interrupted: " + job.id.toString())
                        // Status and description are set only on this deserialized copy and sent
                        // over the socket; nothing here writes them back through JobDAO.
                        job.status = "Interrupted"
                        job.desc = String.format("Job is interrupted. Job id: %s, task id: %s", job.id.toString(), taskId)
                        sendMessageOverSocket(gson.toJson(job))
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace()
            return Response.status(500).type(MediaType.TEXT_PLAIN).entity("Error interrupting the job.").build()
        }

        // The response is 200 even when no running task matched the job's uuid.
        return Response.ok().build()
    }
}
