package api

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

    }
}
