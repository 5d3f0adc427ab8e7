/*
 * Exposes three read-only JSON GET endpoints under /acd that report data from an ACD database
 * schema chosen per request by the acd query parameter. Each handler follows the same path:
 * validate the u parameter with UserCheck.matchUser, build an ACDDAO for the schema, fetch a list,
 * and serialize it with Gson. Handlers share no state, as each request creates its own DAO and
 * Gson instance. The two summary endpoints turn any exception into a 500 plain-text error, while
 * the dependency-type endpoint still answers 200.
 */
package api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import dao.ACDDAO
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@Path("/acd")
class ACDResource {
    private static final transient Logger log = LoggerFactory.getLogger("api.ACDResource")

    @Path('/treelets/summary/')
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTreeletsSummaryStatistics(
        @QueryParam('u') String user,
        @QueryParam('acd') String acdSchema
    ) {
        // The user check runs first, so a rejected request gets a 403 without any DAO being built
        // or any database being touched.
        if (!UserCheck.matchUser(user)) {
            return Response.status(403)
                           .type("text/plain")
                           .entity("User invalid.")
                           .build()
        }

        // This empty value is never sent, because success replaces it and failure returns before
        // serialization.
        List treeletsSummaries = []
        Gson gson = new Gson()
        try {
            // Exceptions from the DAO constructor and from the query both land in the catch below.
            ACDDAO acddao = new ACDDAO(acdSchema)
            treeletsSummaries = acddao.getTreeletsSummaryStatistics()
        }
        catch(Exception e) {
            // The stack trace goes only to standard error, and the client receives a fixed message
            // without the exception detail.
            e.printStackTrace()
            return Response.status(500)
                           .type("text/plain")
                           .entity("Error retrieving treelets summary statistics from database.")
                           .build()
        }
        return Response.ok(gson.toJson(treeletsSummaries), MediaType.APPLICATION_JSON).build()
    }

    @Path('/entries/summary/')
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getEntriesSummaryStatistics(
        @QueryParam('u') String user,
        @QueryParam('acd') String acdSchema
    ) {
        if (!UserCheck.matchUser(user)) {
            return Response.status(403)
                           .type("text/plain")
                           .entity("User invalid.")
                           .build()
        }

        List entriesSummaries = []
        Gson gson = new Gson()
        try {
            ACDDAO acddao = new ACDDAO(acdSchema)
            entriesSummaries = acddao.getEntriesSummaryStatistics()
        }
        catch(Exception e) {
            e.printStackTrace()
            return Response.status(500)
                           .type("text/plain")
                           .entity("Error retrieving entries summary statistics from database.")
                           .build()
        }
        return Response.ok(gson.toJson(entriesSummaries), MediaType.APPLICATION_JSON).build()
    }


    @Path('/deptypes')
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response selectDepTypes(
        @QueryParam('u') String user,
        @QueryParam('acd') String acdSchema,
        @QueryParam('query') String query
    ) {
        if (!UserCheck.matchUser(user)) {
            return Response.status(403)
                           .type("text/plain")
                           .entity("User invalid.")
                           .build()
        }
        List depTypes = []
        try {
            ACDDAO acddao = new ACDDAO(acdSchema)
            // The query text is handed to the DAO unchanged, including when the parameter is
            // absent and arrives as null.
            depTypes = acddao.getACDDepTypes(query)
        }
        catch(Exception e) {
            // on failure an empty list is returned
            e.printStackTrace()
        }

        // Pretty printing gives this endpoint indented output, and a failed lookup looks the same
        // as a query that matched nothing.
        Gson gson = new GsonBuilder().setPrettyPrinting().create()
        return Response.ok(gson.toJson(depTypes), MediaType.APPLICATION_JSON).build()
    }
}
