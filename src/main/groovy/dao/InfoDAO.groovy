/*
 * Keeps a registry of database connection settings in a "config" table, and creates a "job" table
 * next to it, inside the schema named by infoSchemaName. initializeInfoSchema and createInfoTables
 * have to run before the read and write methods, which all query the config table. Each method
 * opens its own Sql through getInfoDB, catches any exception, logs or prints it and closes the
 * connection in finally. Callers therefore get a status string ('OK' or "Failed..."), a partial or
 * empty list, or null instead of an exception, except from getConfig, which rethrows a failed read.
 * ACD rows point at another config row through parentId.
 */
package dao

import domain.Acd
import domain.DbConnector
import domain.DbType
import groovy.sql.Sql
import groovy.util.logging.Slf4j

@Slf4j class InfoDAO extends BaseDAO {

    /**
     * The no-argument constructor derives the schema name from the INFO constant lowercased, so
     * INFO becomes "info".
     */
    InfoDAO(){
        super()
        infoSchemaName = DbType.INFO.toString().toLowerCase()
    }

    /**
     * Hands the given schema name, paired with the INFO type, to the BaseDAO constructor.
     */
    InfoDAO(String schemaName){
        super(schemaName, DbType.INFO)
    }

    /**
     * Reports whether the schema existed before the call, not whether it exists afterwards. A
     * first run creates the schema and still returns false, and any exception also leaves the
     * result false.
     */
    Boolean initializeInfoSchema() {
        Boolean schemaExists = false
        Sql db
        try {
            db = getInfoDB()
            // The schema name is bound as a parameter in this query, but it has to be interpolated
            // into CREATE SCHEMA, because identifiers cannot be bind parameters.
            schemaExists = db.firstRow('SELECT count(*) FROM information_schema.schemata WHERE schema_name = ?', [infoSchemaName])['count'] > 0
            if (!schemaExists) {
                db.execute("CREATE SCHEMA IF NOT EXISTS ${infoSchemaName}".toString())
            }
        }
        catch (Exception e) {
            log.error(e.getMessage())
            e.printStackTrace()
        }
        finally {
            db?.close()
        }
        return schemaExists
    }

    /**
     * Both tables are created inside one transaction, so a failure in the job DDL also rolls back
     * the config table, since PostgreSQL DDL is transactional. The error text is returned rather
     * than thrown.
     */
    String createInfoTables() {
        String message = 'OK'
        Sql db
        try {
            db = getInfoDB()
            db.withTransaction {
                // The primary keys are part of CREATE TABLE IF NOT EXISTS, and the index is created
                // IF NOT EXISTS, so a later start finds the tables in place and changes nothing.
                db.execute("""
                CREATE TABLE IF NOT EXISTS ${infoSchemaName}."config" (
                "id" SERIAL PRIMARY KEY,
                "schemaName" varchar(256) NOT NULL COLLATE "default",
                "dbType" varchar(32) NOT NULL COLLATE "default",
                "user" varchar(64) NULL COLLATE "default",
                "password" varchar(256) NULL COLLATE "default",
                "url" varchar(2048) NULL COLLATE "default",
                "maxPoolSize" integer NULL,
                "parentId" integer NULL,
                "isDefault" boolean,
                "inserted" timestamp(6) NULL DEFAULT now()
                ) WITH (OIDS=FALSE);
                """.toString())

                // Besides status and timing flags, the job table holds progress and total counters
                // and a uuid column with a btree index for lookups by uuid.
                db.execute("""
                    CREATE TABLE IF NOT EXISTS ${infoSchemaName}."job" (
                    "id" SERIAL PRIMARY KEY,
                    "desc" text,
                    "status" varchar(256),
                    "jobType" varchar(32),
                    "started" timestamp,
                    "finished" timestamp,
                    "done" boolean,
                    "interrupt" boolean,
                    "progress" int4,
                    "total" int4,
                    "uuid" varchar(256) COLLATE "default",
                    "threadId" varchar(256) COLLATE "default")
                    WITH (OIDS=FALSE);
                    CREATE INDEX IF NOT EXISTS "idx_job_uuid_ind" ON ${infoSchemaName}."job" USING btree(uuid COLLATE "default" "pg_catalog"."text_ops" ASC NULLS LAST);
                    """.toString())

            }
        }
        catch (Exception e) {
            log.error(e.getMessage())
            message = "Failed. Exception message: ${e.getMessage()}"
            e.printStackTrace()
        }
        finally {
            db?.close()
        }
        return message
    }

    /**
     * A self-join: each ACD row's parentId holds the id of its corpus row, so the corpus name
     * comes from the joined row. ACD rows without a matching parent are dropped by the inner join.
     * On failure, whatever rows were collected so far are returned.
     */
    List<Acd> getAcdList() {
        Sql db
        List acdList = []
        try {
            db = getInfoDB()
            db.eachRow("""SELECT a."schemaName" as "acd", c."schemaName" as "corpus", a."isDefault" from ${infoSchemaName}.config a 
                INNER JOIN ${infoSchemaName}.config c ON a."parentId"=c.id WHERE a."dbType"='ACD' """.toString()) { r ->
                acdList << new Acd(name: r.acd,corpus: r.corpus,isDefault: r.isDefault)
            }
        } catch (Exception e) {
            log.error(e.getMessage())
            e.printStackTrace()
        }
        finally {
            db?.close()
        }
        return  acdList
    }


    /**
     * Maps every config row to a DbConnector, newest first by inserted. Only non-null columns are
     * copied, so DbConnector keeps its own values for null columns. A dbType with no matching
     * DbType constant makes valueOf throw, and the catch then returns the list built so far.
     */
    List<DbConnector> getDbList(){
        Sql db
        List dbList = []
        try {
            db = getInfoDB()
             db.eachRow("""
              SELECT "schemaName", "dbType", "user", "password", "url", "maxPoolSize", "isDefault", "parentId" FROM ${infoSchemaName}.config ORDER BY "inserted" DESC
            """.toString()) { r ->
                DbConnector connector = new DbConnector()
                connector.schemaName = r.schemaName
                connector.type = DbType.valueOf(r.dbType)
                if (r.user!=null) connector.user = r.user
                if (r.password!=null) connector.password = r.password
                if (r.url!=null) connector.jdbcUrl = r.url
                if (r.maxPoolSize!=null) connector.maxPoolSize = r.maxPoolSize
                if (r.isDefault!=null) connector.isDefault = r.isDefault
                if (r.parentId!=null) connector.parentId = r.parentId

                dbList.add(connector)

            }
        } catch (Exception e) {
            e.printStackTrace()
        }
        finally {
            db?.close()
        }

        return dbList
    }

    /**
     * Registers an ACD by copying user, password, url and pool size from the config rows named
     * corpusName, and stores each such row's id as parentId. If no row matches, nothing is
     * inserted and the result is still 'OK'. The default-clearing UPDATE runs first, with no
     * transaction, so it stays in effect even when the insert fails.
     */
    String insertAcdConfig( def corpusName, def acdName, def isDefault) {
        String message = 'OK'
        Sql db
        try {
            db = getInfoDB()
            if (isDefault)
                db.executeUpdate("""UPDATE ${infoSchemaName}.config SET "isDefault"=false WHERE "dbType"='ACD'""".toString())

            db.executeInsert("""INSERT INTO ${infoSchemaName}.config("schemaName", "dbType", "user", "password", url, "maxPoolSize", "parentId", "isDefault")
            SELECT ?, 'ACD', "user", "password", url, "maxPoolSize", id, ? FROM ${infoSchemaName}.config Where "schemaName"=? """.toString(), [acdName, isDefault, corpusName])

        } catch (Exception e) {
            log.error(e.getMessage())
            message = "Failed. Exception message: ${e.getMessage()}"
            e.printStackTrace()
        }
        finally {
            db?.close()
        }
        return message
    }

    /**
     * Upserts by the pair (schemaName, dbType): it counts matching rows, then updates them or
     * inserts a new row. For example, saving an existing ACD updates it but leaves its parentId
     * unchanged, since the UPDATE does not set parentId.
     */
    String insertConfig(DbConnector connector){
        String message = 'OK'
        Sql db
        try {
            db = getInfoDB()
            if (connector.isDefault)
                db.executeUpdate("""UPDATE ${infoSchemaName}.config SET "isDefault"=false WHERE "dbType"=? """.toString(), [connector.type.name()])

            // The key 'Count' reaches PostgreSQL's lowercase count column because GroovyRowResult
            // ignores case when looking up keys.
            Boolean connectorExists = db.firstRow("""SELECT Count(*) FROM ${infoSchemaName}.config WHERE "schemaName"=? AND "dbType"=? """,[connector.schemaName, connector.type.name()])['Count'] > 0
            // Only non-empty passwords go through symmetricKey.encryptedText; null and "" are
            // stored as given.
            String encryptedPassword = (connector.password != null && connector.password.length() > 0) ? symmetricKey.encryptedText(connector.password):connector.password
            if (connectorExists){
                db.executeUpdate("""UPDATE ${infoSchemaName}.config SET "user"=?, "password"=?, url=?, "maxPoolSize"=?, "isDefault"=?
                 WHERE "schemaName"=? AND "dbType"=? """.toString(), [
                    connector.user, encryptedPassword,connector.jdbcUrl,connector.maxPoolSize,connector.isDefault,
                    connector.schemaName, connector.type.name()
                ])
            }
            else {
                db.executeInsert("""INSERT INTO ${infoSchemaName}.config("schemaName", "dbType", "user", "password", url, "maxPoolSize", "isDefault", "parentId")
                VALUES (?,?,?,?,?,?,?,?) """.toString(), [
                        connector.schemaName, connector.type.name(), connector.user, encryptedPassword, connector.jdbcUrl,
                        connector.maxPoolSize, connector.isDefault,connector.parentId
                ])
            }

        }
        catch (Exception e) {
            log.error(e.getMessage())
            message = "Failed. Exception message: ${e.getMessage()}"
            e.printStackTrace()
        }
        finally {
            db?.close()
        }
        return message

    }

    /**
     * Returns null when no row matches and throws when the read fails. If several rows match, each
     * row replaces connector, so the last one read wins. The password comes back exactly as stored.
     */
    DbConnector getConfig(String schemaName, String configType) {
        Sql db
        DbConnector connector = null
        try {
            db = getInfoDB()
            db.eachRow("""
              SELECT "schemaName", "dbType", "user", "password", "url", "maxPoolSize", "isDefault", "parentId" 
              FROM ${infoSchemaName}.config WHERE "schemaName"=? AND "dbType"=?
            """.toString(), [schemaName, configType]) { r ->
                connector = new DbConnector()
                connector.schemaName = r.schemaName
                connector.type = DbType.valueOf(r.dbType)
                if (r.user != null) connector.user = r.user
                if (r.password != null) connector.password = r.password
                if (r.url != null) connector.jdbcUrl = r.url
                if (r.maxPoolSize != null) connector.maxPoolSize = r.maxPoolSize
                if (r.isDefault != null) connector.isDefault = r.isDefault
                if (r.parentId != null) connector.parentId = r.parentId

            }
        } catch (Exception e) {
            e.printStackTrace()
            throw e
        }
        finally {
            db?.close()
        }
        return connector
    }

    /**
     * Deletes every row matching the name and type. A missing row is not an error and still yields
     * 'OK', and ACD rows whose parentId pointed at a deleted row are left in place.
     */
    String dropConfig(String schemaName, DbType dbType) {
        String message = 'OK'
        Sql db
        try {
            db = getInfoDB()
            db.execute("""DELETE FROM ${infoSchemaName}.config WHERE "schemaName"=? AND "dbType"=? """.toString(), [schemaName, dbType.toString()])

        } catch (Exception e) {
            log.error(e.getMessage())
            message = "Failed. Exception message: ${e.getMessage()}"
            e.printStackTrace()
        }
        finally {
            db?.close()
        }
        return message
    }
}
