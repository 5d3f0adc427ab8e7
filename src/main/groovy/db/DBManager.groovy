/*
 * Keeps two caches of HikariCP pools, both filled lazily by computeIfAbsent. One holds pools under
 * any name, all built from the connector that initConfiguration stores. The other holds pools per
 * schema, built from a connector the caller passes. The cache wins over later connectors: a second
 * getDataSource for the same schema returns the first pool unchanged.
 */
package db

import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource

import domain.DbConnector

import java.util.concurrent.ConcurrentHashMap

import javax.sql.DataSource

import util.SymmetricKey

/**
 * Hands out pooled data sources: one per name on the default connection given at start, and one
 * per schema made from that schema's row of the info config table.
 */
enum DBManager {
    INSTANCE

    private static DbConnector defaultConnector
    private final Map<String, DataSource> defaultDataSources = new ConcurrentHashMap<>()
    private final Map<String, DataSource> dataSources = new ConcurrentHashMap<>()

    static void initConfiguration(DbConnector connector) {
        // Must run before the first getDefaultDataSource, whose builder reads this field.
        defaultConnector = connector
    }

    DataSource getDefaultDataSource(String name) {
        defaultDataSources.computeIfAbsent(name) {
            createDataSource(defaultConnector.jdbcUrl, defaultConnector.user, defaultConnector.password, defaultConnector.maxPoolSize)
        }
    }

    boolean checkDataSourceExists(String schemaName) {
        dataSources.containsKey(schemaName)
    }

    DataSource getDataSourceFromCache(String schemaName) {
        dataSources[schemaName]
    }

    DataSource getDataSource(String schemaName, DbConnector connector) {
        dataSources.computeIfAbsent(schemaName) {
            // Stored passwords are SymmetricKey text; a null or empty one goes through as it is.
            String password = connector.password ? new SymmetricKey().decryptedText(connector.password) : connector.password
            createDataSource(connector.jdbcUrl, connector.user, password, connector.maxPoolSize)
        }
    }

    private static DataSource createDataSource(String url, String user, String password, Integer maxPoolSize) {
        HikariConfig config = new HikariConfig()
        config.jdbcUrl = url
        config.username = user
        config.password = password
        // Null and 0 both give 5.
        config.maximumPoolSize = maxPoolSize ?: 5
        new HikariDataSource(config)
    }
}
