/*
 * Manages a PostgreSQL corpus schema named by corpusSchemaName. It creates the schema; the word,
 * sentence, text and text_meta tables; their indexes; and summary materialized views. It keeps
 * text_meta rows in step with matching columns on the text table, and it reads part-of-speech,
 * dependency and lemma lists back from those views. Two methods read JSON Lines files without
 * touching the database and report metadata counts and per-line errors. Each database method gets
 * a connection from getCorpusDB and closes it in finally; the read methods and addTextMetaField
 * log and rethrow, while the schema-building methods catch failures and return a status string.
 * createCorpusSchema has to run before createCorpusTables, and both before the metadata and lookup
 * methods, which expect those tables and views to exist.
 */
package dao

import domain.DbType
import domain.DepType
import domain.Lemmas
import domain.PosType
import domain.TextMetadataField
import domain.TextMetadataType
import domain.ValidationReport

import groovy.json.JsonSlurper
import groovy.sql.Sql
import groovy.util.logging.Slf4j

@Slf4j
class CorpusDAO extends BaseDAO {


    /**
     * Gives BaseDAO only the corpus configuration name, marked as DbType.CORPUS; the two-name form
     * below passes both configuration names instead.
     */
    CorpusDAO(String corpusDBConfName) {
        super(corpusDBConfName, DbType.CORPUS)
    }

    CorpusDAO(String corpusDBConfName, String acdDBConfName) {
        super(corpusDBConfName, acdDBConfName)
    }

    /**
     * Returns one TextMetadataField per text_meta row, in whatever order the database yields them,
     * since the query has no ORDER BY.
     */
    List<TextMetadataField> selectTextMetaFields() {
        Sql db = null
        List textMetadataFields = []
        try {
            db = getCorpusDB()
            // The existence check comes first, so a schema without text_meta yields an empty list
            // instead of a failed query against a missing table.
            Boolean textMetaExists = db.firstRow("SELECT EXISTS (SELECT\n" +
                    "            1\n" +
                    "            FROM   information_schema.tables\n" +
                    "            WHERE  table_schema = '$corpusSchemaName'\n" +
                    "            AND    table_name = 'text_meta')")["exists"]

            if (textMetaExists) {
                // the schema name is part of the statement text, so it is passed as a plain String
                db.eachRow("SELECT name, treelet_type, required from ${corpusSchemaName}.text_meta".toString()) { r ->
                    textMetadataFields << new TextMetadataField(name: r.name, type: r.treelet_type, required: r.required)
                }
            }
        }
        catch (Exception e) {
            // The original exception reaches the caller after logging, and the finally block still
            // closes the connection.
            log.error(e.getMessage())
            e.printStackTrace()
            throw e
        }
        finally {
            db?.close()
        }
        return textMetadataFields
    }

    /**
     * Registers a field in two steps: addTextColumn adds the column and its index to the text
     * table on its own connection, and then the name, enum constant name and required flag are
     * inserted into text_meta.
     */
    void addTextMetaField(TextMetadataField tmf) {
        Sql db = null
        try {
            db = getCorpusDB()
            // the field is recorded only once its column and index exist
            String message = addTextColumn(corpusSchemaName, "text", tmf.name, tmf.type, true)
            // addTextColumn reports failure as a string rather than throwing, so the message is
            // turned into an exception here; that skips the insert and reaches the rethrowing
            // catch below.
            if (message != "OK") throw new IllegalStateException(message)
            // The unique index on text_meta.name, created in createCorpusTables, makes this insert
            // fail for a name that is already registered.
            db.executeInsert("INSERT INTO ${corpusSchemaName}.text_meta (name,treelet_type,required) VALUES (?, ?,?);".toString(), [tmf.name, tmf.type.name(), tmf.required])
        }
        catch (Exception e) {
            log.error(e.getMessage())
            e.printStackTrace()
            throw e
        }
        finally {
            db?.close()
        }
    }

    String deleteTextMetaField(TextMetadataType textMetadataType) {
        String message = "OK"
        return message
    }


    /**
     * Summarises a JSON Lines file with no database access. Each non-blank line is parsed as an
     * object holding a metadata list and an optional text, and the report gathers per-name
     * metadata counts, word counts and per-line errors. Once the error cap is reached, reading
     * still continues to the end of the file.
     */
    ValidationReport extractMetadata(File jsonl, Integer maxErrors) {
        ValidationReport vrep = new ValidationReport()
        Map errors = [:]
        Map corpusMetadata = [:]
        Integer textCount = 0
        def jsonSlurper = new JsonSlurper()
        // With a two-parameter closure, eachLine passes the line number, counted from 1, as li;
        // blank lines are skipped without being counted or reported.
        jsonl.eachLine { l, li ->
            if (l && l.size() > 0) {
                try {
                    Map text = jsonSlurper.parseText(l)
                    // The count is taken right after a successful parse, so a line that throws
                    // later in this block is counted and also gets an error entry.
                    textCount++
                    text.metadata.each { md ->
                        if (md.name && md.value && md.type) {
                            // The stored entry per name is the first metadata map seen for it,
                            // with its value field reused as an occurrence count; e.g. three texts
                            // carrying author leave author's value at 3 and keep the type from the
                            // first one.
                            if (corpusMetadata.containsKey(md.name)) {
                                def metaVal = corpusMetadata[md.name]
                                metaVal.value = metaVal.value + 1
                                corpusMetadata[md.name] = metaVal
                            } else {
                                // meta is the parsed map itself, not a copy, so its original value
                                // is overwritten by the count.
                                def meta = md
                                meta.value = 1
                                corpusMetadata[md.name] = meta
                            }
                        } else {
                            // The cap is checked before adding, so with maxErrors 2 entries are
                            // still added while the map holds 0, 1 or 2, giving at most three, and
                            // later errors are dropped.
                            if (errors.size() <= maxErrors) {
                                // errors.get with a default stores and returns that default when
                                // the key is absent, so each failing line gets one entry keyed by
                                // a one-element list holding its line number; a second error on
                                // the same line replaces the message inside that entry.
                                def err_line = (errors.get([li], [:]))
                                err_line[li] = [message: "Missing metadata field (name|value|type).", line: li]
                            }
                        }
                    }
                    if (text.text) {
                        vrep.nonEmptyTextsDetected = vrep.nonEmptyTextsDetected + 1
                        // Words are the pieces left after splitting on single spaces; e.g. "the
                        // cat sat" adds 3.
                        vrep.wordSpaces = vrep.wordSpaces + text.text.split(" ").size()
                    }
                }
                catch (Exception e) {
                    if (errors.size() <= maxErrors) {
                        def err_line = (errors.get([li], [:]))
                        err_line[li] = [message: "Unspecified exception.", line: li]
                    }
                }
            }
        }


        vrep.errors = errors
        vrep.textMetadataFields = corpusMetadata
        // The reported count is the number of lines that parsed as JSON, whether or not they
        // carried any text.
        vrep.nonEmptyTextsDetected = textCount
        return vrep
    }

    /**
     * Lists tags from the pos_types materialized view, most frequent first. iLike is a
     * case-insensitive pattern that must carry its own wildcards; e.g. "n%" matches both NOUN and
     * noun. Counts are as of the view's creation or last refresh.
     */
    List<PosType> selectPOSTypes(String iLike) {
        Sql db = null
        List posTypes = []
        try {
            db = getCorpusDB()
            db.eachRow("""
            select
            pos,cnt
            from
            ${corpusSchemaName}.pos_types
            where pos ilike ?
            order by cnt desc
            """.toString(),
                    [iLike]
            ) { r ->
                PosType posType = new PosType()
                posType.pos = r.pos
                posType.cnt = r.cnt
                posTypes << posType
            }
        }
        catch (Exception e) {
            log.error(e.getMessage())
            e.printStackTrace()
            throw e
        }
        finally {
            db?.close()
        }
        return posTypes
    }

    /**
     * Checks a JSON Lines file against the registered fields in metaFields, keyed by field name,
     * without writing anything. For each parsed text, it counts occurrences of known fields, names
     * that are not registered, and required fields the text lacks.
     */
    ValidationReport validateInputFile(File jsonl, Map<String, TextMetadataField> metaFields, Integer maxErrors) {
        ValidationReport vrep = new ValidationReport()
        Map errors = [:]
        Map corpusMetadataCounts = [:]
        Map unkCorpusMetadataCounts = [:]
        Map missingCorpusMetadataCounts = [:]
        Integer textCount = 0
        // Keeps the TextMetadataField values whose required flag is true; later matching uses
        // their name property, not the map key.
        Set requiredFields = metaFields.findAll { it.value.required }.values() as Set

        def jsonSlurper = new JsonSlurper()
        jsonl.eachLine { l, li ->
            if (l && l.size() > 0) {
                try {
                    Map text = jsonSlurper.parseText(l)
                    // This map is reset for each text, so a required field present in one text
                    // cannot satisfy the check for another.
                    Map corpusMetadata = [:]
                    textCount++
                    text.metadata.each { md ->
                        if (md.name && md.value && md.type) {
                            // Example: with author required and year optional, a text carrying
                            // author and genre adds 1 to author in the known counts, 1 to genre in
                            // the unknown counts, and nothing to missing.
                            if (metaFields.containsKey(md.name)) {
                                TextMetadataField textMetadataField = new TextMetadataField()
                                textMetadataField.name = md.name
                                textMetadataField.type = md.type
                                corpusMetadata[md.name] = textMetadataField
                                // Known counts grow per entry, so a field listed twice in one text
                                // counts twice, while corpusMetadata only records that it was
                                // present.
                                corpusMetadataCounts[md.name] = corpusMetadataCounts.get(md.name, 0) + 1
                            } else {
                                unkCorpusMetadataCounts[md.name] = unkCorpusMetadataCounts.get(md.name, 0) + 1
                            }
                        } else {
                            // An entry lacking a name, value or type is not matched by name, so a
                            // required field given only in such an entry is also counted missing;
                            // the error cap works as in extractMetadata.
                            if (errors.size() <= maxErrors) {
                                def err_line = (errors.get([li], [:]))
                                err_line[li] = [message: "Missing metadata field (name|value|type).", line: li]
                            }
                        }
                    }
                    // This runs only after the whole metadata list has been read, and an exception
                    // anywhere above skips it for that line.
                    requiredFields.each { TextMetadataField reqF ->
                        if (!corpusMetadata.containsKey(reqF.name)) {
                            missingCorpusMetadataCounts[reqF.name] = missingCorpusMetadataCounts.get(reqF.name, 0) + 1
                        }
                    }
                }
                catch (Exception e) {
                    if (errors.size() <= maxErrors) {
                        def err_line = (errors.get([li], [:]))
                        err_line[li] = [message: "Unspecified exception.", line: li]
                    }
                }
            }
        }
        vrep.missingTextMetadataFieldsCounts = missingCorpusMetadataCounts
        vrep.unkTextMetadataFieldsCounts = unkCorpusMetadataCounts
        vrep.textMetadataFieldsCounts = corpusMetadataCounts
        vrep.errors = errors
        // As in extractMetadata, this is the number of lines that parsed as JSON.
        vrep.nonEmptyTextsDetected = textCount
        return vrep
    }


    /**
     * Creates the schema only when information_schema lists no schema by that name. It returns one
     * of three status strings, "already exists", "created" or a Failed message, and never throws.
     */
    String createCorpusSchema() {
        String message = null
        Sql db = null
        try {
            db = getCorpusDB()
            // The name is a bound parameter here because it is only compared as a value; in CREATE
            // SCHEMA below it has to be part of the statement text as an identifier.
            Boolean schemaExists = db.firstRow("SELECT count(*) FROM information_schema.schemata WHERE schema_name = ?", [corpusSchemaName])["count"] > 0
            if (schemaExists) {
                message = "Corpus schema already exists."
            } else {
                // IF NOT EXISTS also covers another session creating the schema between the check
                // and this statement.
                db.execute("CREATE SCHEMA IF NOT EXISTS $corpusSchemaName".toString())
                message = "Corpus schema was created."

            }
        } catch (Exception e) {
            log.error(e.getMessage())
            message = "Failed. Exception message: " + e.getMessage()
            e.printStackTrace()
        }
        finally {
            db?.close()
        }

        return message
    }

    /**
     * Wraps a name in double quotes and doubles any quote inside it, so PostgreSQL reads it as a
     * single identifier with its case kept; e.g. ab"c becomes "ab""c".
     */
    private static String quoteIdent(String name) {
        return '"' + name.replace('"', '""') + '"'
    }

    /**
     * Adds one typed column to schema.table and, for every type except array_int, an index on that
     * column. It returns "OK", or a Failed message when a statement throws, without rethrowing. A
     * type that matches no branch, including null, changes nothing and still returns "OK".
     */
    String addTextColumn(String schema, String table, String column, TextMetadataType type, Boolean index) {
        Sql db = null
        String message = "OK"
        try {
            db = getCorpusDB()
            // Capital letters A to Z are lowered before quoting, e.g. PubYear becomes "pubyear",
            // so the column is stored lower-case like an unquoted name and can be queried without
            // quotes.
            String col = quoteIdent(column.replaceAll('[A-Z]') { String c -> c.toLowerCase() })
            // The index name uses the column as given, so PubYear on text gives
            // "idx_text_PubYear_ind", with its case kept by the quoting.
            String idx = quoteIdent("idx_${table}_${column}_ind".toString())
            // Each branch pairs the column type with a matching btree operator class: int8_ops for
            // bigint, text_ops for varchar and text, and float8_ops, timestamp_ops or bool_ops for
            // the other scalar kinds.
            if (type == TextMetadataType.bigint) {
                db.execute("ALTER TABLE ${schema}.${table} ADD COLUMN $col int8;".toString())
                db.execute(("CREATE INDEX $idx ON \"$corpusSchemaName\".\"$table\" \n" +
                        "                    USING btree($col  \"pg_catalog\".\"int8_ops\" ASC NULLS LAST);").toString())
            } else if (type == TextMetadataType.varchar333) {
                db.execute("ALTER TABLE ${schema}.${table} ADD COLUMN $col varchar(333);".toString())
                db.execute(("CREATE INDEX $idx ON \"$corpusSchemaName\".\"$table\" \n" +
                        "                    USING btree($col COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);").toString())
            } else if (type == TextMetadataType.text) {
                db.execute("ALTER TABLE ${schema}.${table} ADD COLUMN $col text;".toString())
                db.execute(("CREATE INDEX $idx ON \"$corpusSchemaName\".\"$table\" \n" +
                        "                    USING btree($col COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);").toString())
            } else if (type == TextMetadataType.array_int) {
                // no column is added for array_int
            } else if (type == TextMetadataType.array_vc) {
                // Arrays get a GIN index instead of btree, which lets PostgreSQL serve containment
                // and overlap queries on array elements; FASTUPDATE queues new entries and merges
                // them into the index later.
                db.execute("ALTER TABLE ${schema}.${table} ADD COLUMN $col text[];".toString())

                db.execute("CREATE INDEX  $idx ON \"$schema\".\"$table\" USING gin($col COLLATE \"default\" \"pg_catalog\".\"array_ops\") WITH (FASTUPDATE = YES);".toString())
            } else if (type == TextMetadataType.floating) {
                db.execute("ALTER TABLE ${schema}.${table} ADD COLUMN $col double precision;".toString())
                db.execute(("CREATE INDEX $idx ON \"$corpusSchemaName\".\"$table\" \n" +
                        "                    USING btree($col \"pg_catalog\".\"float8_ops\" ASC NULLS LAST);").toString())
            } else if (type == TextMetadataType.date) {
                db.execute("ALTER TABLE ${schema}.${table} ADD COLUMN $col timestamp;".toString())
                db.execute(("CREATE INDEX $idx ON \"$corpusSchemaName\".\"$table\" \n" +
                        "                    USING btree($col \"pg_catalog\".\"timestamp_ops\" ASC NULLS LAST);").toString())
            } else if (type == TextMetadataType.bool) {
                db.execute("ALTER TABLE ${schema}.${table} ADD COLUMN $col bool;".toString())
                db.execute(("CREATE INDEX $idx ON \"$corpusSchemaName\".\"$table\" \n" +
                        "                    USING btree($col  \"pg_catalog\".\"bool_ops\" ASC NULLS LAST);").toString())
            }
        }
        catch (Exception e) {
            log.error(e.getMessage())
            message = "Failed. Exception message: " + e.getMessage()
            e.printStackTrace()
        }
        finally {
            db?.close()
        }
        return message
    }

    /**
     * Builds the tables, indexes and views inside the schema, creating each table only when
     * information_schema shows it missing, so a repeat call leaves existing tables untouched.
     * textFields seeds text_meta and becomes columns of text, but only on the call that creates
     * those tables. Returns "OK" or a Failed message; objects made before a failure are not
     * dropped here.
     */
    String createCorpusTables(List<TextMetadataField> textFields) {
        String message = "OK"
        Sql db = null

        try {
            db = getCorpusDB()
            // This flag is reused at the end: the materialized views are created only when this
            // same call also created word_conllu.
            Boolean word_conllu_exists = db.firstRow("SELECT EXISTS (SELECT\n" +
                    "            1\n" +
                    "            FROM   information_schema.tables\n" +
                    "            WHERE  table_schema = '$corpusSchemaName'\n" +
                    "            AND    table_name = 'word_conllu')")["exists"]




            if (!word_conllu_exists) {
                // One row per token, holding its text, paragraph and sentence ids, its position,
                // word, lemma, pos, features, tag, head and relation, plus copies of the head
                // token's lemma, word, dep and pos, so a query can read a token and its head from
                // one row.
                db.execute("""
                CREATE TABLE IF NOT EXISTS $corpusSchemaName."word_conllu" (
                "id" SERIAL,
                "text_id" int8,
                "paragraph_id" int8,
                "sentence_id" int8,
                  "sentence_source_id" varchar(333) COLLATE "default",
                "sequence" int8,
                "word" varchar(333) COLLATE "default",
                "lemma" varchar(333) COLLATE "default",
                "pos" varchar(22) COLLATE "default",
                "feat" varchar(400) COLLATE "default",
                "tag" varchar(333) COLLATE "default",
                "head" int8,
                "dep" varchar(22) COLLATE "default",
                "head_lemma" varchar(333) COLLATE "default",
                "head_word" varchar(333) COLLATE "default",
                "head_dep" varchar(22) COLLATE "default",
                "head_pos" varchar(22) COLLATE "default",
                "head_id" int8, 
                "space_after" boolean DEFAULT 't'
                
                )
                WITH (OIDS=FALSE);
                """.toString())
                db.execute("ALTER TABLE \"$corpusSchemaName\".\"word_conllu\" ADD PRIMARY KEY (\"id\") NOT DEFERRABLE INITIALLY IMMEDIATE;".toString())

                def word_index_statements = [
                        "CREATE INDEX  \"idx_c_dep_ind\" ON $corpusSchemaName.\"word_conllu\" USING btree(dep COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);",
                        "CREATE INDEX  \"idx_c_head_dep_ind\" ON $corpusSchemaName.\"word_conllu\" USING btree(head_dep COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);",
                        "CREATE INDEX  \"idx_c_head_ind\" ON \"$corpusSchemaName\".\"word_conllu\" USING btree(head \"pg_catalog\".\"int8_ops\" ASC NULLS LAST);",
                        "CREATE INDEX  \"idx_word_sentence_source_id_ind\" ON \"$corpusSchemaName\".\"word_conllu\" USING btree(sentence_source_id COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);",
                        "CREATE INDEX  \"idx_c_head_lemma_ind\" ON \"$corpusSchemaName\".\"word_conllu\" USING btree(head_lemma COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);",
                        "CREATE INDEX  \"idx_c_head_id_ind\" ON \"$corpusSchemaName\".\"word_conllu\" USING btree(head_id \"pg_catalog\".\"int8_ops\" ASC NULLS LAST);",
                        "CREATE INDEX  \"idx_c_head_pos_ind\" ON \"$corpusSchemaName\".\"word_conllu\" USING btree(head_pos COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);",
                        "CREATE INDEX  \"idx_c_head_word_ind\" ON \"$corpusSchemaName\".\"word_conllu\" USING btree(head_word COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);",
                        "CREATE INDEX  \"idx_c_lemma_ind\" ON \"$corpusSchemaName\".\"word_conllu\" USING btree(lemma COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);",
                        "CREATE INDEX  \"idx_c_lemma_pos_index\" ON \"$corpusSchemaName\".\"word_conllu\" USING btree(word COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST, lemma COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST, pos COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST, sentence_id \"pg_catalog\".\"int8_ops\" ASC NULLS LAST, \"sequence\" \"pg_catalog\".\"int8_ops\" ASC NULLS LAST, dep COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST, head \"pg_catalog\".\"int8_ops\" ASC NULLS LAST);",
                        "CREATE INDEX  \"idx_c_pos_ind\" ON \"$corpusSchemaName\".\"word_conllu\" USING btree(pos COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);",
                        "CREATE INDEX  \"idx_c_sentence_id_ind\" ON \"$corpusSchemaName\".\"word_conllu\" USING btree(sentence_id \"pg_catalog\".\"int8_ops\" ASC NULLS LAST);",
                        "CREATE INDEX  \"idx_wconllu_text_id_ind\" ON \"$corpusSchemaName\".\"word_conllu\" USING btree(text_id \"pg_catalog\".\"int8_ops\" ASC NULLS LAST);",
                        "CREATE INDEX  \"idx_c_sequence_ind\" ON \"$corpusSchemaName\".\"word_conllu\" USING btree(\"sequence\" \"pg_catalog\".\"int8_ops\" ASC NULLS LAST);",
                        """CREATE INDEX  "idx_all_wcon" ON "$corpusSchemaName"."word_conllu" 
                                USING btree(head_id "pg_catalog"."int8_ops" ASC NULLS LAST, 
                                head_pos COLLATE "default" "pg_catalog"."text_ops" ASC NULLS LAST, pos COLLATE "default" 
                                "pg_catalog"."text_ops" ASC NULLS LAST, lemma COLLATE "default" "pg_catalog"."text_ops" 
                                ASC NULLS LAST, dep COLLATE "default" "pg_catalog"."text_ops" ASC NULLS LAST);""".toString()
                ]
                // The index statements run one by one, so a failing one stops the loop and the
                // indexes already made stay in place.
                word_index_statements.each { statement ->
                    db.execute(statement.toString())
                }
            }
            Boolean text_exists = db.firstRow("SELECT EXISTS (SELECT\n" +
                    "            1\n" +
                    "            FROM   information_schema.tables\n" +
                    "            WHERE  table_schema = '$corpusSchemaName'\n" +
                    "            AND    table_name = 'text')")["exists"]

            if (!text_exists) {
                // text starts with an id only; its metadata columns and jsfilename are added at
                // the end of this method through addTextColumn.
                db.execute("CREATE TABLE IF NOT EXISTS \"$corpusSchemaName\".\"text\" (\"id\" SERIAL) WITH (OIDS=FALSE);".toString())
                db.execute("ALTER TABLE \"$corpusSchemaName\".\"text\" ADD PRIMARY KEY (\"id\") NOT DEFERRABLE INITIALLY IMMEDIATE;".toString())
            }

            Boolean sentence_exists = db.firstRow("SELECT EXISTS (SELECT\n" +
                    "            1\n" +
                    "            FROM   information_schema.tables\n" +
                    "            WHERE  table_schema = '$corpusSchemaName'\n" +
                    "            AND    table_name = 'sentence')")["exists"]
            if (!sentence_exists) {
                db.execute(("CREATE TABLE IF NOT EXISTS \"$corpusSchemaName\".\"sentence\" (\n" +
                        "                \"id\" SERIAL,\n" +
                        "                \"source_id\" varchar(333) COLLATE \"default\",\n" +
                        "                \"text_id\" int8,\n" +
                        "                \"source_text_id\" varchar(333),\n" +
                        "                \"seq\" int4,\n" +
                        "                \"wc\" int4\n" +
                        "             ) WITH (OIDS=FALSE);").toString())

                db.execute("ALTER TABLE $corpusSchemaName.\"sentence\" ADD PRIMARY KEY (\"id\") NOT DEFERRABLE INITIALLY IMMEDIATE;".toString())

                db.execute("CREATE INDEX  \"idx_sentence_text_id_ind\" ON \"$corpusSchemaName\".\"sentence\" USING btree(text_id \"pg_catalog\".\"int8_ops\" ASC NULLS LAST);".toString())
                db.execute("CREATE INDEX  \"idx_sentence_wc_ind\" ON \"$corpusSchemaName\".\"sentence\" USING btree(wc \"pg_catalog\".\"int4_ops\" ASC NULLS LAST);".toString())
                db.execute("CREATE INDEX  \"idx_sentence_seq_ind\" ON \"$corpusSchemaName\".\"sentence\" USING btree(seq \"pg_catalog\".\"int4_ops\" ASC NULLS LAST);".toString())
                db.execute("CREATE INDEX  \"idx_source_text_sent_ind\" ON \"$corpusSchemaName\".\"sentence\" USING btree(source_text_id COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);".toString())
            }


            Boolean text_meta_exists = db.firstRow("SELECT EXISTS (SELECT\n" +
                    "            1\n" +
                    "            FROM   information_schema.tables\n" +
                    "            WHERE  table_schema = '$corpusSchemaName'\n" +
                    "            AND    table_name = 'text_meta')")["exists"]

            if (!text_meta_exists) {
                // text_meta holds one row per registered field, with its name, type name and
                // required flag, as read back by selectTextMetaFields.
                db.execute(("CREATE TABLE \"$corpusSchemaName\".\"text_meta\" (\n" +
                        "                \"id\" SERIAL,\n" +
                        "                \"name\" varchar(1000) COLLATE \"default\",\n" +
                        "                \"treelet_type\" varchar(164) COLLATE \"default\",\n" +
                        "                \"required\" boolean\n" +
                        "                ) WITH (OIDS=FALSE);\n" +
                        "                ").toString())

                db.execute("ALTER TABLE $corpusSchemaName.\"text_meta\" ADD PRIMARY KEY (\"id\") NOT DEFERRABLE INITIALLY IMMEDIATE;".toString())
                // The unique index lets each field name be registered once; a later insert reusing
                // a name fails.
                db.executeInsert("CREATE UNIQUE INDEX \"idx_text_meta_name\" ON \"$corpusSchemaName\".\"text_meta\" (name);".toString())

                // The input list is inserted only when text_meta was created in this call; with an
                // existing table, textFields adds no rows.
                textFields.each { tf ->
                    db.executeInsert("INSERT INTO ${corpusSchemaName}.text_meta (name,treelet_type, required) VALUES (?, ?,?);".toString(), [tf.name, tf.type.toString(), tf.required])
                }
            }

            if (!word_conllu_exists) {
                // The views come after all base tables because corpus_stats reads word_conllu,
                // sentence and text. word_conllu was just created and is empty, so the views start
                // empty and show loaded rows only after REFRESH MATERIALIZED VIEW. lemmas has one
                // row per lemma and pos pair, with its distinct word forms and a count.
                db.execute(("CREATE MATERIALIZED VIEW ${corpusSchemaName}.lemmas AS\n" +
                        "                select\n" +
                        "                lemma,\n" +
                        "                pos,\n" +
                        "                array_agg(DISTINCT word) words,\n" +
                        "                count(*) cnt\n" +
                        "                from\n" +
                        "                ${corpusSchemaName}.word_conllu\n" +
                        "                group by lemma, pos\n" +
                        "                order by cnt desc;").toString())

                // Several statements go in one execute string: indexes on lemmas, then pos_types
                // and dep_types for the lookup methods, corpus_stats as a single row of word,
                // sentence and text counts, and lemma-by-relation counts in lemmas_deps.
                db.execute("""
                CREATE INDEX  \"idx_lemmas_lemma\" ON $corpusSchemaName.\"lemmas\" USING btree(lemma COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);
                CREATE INDEX  \"idx_lemmas_pos\" ON $corpusSchemaName.\"lemmas\" USING btree(pos COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);
                CREATE INDEX  \"idx_lemmas_cnt\" ON $corpusSchemaName.\"lemmas\" USING btree(cnt \"pg_catalog\".\"int8_ops\" ASC NULLS LAST );
                
                
                create MATERIALIZED view ${corpusSchemaName}.pos_types
                AS
                SELECT
                "pos", count(*) cnt from ${corpusSchemaName}.word_conllu 
                group by "pos"
                order by "pos" asc
                WITH DATA;
                
                CREATE MATERIALIZED view ${corpusSchemaName}.dep_types
                AS
                SELECT
                "dep", count(*) cnt from ${corpusSchemaName}.word_conllu 
                group by "dep"
                order by "dep" asc
                WITH DATA;
                
                CREATE MATERIALIZED view ${corpusSchemaName}.corpus_stats
                AS
                select              
                (select count(*) from ${corpusSchemaName}.word_conllu) words,
                (select count(*) from ${corpusSchemaName}.sentence) sentences,
                (select count(*) from ${corpusSchemaName}.text) texts
                WITH DATA;
                               
                CREATE MATERIALIZED view ${corpusSchemaName}.lemmas_deps
                AS
                SELECT
                lemma,
                dep,
                count(*) cnt                
                from ${corpusSchemaName}.word_conllu 
                group by "lemma","dep"
                order by "cnt" desc
                WITH DATA;
                               
                """.toString())
            }


            // Columns are added only when text was created in this call. Each field's type goes
            // through its string name into TextMetadataType, so a name with no matching constant
            // throws and the method returns a Failed message.
            if (!text_exists) {
                textFields.each { tf ->
                    String columnMessage = addTextColumn(corpusSchemaName, "text", tf.name, TextMetadataType.valueOf(tf.type.toString()), true)
                    // Turns addTextColumn's failure string into an exception, so the loop stops
                    // and the outer catch builds the returned message.
                    if (columnMessage != "OK") throw new IllegalStateException(columnMessage)
                }
                // On the same call, text also gets an indexed jsfilename column of type text,
                // besides the listed fields.
                addTextColumn(corpusSchemaName, "text", "jsfilename", TextMetadataType.text, true)
            }

        } catch (Exception e) {
            log.error(e.getMessage())
            message = "Failed. Exception message: " + e.getMessage()
            e.printStackTrace()
        }
        finally {
            db?.close()
        }

        return message
    }

    /**
     * Drops the schema with CASCADE, which removes every table, index and view inside it; returns
     * "OK" or a Failed message.
     */
    String dropCorpusSchema() {
        String message = "OK"
        Sql db = null
        try {
            db = getCorpusDB()
            // a schema that was never created is not a failure, as for an ACD
            db.execute("DROP SCHEMA IF EXISTS $corpusSchemaName CASCADE".toString())
        } catch (Exception e) {
            log.error(e.getMessage())
            message = "Failed. Exception message: " + e.getMessage()
            e.printStackTrace()
        }
        finally {
            db?.close()
        }
        return message
    }

    /**
     * Lists relations from the dep_types view, most frequent first. Unlike selectPOSTypes, it
     * matches with LIKE, which is case-sensitive; the pattern carries its own wildcards, e.g.
     * "nsubj%".
     */
    List<DepType> selectDepTypes(String query) {
        Sql db = null
        List depTypes = []
        try {
            db = getCorpusDB()
            db.eachRow("""
            select dep,cnt
            from ${corpusSchemaName}.dep_types
            where dep like ?
            order by cnt desc
            """.toString(),
                    [query]
            ) { r ->
                DepType depType = new DepType()
                depType.dep = r.dep
                depType.cnt = r.cnt
                depTypes << depType
            }
        }
        catch (Exception e) {
            log.error(e.getMessage())
            e.printStackTrace()
            throw e
        }
        finally {
            db?.close()
        }
        return depTypes
    }

    /**
     * Returns lemmas that match a LIKE pattern, in alphabetical order, at most limit of them.
     * Because lemmas has one row per lemma and pos pair, DISTINCT merges a lemma shared by several
     * tags before the limit applies; e.g. run as NOUN and as VERB yields one run.
     */
    List<Lemmas> selectLemmas(String query, Integer limit) {
        Sql db = null
        List lemmasList = []
        try {
            db = getCorpusDB()
            db.eachRow("""
                Select distinct(lemma) from
                ${corpusSchemaName}.lemmas where lemma like ?
                order by lemma asc limit ?
            """.toString(),
                    [query,
                     limit
                    ]
            ) { r ->
                Lemmas lms = new Lemmas()
                lms.lemma = r.lemma
                lemmasList << lms
            }
        }
        catch (Exception e) {
            log.error(e.getMessage())
            e.printStackTrace()
            throw e
        }
        finally {
            db?.close()
        }
        return lemmasList
    }

}
