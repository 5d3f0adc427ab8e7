/*
 * Starts the back end: connects to the database given on the command line, creates the info
 * schema and its tables, loads the users that UserCheck accepts, and serves the REST resources and
 * the job-message WebSocket (/socket) on the API port until stopped.
 */
package api

import dao.InfoDAO

import db.DBManager

import domain.DbConnector

import org.glassfish.grizzly.http.server.HttpServer
import org.glassfish.grizzly.websockets.WebSocketAddOn
import org.glassfish.grizzly.websockets.WebSocketEngine
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory
import org.glassfish.jersey.media.multipart.MultiPartFeature
import org.glassfish.jersey.server.ResourceConfig

import util.CommandLineValues

class Main {

    static void main(String... args) {
        CommandLineValues values = new CommandLineValues(args)
        if (values.user == null || values.password == null || values.url == null) {
            System.exit(1)
        }
        DBManager.initConfiguration(new DbConnector(schemaName: "info", jdbcUrl: values.url, user: values.user,
                password: values.password, maxPoolSize: values.maxPoolSize))
        InfoDAO infoDAO = new InfoDAO("info")
        infoDAO.initializeInfoSchema()
        infoDAO.createInfoTables()
        UserCheck.loadUsers(new File(System.getProperty("users.file", System.getenv("USERS_FILE") ?: "stubs/users.json")))

        ResourceConfig config = new ResourceConfig(ACDResource, AdminResource, CorpusResource, ExtractionResource,
                ParsersResource, SearchResource, TreeletResource, MultiPartFeature)
        HttpServer server = GrizzlyHttpServerFactory.createHttpServer(
                URI.create("http://0.0.0.0:${values.apiPort}/"), config, false)
        server.listeners.each { it.registerAddOn(new WebSocketAddOn()) }
        WebSocketEngine.engine.register("", "/socket", new SocketServer())
        server.start()
        Thread.currentThread().join()
    }
}
