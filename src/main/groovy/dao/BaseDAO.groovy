/*
 * Base for data-access classes: it holds up to three schema names (info, corpus, ACD) and turns
 * DBManager data sources into groovy Sql handles. Corpus and ACD handles come from a cached data
 * source when one exists. Otherwise they use the schema's row in the info schema's config table,
 * or the default data source if that row is missing or incomplete; a failed config lookup is
 * thrown. Subclasses pass messages to registered listeners through sendMessageOverSocket.
 */
package dao

import api.INotifyListener

import db.DBManager

import domain.DbConnector
import domain.DbType

import groovy.sql.Sql

import java.sql.Connection

import org.postgresql.copy.CopyManager
import org.postgresql.jdbc.PgConnection

import util.SymmetricKey

class BaseDAO {
    String infoSchemaName
    String acdSchemaName
    String corpusSchemaName

    SymmetricKey symmetricKey = new SymmetricKey()

    private List<INotifyListener> listeners = new ArrayList<INotifyListener>()

    public BaseDAO() {
    }

    /**
     * Only the field matching dbType is set; the other two schema names stay null.
     */
    public BaseDAO(String schemaName, DbType dbType) {
        switch (dbType) {
            case DbType.INFO:
                infoSchemaName = schemaName
                break
            case DbType.CORPUS:
                corpusSchemaName = schemaName
                break
            case DbType.ACD:
                acdSchemaName = schemaName
                break
        }
    }

    public BaseDAO(String corpusSchemaName, String acdSchemaName) {
        this.corpusSchemaName = corpusSchemaName
        this.acdSchemaName = acdSchemaName
    }

    public void addListener(INotifyListener listener) {
        listeners.add(listener)
    }

    protected void sendMessageOverSocket(String message) {
        for (INotifyListener listener : listeners) {
            listener.sendMessageOverSocket(message)
        }
    }

    /**
     * Runs a COPY ... FROM STDIN statement on the PostgreSQL connection behind con, reading the
     * rows from file, and returns the number of rows loaded.
     */
    protected static long copyIn(Connection con, String copySql, File file) {
        file.withReader { reader -> new CopyManager(con.unwrap(PgConnection)).copyIn(copySql, reader) }
    }

    public Sql getInfoDB() {
        // When no info schema name was given, the default data source for "info" is used.
        return new Sql(DBManager.INSTANCE.getDefaultDataSource(infoSchemaName != null ? infoSchemaName : "info"))
    }

    public Sql getCorpusDB() {
        return getConnection(corpusSchemaName)
    }

    public Sql getACDDB() {
        return getConnection(acdSchemaName)
    }

    private Sql getConnection(String schemaName) {
        Sql db = null
        // The cache is checked first, so the config table is queried only for schemas not already
        // cached.
        if (DBManager.INSTANCE.checkDataSourceExists(schemaName)) {
            db = new Sql(DBManager.INSTANCE.getDataSourceFromCache(schemaName))
        } else {
            DbConnector connector = getConfigConnector(schemaName)
            // A missing config row, or one without a schema name, falls back to the default data
            // source under the same name.
            if (connector == null || connector.schemaName == null) {
                db = new Sql(DBManager.INSTANCE.getDefaultDataSource(schemaName))
            } else  {
                db = new Sql(DBManager.INSTANCE.getDataSource(schemaName, connector))
            }
        }
        return db
    }

    // Reads the schema's connection settings from info.config; null if none or incomplete
    private DbConnector getConfigConnector(String schemaName) {
        Sql db = null
        DbConnector connector = null
        try {
            db = getInfoDB()
            // If several rows match, each overwrites connector, so the last row read wins.
            db.eachRow("""
              SELECT "schemaName", "user", password, url, "maxPoolSize" FROM info.config where "schemaName"=:schema
        """,[schema: schemaName]) { r ->
                connector = new DbConnector()
                connector.schemaName = r.schemaName
                connector.user = r.user
                connector.password = r.password
                connector.jdbcUrl = r.url
                connector.maxPoolSize = r.maxPoolSize
            }
        }catch (Exception e) {
            e.printStackTrace()
            throw e
        }finally {
            // The info connection is closed even when the query throws.
            db?.close()
        }
        if (connector != null) {
            // A row missing any setting is discarded, sending getConnection to the default data
            // source.
            if (connector.user == null || connector.password == null || connector.jdbcUrl == null || connector.maxPoolSize == null) {
                connector = null
            }
        }
        return connector

    }
}
