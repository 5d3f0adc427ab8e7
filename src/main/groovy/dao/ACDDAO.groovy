/*
 * Manages the ACD schema in PostgreSQL: it checks whether the schema exists, creates or drops it,
 * builds its tables with seeded extraction rules, and reads summary statistics into domain
 * objects. Each public method gets a connection from the inherited getACDDB, runs its SQL, and
 * closes the connection in a finally block. Most methods catch exceptions, log them, and return a
 * default value or a "Failed" message, so callers never see the exception. The schema name comes
 * from the inherited acdSchemaName and is pasted into the SQL text. The order of calls matters:
 * createACDSchema installs the extensions that the trigram indexes in createACDTables need, and
 * the read methods need the tables and the dtypes view that createACDTables builds.
 */
package dao

import domain.DbType
import domain.DepType
import domain.EntriesSummary
import domain.EntryExample
import domain.TreeletsSummary

import groovy.sql.Sql
import groovy.util.logging.Slf4j

@Slf4j
class ACDDAO extends BaseDAO {

    /**
     * Passes the single schema name to BaseDAO together with DbType.ACD. Every method here then
     * reads the schema name through the inherited acdSchemaName.
     */
    ACDDAO(String schemaName) {
        super(schemaName, DbType.ACD)
    }

    /**
     * Passes both the corpus schema name and the ACD schema name straight to the BaseDAO
     * constructor.
     */
    ACDDAO(String corpusSchemaName, String acdSchemaName) {
        super(corpusSchemaName, acdSchemaName)
    }


    /**
     * Returns true only when information_schema lists a schema named acdSchemaName. If the query
     * throws, the result stays false, so a false result can also mean the lookup failed.
     */
    public Boolean checkAcdSchemaExist() {
        Sql db = null
        Boolean schemaExists = false
        try {
            db = getACDDB()
            def schemaSql = "SELECT count(*) FROM information_schema.schemata WHERE schema_name = ?"
            // The schema name is bound as a parameter, so no quoting is needed. PostgreSQL names
            // an unaliased count(*) column "count", which is why the row is read with ['count'].
            // For example, one matching schema gives a count of 1, so the result is true.
            schemaExists = db.firstRow(schemaSql, [acdSchemaName])['count'] > 0
        }
        catch (Exception e) {
            log.error(e.message)
            e.printStackTrace()
        }
        finally {
            db?.close()
        }
        schemaExists
    }


    /**
     * Counts the rows of one table in the ACD schema. Identifiers can't be bound as JDBC
     * parameters, so the table name is pasted into the SQL text and must be a bare table name.
     * Both an empty table and a failed query return 0.
     */
    public long getAcdTableCount(def table) {
        Sql db = null
        long count = 0
        try {
            db = getACDDB()
            String countSql = "SELECT COUNT(1) as Total from ${acdSchemaName}.${table}"
            def result = db.firstRow(countSql)
            // The unquoted alias Total is folded to lower case by PostgreSQL, so the row is read
            // as result.total. COUNT returns bigint, which fits the long.
            count = result.total
        }
        catch (Exception e) {
            log.error(e.message)
            e.printStackTrace()
        }
        finally {
            db?.close()
        }
        count
    }

    /**
     * Creates the schema and the extensions its indexes need, and returns a status message instead
     * of throwing. A second call finds the schema and returns "already exists" without running any
     * DDL.
     */
    public String createACDSchema() {
        String message
        Sql db = null
        try {
            db = getACDDB()
            def schemaSql = "SELECT count(*) FROM information_schema.schemata WHERE schema_name = ?"
            Boolean schemaExists = db.firstRow(schemaSql, [acdSchemaName])['count'] > 0

            if (schemaExists) {
                message = "ACD schema already exists."
            }
            else {
                // The GString is turned into a String before execute. Groovy Sql treats the
                // interpolated values of a GString as bind parameters, and a schema name can't be
                // a parameter. Every other execute in this class uses toString for the same
                // reason.
                def schemaCreationSql = "CREATE SCHEMA IF NOT EXISTS ${acdSchemaName}"

                db.execute(schemaCreationSql.toString())
                // The indexes in createACDTables name the operator class public.gin_trgm_ops,
                // which comes from pg_trgm. They therefore depend on this extension being
                // installed before the tables are built.
                def pgTrgmExt = """
                CREATE EXTENSION IF NOT EXISTS pg_trgm;
                --CREATE EXTENSION pg_grgm;
                CREATE EXTENSION IF NOT EXISTS btree_gin;
                """

                db.execute(pgTrgmExt.toString())
                message = "ACD schema was created."
            }
        }
        catch (Exception e) {
            log.error(e.message)
            // The exception text goes into the returned message, so the caller has to inspect the
            // string to detect failure.
            message = "Failed. Exception message: " + e.message
            e.printStackTrace()
        }
        finally {
            db?.close()
        }
        message
    }

    /**
     * Returns "OK" after a drop, a separate message when the schema is absent, and a "Failed"
     * message on error. CASCADE removes every table, view, sequence and index in the schema along
     * with it.
     */
    public String dropACDSchema() {
        String message = "OK"
        Sql db = null
        try {
            db = getACDDB()
            def schemaSql = "SELECT count(*) FROM information_schema.schemata WHERE schema_name = ?"
            Boolean schemaExists = db.firstRow(schemaSql, [acdSchemaName])['count'] > 0

            if (schemaExists) {
                def dropSql = "DROP SCHEMA ${acdSchemaName} CASCADE"

                db.execute(dropSql.toString())

            }
            else {
                message = "ACD schema doesn't exist."
            }

        }
        catch (Exception e) {
            log.error(e.message)
            message = "Failed. Exception message: " + e.message
            e.printStackTrace()

        }
        finally {
            db?.close()
        }
        message
    }


    /**
     * Builds the whole ACD table set inside one withTransaction closure, then adds the ad hoc word
     * table. The statement order follows the foreign keys: entry before treelet, treelet before
     * subsumption and occs, ext_rule before the treelet.rule_id constraint and before ext_w_node,
     * and ext_w_node before ext_dep_edge. Moving a block earlier would make its REFERENCES clause
     * fail. Returns "OK", or a "Failed" message carrying the exception text.
     */
    public String createACDTables() {
        String message = "OK"
        Sql db = null
        try {
            db = getACDDB()
            // Groovy Sql's withTransaction commits when the closure completes, and rolls back and
            // rethrows if the closure throws. A rethrown exception is turned into the "Failed"
            // message by the catch below.
            db.withTransaction {
                // Entry table. Its lemma column has both a btree index and a trigram GIN index
                // (the latter needs pg_trgm), and the lemmas array has a GIN index for array
                // containment queries. getEntriesSummaryStatistics later sums t_count and
                // total_hits from this table.
                def entrySql = """\n\n\n                CREATE TABLE $acdSchemaName.\"entry\" (
                \"id\" SERIAL,
                \"lemmas\" text[] COLLATE \"default\",
                \"pos\" text[] COLLATE \"default\",
                \"pos_disp\" varchar(100) COLLATE \"default\",
                \"t_count\" int4 DEFAULT 0,
                \"total_hits\" int4,
                \"sample_size\" int4,
                \"inserted\" timestamp(6) NULL DEFAULT now(),
                \"extracted\" bool DEFAULT false,
                \"lemma\" varchar(500) COLLATE \"default\"
                ) WITH (OIDS=FALSE);
                
                ALTER TABLE $acdSchemaName.\"entry\" ADD PRIMARY KEY (\"id\") NOT DEFERRABLE INITIALLY IMMEDIATE;  
                
                CREATE UNIQUE INDEX  \"entry_id_key\" ON $acdSchemaName.\"entry\" USING btree(\"id\" \"pg_catalog\".\"int4_ops\" ASC NULLS LAST);
                CREATE INDEX  \"entry_lemma_idx\" ON $acdSchemaName.\"entry\" USING btree(lemma COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);
                CREATE INDEX  \"entry_lemmas_idx\" ON $acdSchemaName.\"entry\" USING gin(lemmas COLLATE \"default\" \"pg_catalog\".\"array_ops\") WITH (FASTUPDATE = YES);
                CREATE INDEX  \"trgm_idx_entry_lemma\" ON $acdSchemaName.\"entry\" USING gin(lemma COLLATE \"default\"  \"public\".\"gin_trgm_ops\") WITH (FASTUPDATE = NO);
                """
                // Runs the entry DDL first, because the treelet table created next declares a
                // foreign key to entry.id.
                db.execute(entrySql.toString())

                // Treelet table. entry_id references entry with cascading delete. rule_id is
                // linked to ext_rule later, once that table exists. The string also creates the
                // dtypes materialized view WITH DATA. Because treelet is empty at that moment, the
                // view holds no rows until it is refreshed, and getACDDepTypes reads from this
                // view.
                def treeletSql = """
                CREATE TABLE $acdSchemaName.\"treelet\" (
                \"id\" SERIAL,
                \"f\" int8,
                \"text_f\" int8,
                \"range\" int8,
                \"source_f\" int8,
                \"treelet_key\" text[] COLLATE \"default\",
                \"entry_id\" int8,
                \"words\" text[] COLLATE \"default\",
                \"dtype\" text[] COLLATE \"default\",
                \"avg_g2\" float4,
                \"parents_count\" int4,
                \"ind\" float4,
                \"strength\" float4,
                \"display_words\" text[] COLLATE \"default\",
                \"min_g2\" float4,
                \"children_count\" int4,
                \"children_f\" int4,
                \"parents_f\" int4,
                \"display_text\" varchar(500) COLLATE \"default\",
                \"display_text_vector\" tsvector,
                \"verified\" bool DEFAULT false,
                \"manual\" bool DEFAULT false,
                \"lemmas\" text[] COLLATE \"default\",
                \"len\" int2,
                \"ts\" timestamp(6) NULL DEFAULT now(),
                \"ordered_lemma_str\" text COLLATE \"default\",
                \"rule_id\" int8,
                \"uuid\" text COLLATE \"default\") WITH (OIDS=FALSE);
                
                ALTER TABLE $acdSchemaName.\"treelet\" ADD PRIMARY KEY (\"id\") NOT DEFERRABLE INITIALLY IMMEDIATE;

                CREATE INDEX  \"display_text_vector_idx\" ON $acdSchemaName.\"treelet\" USING gin(display_text_vector \"pg_catalog\".\"tsvector_ops\") WITH (FASTUPDATE = NO);
                CREATE INDEX  \"idx_entry\" ON $acdSchemaName.\"treelet\" USING btree(entry_id \"pg_catalog\".\"int8_ops\" ASC NULLS LAST);
                 CREATE INDEX  \"idx_rule_id_treelet\" ON $acdSchemaName.\"treelet\" USING btree(rule_id \"pg_catalog\".\"int8_ops\" ASC NULLS LAST);
               
                CREATE INDEX  \"idx_tree_indep\" ON $acdSchemaName.\"treelet\" USING btree(ind \"pg_catalog\".\"float4_ops\" ASC NULLS LAST);
                CREATE UNIQUE INDEX  \"idx_treelet_id\" ON $acdSchemaName.\"treelet\" USING btree(\"id\" \"pg_catalog\".\"int4_ops\" ASC NULLS LAST);
                CREATE INDEX  \"idx_treelet_key\" ON $acdSchemaName.\"treelet\" USING btree(treelet_key COLLATE \"default\" \"pg_catalog\".\"array_ops\" ASC NULLS LAST);
                CREATE INDEX  \"idx_treelet_uuid\" ON $acdSchemaName.\"treelet\" USING btree(uuid COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);
                CREATE INDEX  \"idx_type\" ON $acdSchemaName.\"treelet\" USING btree(dtype COLLATE \"default\" \"pg_catalog\".\"array_ops\" ASC NULLS LAST);
                CREATE INDEX  \"min_g2_idx\" ON $acdSchemaName.\"treelet\" USING btree(min_g2 \"pg_catalog\".\"float4_ops\" ASC NULLS LAST);
                CREATE INDEX  \"tree_cc_idx\" ON $acdSchemaName.\"treelet\" USING btree(children_count \"pg_catalog\".\"int4_ops\" ASC NULLS LAST);
                CREATE INDEX  \"tree_disp_text\" ON $acdSchemaName.\"treelet\" USING btree(display_text COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);
                CREATE INDEX  \"tree_display_text_gin_trgm_idx\" ON $acdSchemaName.\"treelet\" USING gin(display_text COLLATE \"default\" \"public\".\"gin_trgm_ops\") WITH (FASTUPDATE = NO);
                CREATE INDEX  \"tree_lemmas_idx\" ON $acdSchemaName.\"treelet\" USING gin(lemmas COLLATE \"default\" \"pg_catalog\".\"array_ops\") WITH (FASTUPDATE = YES);
                CREATE INDEX  \"tree_pc_idx\" ON $acdSchemaName.\"treelet\" USING btree(parents_count \"pg_catalog\".\"int4_ops\" ASC NULLS LAST);
                CREATE INDEX  \"tree_wrds_idxs\" ON $acdSchemaName.\"treelet\" USING gin(words COLLATE \"default\" \"pg_catalog\".\"array_ops\") WITH (FASTUPDATE = YES);
                CREATE INDEX  \"trgm_idx_entry_ord_lem_str\" ON $acdSchemaName.\"treelet\" USING gin(ordered_lemma_str COLLATE \"default\" \"public\".\"gin_trgm_ops\") WITH (FASTUPDATE = NO);

                ALTER TABLE $acdSchemaName.\"treelet\" ADD CONSTRAINT \"t_ent_fk\" FOREIGN KEY (\"entry_id\") REFERENCES $acdSchemaName.\"entry\" (\"id\") ON UPDATE CASCADE ON DELETE CASCADE NOT DEFERRABLE INITIALLY IMMEDIATE;
            
                CREATE MATERIALIZED VIEW ${acdSchemaName}.dtypes
                AS
                select
                dtype,
                count(*) cnt
                from
                ${acdSchemaName}.treelet
                group by dtype
                order by cnt desc
                WITH  DATA;
                """
                db.execute(treeletSql.toString())

                // Subsumption pairs two treelet ids. Deleting the subsuming treelet cascades to
                // its rows here. The subsumed side uses NO ACTION, so deleting a treelet that
                // still appears as subsumed_id is rejected while such rows remain.
                def subsumptionSql = """
                CREATE TABLE $acdSchemaName.\"subsumption\" (
                \"id\" SERIAL,
                \"subsuming_id\" int8,
                \"subsumed_id\" int8,
                \"freq\" int8
                ) WITH (OIDS=FALSE);
                
                   ALTER TABLE $acdSchemaName.\"subsumption\" ADD PRIMARY KEY (\"id\") NOT DEFERRABLE INITIALLY IMMEDIATE;  
             
                
                CREATE INDEX  \"subs_child_idx\" ON $acdSchemaName.\"subsumption\" USING btree(subsumed_id \"pg_catalog\".\"int8_ops\" ASC NULLS LAST);
                CREATE INDEX  \"subs_parent_idx\" ON $acdSchemaName.\"subsumption\" USING btree(subsuming_id \"pg_catalog\".\"int8_ops\" ASC NULLS LAST);

                ALTER TABLE $acdSchemaName.\"subsumption\" ADD CONSTRAINT \"subs_parent_fk\" FOREIGN KEY (\"subsuming_id\") REFERENCES $acdSchemaName.\"treelet\" (\"id\") ON UPDATE CASCADE ON DELETE CASCADE NOT DEFERRABLE INITIALLY IMMEDIATE;
                ALTER TABLE $acdSchemaName.\"subsumption\" ADD CONSTRAINT \"subs_child_fk\" FOREIGN KEY (\"subsumed_id\") REFERENCES $acdSchemaName.\"treelet\" (\"id\") ON UPDATE NO ACTION ON DELETE NO ACTION NOT DEFERRABLE INITIALLY IMMEDIATE;
               """

                db.execute(subsumptionSql.toString())

                // Occurrence rows link a treelet to a sentence id and an array of word ids. They
                // are deleted together with their treelet through the cascading occ_tr_fk key.
                def occurrenceSql = """
                   CREATE TABLE $acdSchemaName.\"occs\" (
                    \"id\" SERIAL,
                    \"treelet_id\" int8,
                    \"sentence_id\" int8,
                    \"word_ids\" int8[])
                    WITH (OIDS=FALSE);
                                  
                                  
                    ALTER TABLE $acdSchemaName.\"occs\" ADD PRIMARY KEY (\"id\") NOT DEFERRABLE INITIALLY IMMEDIATE;  
             
                    CREATE INDEX  \"occ_sen_idx\" ON $acdSchemaName.\"occs\" USING btree(sentence_id \"pg_catalog\".\"int8_ops\" ASC NULLS LAST);
                    CREATE INDEX  \"occ_trl_idx\" ON $acdSchemaName.\"occs\" USING btree(treelet_id \"pg_catalog\".\"int8_ops\" ASC NULLS LAST);
                    CREATE INDEX  \"occ_words_gin_trgm_idx\" ON $acdSchemaName.\"occs\" USING gin(word_ids \"pg_catalog\".\"array_ops\") WITH (FASTUPDATE = NO);
        
                    ALTER TABLE $acdSchemaName.\"occs\" ADD CONSTRAINT \"occ_tr_fk\" FOREIGN KEY (\"treelet_id\") REFERENCES $acdSchemaName.\"treelet\" (\"id\") ON UPDATE CASCADE ON DELETE CASCADE NOT DEFERRABLE INITIALLY IMMEDIATE;

                """
                db.execute(occurrenceSql.toString())

                // The bdep table has a primary key and btree indexes only. Unlike occs and
                // subsumption, it declares no foreign key, so its treelet_id values are not
                // checked against treelet.
                def bdepSql = """
                  CREATE TABLE $acdSchemaName.\"bdep\" (
                    \"id\" SERIAL,
                    \"gov\" varchar(400) COLLATE \"default\",
                    \"dep\" varchar(400) COLLATE \"default\",
                    \"rel\" varchar(50) COLLATE \"default\",
                    \"gov_pos\" varchar COLLATE \"default\",
                    \"dep_pos\" varchar COLLATE \"default\",
                    \"gov_id\" int8,
                    \"dep_id\" int8,
                    \"treelet_id\" int8,
                    \"a\" int8,
                    \"b\" int8,
                    \"c\" int8,
                    \"d\" int8,
                    \"g2\" float4
                    )
                    WITH (OIDS=FALSE);
                    
                     ALTER TABLE $acdSchemaName.\"bdep\" ADD PRIMARY KEY (\"id\") NOT DEFERRABLE INITIALLY IMMEDIATE;  
             
                    
                    CREATE INDEX  \"idx_dep\" ON $acdSchemaName.\"bdep\" USING btree(dep COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);
                    CREATE INDEX  \"idx_dep_pos\" ON $acdSchemaName.\"bdep\" USING btree(dep_pos COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);
                    CREATE INDEX  \"idx_gov\" ON $acdSchemaName.\"bdep\" USING btree(gov COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);
                    CREATE INDEX  \"idx_gov_pos\" ON $acdSchemaName.\"bdep\" USING btree(gov_pos COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);
                    CREATE INDEX  \"idx_rel\" ON $acdSchemaName.\"bdep\" USING btree(rel COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);
                    CREATE INDEX  \"treelet_id_idx\" ON $acdSchemaName.\"bdep\" USING btree(treelet_id \"pg_catalog\".\"int8_ops\" ASC NULLS LAST);
                """
                db.execute(bdepSql.toString())

                // Creates ext_rule, adds treelet's t_rule_fk now that the target exists, and seeds
                // rules 1 to 6 with explicit ids. The values are positional: id, name, desc,
                // generic, default_node_pos, created, active, min_freq. "desc" is quoted because
                // it is a reserved word. The seeds set min_freq to 2 rather than the column
                // default of 10. Explicit ids don't advance the SERIAL sequence, which setval
                // corrects later.
                def ruleSql = """
                DROP TABLE IF EXISTS $acdSchemaName.\"ext_rule\";
                CREATE TABLE $acdSchemaName.\"ext_rule\" (
                \"id\" SERIAL,
                \"name\" varchar(333) COLLATE \"default\",
                \"desc\" text COLLATE \"default\",
                \"generic\" bool DEFAULT false,
                \"default_node_pos\" text[] COLLATE \"default\",
                \"created\" timestamp(6) NULL DEFAULT now(),
                \"active\" bool DEFAULT false,
                 \"min_freq\" int4 DEFAULT(10)
                )
                WITH (OIDS=FALSE);

                ALTER TABLE $acdSchemaName.\"ext_rule\" ADD PRIMARY KEY (\"id\") NOT DEFERRABLE INITIALLY IMMEDIATE;

                CREATE INDEX  \"ext_rule_desc_idx\" ON $acdSchemaName.\"ext_rule\" USING btree(\"desc\" COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);
                CREATE INDEX  \"ext_rule_generic_idx\" ON $acdSchemaName.\"ext_rule\" USING btree(generic \"pg_catalog\".\"bool_ops\" ASC NULLS LAST);
                CREATE INDEX  \"ext_rule_active_idx\" ON $acdSchemaName.\"ext_rule\" USING btree(active \"pg_catalog\".\"bool_ops\" ASC NULLS LAST);
                CREATE INDEX  \"ext_rule_id_indx\" ON $acdSchemaName.\"ext_rule\" USING btree(\"id\" \"pg_catalog\".\"int4_ops\" ASC NULLS LAST);
                CREATE INDEX  \"ext_rule_name_idx\" ON $acdSchemaName.\"ext_rule\" USING btree(\"name\" COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);
                CREATE INDEX  \"ext_rule_idx\" ON $acdSchemaName.\"ext_rule\" USING gin(default_node_pos COLLATE \"default\" \"pg_catalog\".\"array_ops\") WITH (FASTUPDATE = YES);
                
                 ALTER TABLE $acdSchemaName.\"treelet\" ADD CONSTRAINT \"t_rule_fk\" FOREIGN KEY (\"rule_id\") REFERENCES $acdSchemaName.\"ext_rule\" (\"id\") ON UPDATE CASCADE ON DELETE CASCADE NOT DEFERRABLE INITIALLY IMMEDIATE;

                INSERT INTO  $acdSchemaName.\"ext_rule\" VALUES ('2', 'dobj', 'Direct Objects', 't',  ARRAY['NOUN'],'2019-10-01 00:18:51.739065','t',2);
                INSERT INTO  $acdSchemaName.\"ext_rule\" VALUES ('1', 'amod', 'Adjectival Modifiers', 't',  ARRAY['NOUN'], '2019-10-01 00:10:18.097954','t',2);
                INSERT INTO  $acdSchemaName.\"ext_rule\" VALUES ('3', 'amod_dobj', 'Adjectival Modifier Phrases as Direct Objects', 't',  ARRAY['NOUN'], '2019-10-01 00:24:51.695042','t',2);
                INSERT INTO  $acdSchemaName.\"ext_rule\" VALUES ('4', 'amod_dobj_prep', 'Adjectival Modifier Phrases as Direct Objects with Preposition', 't',  ARRAY['NOUN'], '2019-10-01 00:24:51.695042','t',2);
                INSERT INTO  $acdSchemaName.\"ext_rule\" VALUES ('5', 'prep_pobj', 'Noun + Preposition + Prep. obj.', 't',  ARRAY['NOUN'], '2019-10-01 00:24:51.695042','t',2);
                INSERT INTO  $acdSchemaName.\"ext_rule\" VALUES ('6', 'amod_dobj_prep_pobj', 'Adjectival Modifiers as Direct Objects with Preposition', 't',  ARRAY['NOUN'], '2019-10-01 00:24:51.695042','t',2);
                
                
               
                """
                db.execute(ruleSql.toString())

                // Word-node patterns for each rule. The positional values are: id, lemmas, pos,
                // head_pos, alias, disp_seq, deps, feats, node, rule_id, aggregate, obligatory,
                // inserted. For example, row 4 belongs to rule 2: a NOUN whose head is a VERB,
                // attached by dobj or obj, with alias nw and display sequence 1. rule_id cascades
                // from ext_rule, so these seed rows must follow the rule rows.
                def extWordNode = """
                CREATE TABLE $acdSchemaName.\"ext_w_node\" (
                \"id\" SERIAL,
                \"lemmas\" text[] COLLATE \"default\",
                \"pos\" text[] COLLATE \"default\",
                 \"head_pos\" text[] COLLATE \"default\",
                \"alias\" varchar(333) COLLATE \"default\",
                \"disp_seq\" int4,
                \"deps\" text[] COLLATE \"default\",
                \"feats\" text[] COLLATE \"default\",
                \"node\" bool DEFAULT false,
                \"rule_id\" int8,
                \"aggregate\" varchar DEFAULT 'lemma',
                \"obligatory\" bool DEFAULT true,
                \"inserted\" timestamp(6) NULL DEFAULT now()
                )
                WITH (OIDS=FALSE);
                
                ALTER TABLE $acdSchemaName.\"ext_w_node\" ADD PRIMARY KEY (\"id\") NOT DEFERRABLE INITIALLY IMMEDIATE;

               
                CREATE INDEX  \"ext_dep_edge_id_idx\" ON $acdSchemaName.\"ext_w_node\" USING btree(\"id\" \"pg_catalog\".\"int4_ops\" ASC NULLS LAST);
                CREATE INDEX  \"ext_rule_id_idx\" ON $acdSchemaName.\"ext_w_node\" USING btree(\"id\" \"pg_catalog\".\"int4_ops\" ASC NULLS LAST);
                CREATE INDEX  \"ext_w_node_alias_key\" ON $acdSchemaName.\"ext_w_node\" USING btree(\"alias\" COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);
                CREATE INDEX  \"ext_w_node_deps_idx\" ON $acdSchemaName.\"ext_w_node\" USING gin(deps COLLATE \"default\" \"pg_catalog\".\"array_ops\") WITH (FASTUPDATE = YES);
                CREATE INDEX  \"ext_w_node_disp_seq_idx\" ON $acdSchemaName.\"ext_w_node\" USING btree(disp_seq \"pg_catalog\".\"int4_ops\" ASC NULLS LAST);
                CREATE INDEX  \"ext_w_node_ext_feats_idx\" ON $acdSchemaName.\"ext_w_node\" USING gin(feats COLLATE \"default\" \"pg_catalog\".\"array_ops\") WITH (FASTUPDATE = YES);
                CREATE INDEX  \"ext_w_node_id_idx\" ON $acdSchemaName.\"ext_w_node\" USING btree(\"id\" \"pg_catalog\".\"int4_ops\" ASC NULLS LAST);
                CREATE INDEX  \"ext_w_node_lemmas_idx\" ON $acdSchemaName.\"ext_w_node\" USING gin(lemmas COLLATE \"default\" \"pg_catalog\".\"array_ops\") WITH (FASTUPDATE = YES);
                CREATE INDEX  \"ext_w_node_pos_idx\" ON $acdSchemaName.\"ext_w_node\" USING gin(pos COLLATE \"default\" \"pg_catalog\".\"array_ops\") WITH (FASTUPDATE = YES);
                CREATE INDEX  \"ext_w_node_headpos_idx\" ON $acdSchemaName.\"ext_w_node\" USING gin(head_pos COLLATE \"default\" \"pg_catalog\".\"array_ops\") WITH (FASTUPDATE = YES);
                CREATE INDEX  \"ext_w_node_rule_id_idx\" ON $acdSchemaName.\"ext_w_node\" USING btree(rule_id \"pg_catalog\".\"int8_ops\" ASC NULLS LAST);

                ALTER TABLE $acdSchemaName.\"ext_w_node\" ADD CONSTRAINT \"fk_ext_node_rule_id\" FOREIGN KEY (\"rule_id\") REFERENCES $acdSchemaName.\"ext_rule\" (\"id\") ON UPDATE CASCADE ON DELETE CASCADE NOT DEFERRABLE INITIALLY IMMEDIATE;

                INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('2', null, ARRAY['ADJ'], ARRAY['NOUN'], 'cw1', '0', ARRAY['amod'], null, 'f', '1','lemma',true, NOW());
                INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('1', null, ARRAY['NOUN'], null, 'nw', '1', null, null, 't', '1', 'lemma',true, NOW());
                INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('3', null, ARRAY['VERB'], null, 'cw1', '0', null, null, 'f', '2', 'lemma',true, NOW());
                INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('4', null, ARRAY['NOUN'], ARRAY['VERB'], 'nw', '1', ARRAY['dobj','obj'], null, 't', '2', 'lemma',true, NOW());
                
                
                INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('5', null, ARRAY['NOUN'], ARRAY['VERB'], 'nw', '2', ARRAY['dobj','obj'], null, 't', '3', 'lemma',true, NOW());
                INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('6', null, ARRAY['ADJ'], ARRAY['NOUN'],  'cw1', '1', ARRAY['amod'], null, 'f', '3', 'lemma',true, NOW());
                INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('7', null, ARRAY['VERB'],null, 'cw2', '0', null, null, 'f', '3', 'lemma',true, NOW());
             
                INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('8', null, ARRAY['NOUN'], ARRAY['VERB'], 'nw', '2', ARRAY['dobj','obj'], null, 't', '4','lemma',true,  NOW());
                INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('9', null, ARRAY['ADJ'], ARRAY['NOUN'],  'cw1', '1', ARRAY['amod'], null, 'f', '4','lemma',true,  NOW());
                INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('11', null, ARRAY['ADP'], ARRAY['NOUN'],  'cw3', '3', ARRAY['prep'], null, 'f', '4', 'lemma',true, NOW());
                INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('10', null, ARRAY['VERB'],null, 'cw2', '0', null, null, 'f', '4', 'lemma',true, NOW());
             
             
                
                INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('12', null, ARRAY['NOUN'],null, 'nw', '0', null, null, 't', '5', 'lemma',true, NOW());
                INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('13', null, ARRAY['NOUN'], ARRAY['ADP'],  'cw2', '2', ARRAY['pobj'], null, 'f', '5', 'lemma',true, NOW());
                INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('14', null, ARRAY['ADP'], ARRAY['NOUN'],  'cw1', '1', ARRAY['prep'], null, 'f', '5', 'lemma',true, NOW());
               
               
                INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('15', null, ARRAY['NOUN'], ARRAY['VERB'], 'nw', '2', ARRAY['dobj','obj'], null, 't', '6', 'lemma',true, NOW());
                INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('16', null, ARRAY['ADJ'], ARRAY['NOUN'],  'cw1', '1', ARRAY['amod'], null, 'f', '6', 'lemma',true, NOW());
                INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('17', null, ARRAY['ADP'], ARRAY['NOUN'],  'cw3', '3', ARRAY['prep'], null, 'f', '6', 'lemma',true, NOW());
                INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('18', null, ARRAY['VERB'],null, 'cw2', '0', null, null, 'f', '6', 'lemma',true, NOW());
                 INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('19', null, ARRAY['NOUN'], ARRAY['ADP'],  'cw4', '4', ARRAY['pobj'], null, 'f', '6', 'lemma',true, NOW());
               
             
             
                """
                // Must run before the ext_dep_edge block, whose from and to foreign keys point at
                // ext_w_node ids.
                db.execute(extWordNode.toString())

                // Edges link two ext_w_node rows of one rule, with the allowed relation labels in
                // deps. For rule 7, edge 14 runs from node 21 (ADJ, nw) to node 20 (ADV, advmod).
                // The string also seeds rules 7, 8, 10, 11 and 12, inserting each rule, then its
                // nodes, then its edges, so every foreign key target exists when its row arrives.
                // The setval calls move each sequence to the largest seeded id: ext_rule to 12, so
                // the next SERIAL id is 13; ext_w_node to 38; ext_dep_edge to 25. Gaps such as
                // rule 9 don't matter.
                def extDependencyEdge = """ \n                CREATE TABLE $acdSchemaName.\"ext_dep_edge\" (
                \"id\" SERIAL,
                \"alias\" varchar(333) COLLATE \"default\",
                \"from\" int4,
                \"to\" int4,
                \"deps\" text[] COLLATE \"default\",
                \"rule_id\" int4,
                \"inserted\" timestamp(6) NULL DEFAULT now()
                )
                WITH (OIDS=FALSE);

                ALTER TABLE $acdSchemaName.\"ext_dep_edge\" ADD PRIMARY KEY (\"id\") NOT DEFERRABLE INITIALLY IMMEDIATE;

                CREATE INDEX  \"ext_dep_edge_alias_key\" ON $acdSchemaName.\"ext_dep_edge\" USING btree(\"alias\" COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);
                CREATE INDEX  \"ext_dep_edge_deps_idx\" ON $acdSchemaName.\"ext_dep_edge\" USING gin(deps COLLATE \"default\" \"pg_catalog\".\"array_ops\") WITH (FASTUPDATE = YES);
                CREATE INDEX  \"ext_dep_edge_from_idx\" ON $acdSchemaName.\"ext_dep_edge\" USING btree(\"from\" \"pg_catalog\".\"int4_ops\" ASC NULLS LAST);
                CREATE UNIQUE INDEX  \"ext_dep_edge_id_key\" ON $acdSchemaName.\"ext_dep_edge\" USING btree(\"id\" \"pg_catalog\".\"int4_ops\" ASC NULLS LAST);
                CREATE INDEX  \"ext_dep_edge_rule_id_idx\" ON $acdSchemaName.\"ext_dep_edge\" USING btree(rule_id \"pg_catalog\".\"int4_ops\" ASC NULLS LAST);
                CREATE INDEX  \"ext_dep_edge_to_idx\" ON $acdSchemaName.\"ext_dep_edge\" USING btree(\"to\" \"pg_catalog\".\"int4_ops\" ASC NULLS LAST);

                ALTER TABLE $acdSchemaName.\"ext_dep_edge\" ADD CONSTRAINT \"fk_dep_egde_rule_id\" FOREIGN KEY (\"rule_id\") REFERENCES $acdSchemaName.\"ext_rule\" (\"id\") ON UPDATE CASCADE ON DELETE CASCADE NOT DEFERRABLE INITIALLY IMMEDIATE;
                ALTER TABLE $acdSchemaName.\"ext_dep_edge\" ADD CONSTRAINT \"fk_dep_edge_from\" FOREIGN KEY (\"from\") REFERENCES $acdSchemaName.\"ext_w_node\" (\"id\") ON UPDATE CASCADE ON DELETE CASCADE NOT DEFERRABLE INITIALLY IMMEDIATE;
                ALTER TABLE $acdSchemaName.\"ext_dep_edge\" ADD CONSTRAINT \"fk_dep_edge_to\" FOREIGN KEY (\"to\") REFERENCES $acdSchemaName.\"ext_w_node\" (\"id\") ON UPDATE CASCADE ON DELETE CASCADE NOT DEFERRABLE INITIALLY IMMEDIATE;

                INSERT INTO $acdSchemaName.\"ext_dep_edge\" VALUES ('1', 'd1', '1', '2', ARRAY['amod'], '1', NOW());
                INSERT INTO $acdSchemaName.\"ext_dep_edge\" VALUES ('2', 'd1', '3', '4', ARRAY['dobj','obj'], '2', NOW());
                INSERT INTO $acdSchemaName.\"ext_dep_edge\" VALUES ('3', 'd1', '5', '6', ARRAY['amod'], '3', NOW());
                INSERT INTO $acdSchemaName.\"ext_dep_edge\" VALUES ('4', 'd2', '7', '5', ARRAY['dobj','obj'], '3', NOW());
                
                INSERT INTO $acdSchemaName.\"ext_dep_edge\" VALUES ('5', 'd1', '8', '9', ARRAY['amod'], '4', NOW());
                INSERT INTO $acdSchemaName.\"ext_dep_edge\" VALUES ('6', 'd2', '10', '8', ARRAY['dobj','obj'], '4', NOW());
                INSERT INTO $acdSchemaName.\"ext_dep_edge\" VALUES ('7', 'd3', '8', '11', ARRAY['prep'], '4', NOW());
                
                INSERT INTO $acdSchemaName.\"ext_dep_edge\" VALUES ('8', 'd2', '12', '14', ARRAY['prep'], '5', NOW());
                INSERT INTO $acdSchemaName.\"ext_dep_edge\" VALUES ('9', 'd3', '14', '13', ARRAY['pobj'], '5', NOW());
               
               
                INSERT INTO $acdSchemaName.\"ext_dep_edge\" VALUES ('10', 'd1', '15', '16', ARRAY['amod'], '6', NOW());
                INSERT INTO $acdSchemaName.\"ext_dep_edge\" VALUES ('11', 'd2', '18', '15', ARRAY['dobj','obj'], '6', NOW());
                INSERT INTO $acdSchemaName.\"ext_dep_edge\" VALUES ('12', 'd3', '15', '17', ARRAY['prep'], '6', NOW());
                INSERT INTO $acdSchemaName.\"ext_dep_edge\" VALUES ('13', 'd4', '17', '19', ARRAY['pobj'], '6', NOW());
               
               
               
               
               
               INSERT INTO  $acdSchemaName.\"ext_rule\" VALUES ('7', 'advmod', 'Adv. Modifiers of Adjectives', 't',  ARRAY['ADJ'], NOW(),'t',2);
               INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('20', null, ARRAY['ADV'], ARRAY['ADJ'], 'cw1', '0', ARRAY['advmod'], null, 'f', '7','lemma',true, NOW());
               INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('21', null, ARRAY['ADJ'], null, 'nw', '1', null, null, 't', '7','lemma',true, NOW());
               INSERT INTO $acdSchemaName.\"ext_dep_edge\" VALUES ('14', 'd1', '21', '20', ARRAY['advmod'], '7', NOW());
               
               
               INSERT INTO  $acdSchemaName.\"ext_rule\" VALUES ('8', 'nsubj', 'Nominal subjects', 't',  ARRAY['NOUN'], NOW(),'t',2);
               INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('22', null, ARRAY['NOUN'], ARRAY['VERB'], 'cw1', '0', ARRAY['nsubj'], null, 't', '8','lemma',true, NOW());
               INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('23', null, ARRAY['VERB'], null, 'nw', '1', null, null, 'f', '8','lemma',true, NOW());
               INSERT INTO $acdSchemaName.\"ext_dep_edge\" VALUES ('15', 'd1', '23', '22', ARRAY['nsubj'], '8', NOW());
               
               
               INSERT INTO  $acdSchemaName.\"ext_rule\" VALUES ('10', 'amod_nsubj', 'Nominal subjects with adj modifiers', 't',  ARRAY['NOUN'], NOW(),'f',2);
               INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('27', null, ARRAY['NOUN'], ARRAY['VERB'], 'cw1', '1', ARRAY['nsubj'], null, 't', '10','lemma',true, NOW());
               INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('28', null, ARRAY['VERB'], null, 'nw', '2', null, null, 'f', '10','lemma',true, NOW());
               INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('29', null, ARRAY['ADJ'], ARRAY['NOUN'], 'cw2', '0', ARRAY['amod'], null, 'f', '10','lemma',true, NOW()); 
               INSERT INTO $acdSchemaName.\"ext_dep_edge\" VALUES ('17', 'd1', '28', '27', ARRAY['nsubj'], '10', NOW());
               INSERT INTO $acdSchemaName.\"ext_dep_edge\" VALUES ('18', 'd1', '27', '29', ARRAY['amod'], '10', NOW());
               

               
               INSERT INTO  $acdSchemaName.\"ext_rule\" VALUES ('11', 'obj_obl*_case', 'Direct Objects with Prepostional Objects (UD)', 't',  ARRAY['NOUN'],NOW(),'t',2);

               INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('30', null, ARRAY['NOUN'], ARRAY['VERB'], 'nw', '1', ARRAY['obj','dobj'], null, 't', '11', 'lemma',true, NOW());
               INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('31', null, ARRAY['VERB'], null, 'cw1', '0', null, null, 'f', '11','lemma',true, NOW()); 
               INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('32', null, ARRAY['NOUN'], ARRAY['NOUN'], 'cw2', '3', ARRAY['obl', 'obl:arg', 'obl:agent'], null, 'f', '11','pos',true, NOW()); 
               INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('33', null, ARRAY['ADP'], ARRAY['NOUN'], 'cw3', '2', ARRAY['case'], null, 'f', '11', 'lemma',true, NOW()); 

               INSERT INTO $acdSchemaName.\"ext_dep_edge\" VALUES ('19', 'd1', '31', '30', ARRAY['obj','dobj'], '11', NOW());
               INSERT INTO $acdSchemaName.\"ext_dep_edge\" VALUES ('20', 'd2', '30', '32', ARRAY['obl', 'obl:arg', 'obl:agent'], '11', NOW());
               INSERT INTO $acdSchemaName.\"ext_dep_edge\" VALUES ('21', 'd4', '32', '33', ARRAY['case'], '11', NOW());
               
               
               
               INSERT INTO  $acdSchemaName.\"ext_rule\" VALUES ('12', 'amod_obj_obl*_case', 'Direct Objects with Amods and Prepostional Objects (UD)', 't',  ARRAY['NOUN'],NOW(),'t',2);

               INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('34', null, ARRAY['NOUN'], ARRAY['VERB'], 'nw', '2', ARRAY['obj','dobj'], null, 't', '12', 'lemma',true, NOW());
               INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('35', null, ARRAY['VERB'], null, 'cw1', '0', null, null, 'f', '12','lemma',true, NOW()); 
               INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('36', null, ARRAY['NOUN'], ARRAY['NOUN'], 'cw2', '4', ARRAY['obl', 'obl:arg', 'obl:agent'], null, 'f', '12','pos',true, NOW()); 
               INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('37', null, ARRAY['ADP'], ARRAY['NOUN'], 'cw3', '3', ARRAY['case'], null, 'f', '12', 'lemma',true, NOW()); 
               INSERT INTO $acdSchemaName.\"ext_w_node\" VALUES ('38', null, ARRAY['ADJ'], ARRAY['NOUN'], 'cw4', '1', ARRAY['amod'], null, 'f', '12', 'lemma',true, NOW()); 

               INSERT INTO $acdSchemaName.\"ext_dep_edge\" VALUES ('22', 'd1', '35', '34', ARRAY['obj','dobj'], '12', NOW());
               INSERT INTO $acdSchemaName.\"ext_dep_edge\" VALUES ('23', 'd2', '34', '36', ARRAY['obl', 'obl:arg', 'obl:agent'], '12', NOW());
               INSERT INTO $acdSchemaName.\"ext_dep_edge\" VALUES ('24', 'd3', '36', '37', ARRAY['case'], '12', NOW());
               INSERT INTO $acdSchemaName.\"ext_dep_edge\" VALUES ('25', 'd4', '34', '38', ARRAY['amod'], '12', NOW());
               
               
                
               SELECT setval('${acdSchemaName}.ext_rule_id_seq', (select max(id) from ${acdSchemaName}.ext_rule));
               SELECT setval('${acdSchemaName}.ext_w_node_id_seq', (select max(id) from ${acdSchemaName}.ext_w_node));
               SELECT setval('${acdSchemaName}.ext_dep_edge_id_seq', (select max(id) from ${acdSchemaName}.ext_dep_edge));
          
               
                 """
                db.execute(extDependencyEdge.toString())

            }
            // Runs after the transaction closure has completed, on a connection the called method
            // opens itself. It still sits inside this try block, so an exception from it turns the
            // result into a "Failed" message.
            createAdHocWordConllu()

        }
        catch (Exception e) {
            log.error(e.message)
            message = "Failed. Exception message: " + e.message
            e.printStackTrace()
        }
        finally {
            db?.close()
        }
        message
    }

    /**
     * Groups treelets by dependency-type array and rule description, most treelets first. The
     * inner join leaves out treelets whose rule_id is null or has no matching rule. Returns an
     * empty list on error.
     */
    public List getTreeletsSummaryStatistics() {
        Sql db = null
        List treeletsSummaries = []
        try {
            db = getACDDB()
            def query =
                    'Select r.desc pattern, t.dtype dependencies, count(*) treelets, sum(t.f) summed_frequencies\n' +
                            " from ${acdSchemaName}.treelet t join ${acdSchemaName}.ext_rule r on r.id = t.rule_id\n" +
                            ' group by t.dtype, r.desc order by treelets desc'

            db.eachRow(query) { r ->
                TreeletsSummary ts = new TreeletsSummary()
                ts.pattern = r.pattern
                // dtype is a PostgreSQL text[] column, which JDBC returns as java.sql.Array.
                // getArray yields a String[], which is then converted to a List.
                ts.dependencies = r.dependencies.getArray() as List
                ts.treelets = r.treelets
                // PostgreSQL's sum over int8 returns numeric, so this value arrives as a decimal
                // rather than a long. treelets comes from count(*), which is bigint.
                ts.summed_frequencies = r.summed_frequencies
                treeletsSummaries << ts
            }

        }
        catch (Exception e) {
            log.error(e.message)
            e.printStackTrace()
        }
        finally {
            db?.close()
        }
        treeletsSummaries
    }

    /**
     * Creates the ad hoc word_conllu table and its indexes unless the table already exists.
     */
    public void createAdHocWordConllu() {

        // Opens a connection of its own, separate from the one createACDTables holds. Exceptions
        // are not caught here; they pass to the caller.
        Sql db = getACDDB()

        // The schema name is pasted into a string literal, and toString below inlines it, so the
        // check matches the schema name exactly as stored. The query returns a single boolean
        // column named "exists".
        def word_test_sql = "SELECT EXISTS (SELECT\n" +
                "            1\n" +
                "            FROM   information_schema.tables\n" +
                "            WHERE  table_schema = '$acdSchemaName'\n" +
                "            AND    table_name = 'word_conllu_adhoc')"

        Boolean word_conllu_exists = db.firstRow(word_test_sql.toString())['exists']

        // This guard is what makes repeated calls harmless. The table DDL has IF NOT EXISTS, but
        // the ADD PRIMARY KEY and CREATE INDEX statements below do not, and they would fail on a
        // second run.
        if (!word_conllu_exists) {
            // The columns follow the CoNLL-U token fields (word, lemma, pos, feat, head, dep).
            // They also repeat the governing word's lemma, word, dep, pos and id in head_*
            // columns, and add tmp_text_uuid. space_after defaults to true.
            def word_con =
                """
                CREATE TABLE IF NOT EXISTS $acdSchemaName.\"word_conllu_adhoc\" (
                \"id\" SERIAL,
                \"text_id\" int8,
                \"paragraph_id\" int8,
                \"sentence_id\" int8,
                  \"sentence_source_id\" varchar(333) COLLATE \"default\",
                \"sequence\" int8,
                \"word\" varchar(333) COLLATE \"default\",
                \"lemma\" varchar(333) COLLATE \"default\",
                \"pos\" varchar(22) COLLATE \"default\",
                \"feat\" varchar(400) COLLATE \"default\",
                \"tag\" varchar(333) COLLATE \"default\",
                \"head\" int8,
                \"dep\" varchar(22) COLLATE \"default\",
                \"head_lemma\" varchar(333) COLLATE \"default\",
                \"head_word\" varchar(333) COLLATE \"default\",
                \"head_dep\" varchar(22) COLLATE \"default\",
                \"head_pos\" varchar(22) COLLATE \"default\",
                \"head_id\" int8, 
                \"space_after\" boolean DEFAULT 't',
                \"tmp_text_uuid\" varchar(333)
                )
                WITH (OIDS=FALSE);
                """

            db.execute(word_con.toString())

            // The primary key is added as a separate step after the table is created, the same way
            // createACDTables handles its tables.
            def primary_sql = "ALTER TABLE \"$acdSchemaName\".\"word_conllu_adhoc\" ADD PRIMARY KEY (\"id\") NOT DEFERRABLE INITIALLY IMMEDIATE;"

            db.execute(primary_sql.toString())

            // Index names are unique per schema in PostgreSQL, and these indexes share the schema
            // with those from createACDTables, so a new name here must not repeat one used there.
            // Two composite indexes are included: one leading with word, lemma and pos, and one
            // leading with head_id and head_pos.
            def word_index_statements = [
                    "CREATE INDEX  \"idx_c_dep_ind\" ON $acdSchemaName.\"word_conllu_adhoc\" USING btree(dep COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);",
                    "CREATE INDEX  \"idx_c_head_dep_ind_adhoc\" ON $acdSchemaName.\"word_conllu_adhoc\" USING btree(head_dep COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);",

                    "CREATE INDEX  \"idx_c_head_ind_adhoc\" ON \"$acdSchemaName\".\"word_conllu_adhoc\" USING btree(head \"pg_catalog\".\"int8_ops\" ASC NULLS LAST);",

                    "CREATE INDEX  \"idx_word_sentence_source_id_ind_adhoc\" ON \"$acdSchemaName\".\"word_conllu_adhoc\" USING btree(sentence_source_id COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);",
                    "CREATE INDEX  \"idx_c_head_lemma_ind_adhoc\" ON \"$acdSchemaName\".\"word_conllu_adhoc\" USING btree(head_lemma COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);",
                    "CREATE INDEX  \"idx_c_head_id_ind_adhoc\" ON \"$acdSchemaName\".\"word_conllu_adhoc\" USING btree(head_id \"pg_catalog\".\"int8_ops\" ASC NULLS LAST);",
                    "CREATE INDEX  \"idx_c_head_pos_ind_adhoc\" ON \"$acdSchemaName\".\"word_conllu_adhoc\" USING btree(head_pos COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);",
                    "CREATE INDEX  \"idx_c_head_word_ind_adhoc\" ON \"$acdSchemaName\".\"word_conllu_adhoc\" USING btree(head_word COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);",
                    "CREATE INDEX  \"idx_c_lemma_ind_adhoc\" ON \"$acdSchemaName\".\"word_conllu_adhoc\" USING btree(lemma COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);",
                    "CREATE INDEX  \"idx_c_lemma_pos_index_adhoc\" ON \"$acdSchemaName\".\"word_conllu_adhoc\" USING btree(word COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST, lemma COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST, pos COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST, sentence_id \"pg_catalog\".\"int8_ops\" ASC NULLS LAST, \"sequence\" \"pg_catalog\".\"int8_ops\" ASC NULLS LAST, dep COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST, head \"pg_catalog\".\"int8_ops\" ASC NULLS LAST);",

                    "CREATE INDEX  \"idx_c_pos_ind_adhoc\" ON \"$acdSchemaName\".\"word_conllu_adhoc\" USING btree(pos COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);",
                    "CREATE INDEX  \"idx_c_sentence_id_ind_adhoc\" ON \"$acdSchemaName\".\"word_conllu_adhoc\" USING btree(sentence_id \"pg_catalog\".\"int8_ops\" ASC NULLS LAST);",
                    "CREATE INDEX  \"idx_wconllu_text_id_ind_adhoc\" ON \"$acdSchemaName\".\"word_conllu_adhoc\" USING btree(text_id \"pg_catalog\".\"int8_ops\" ASC NULLS LAST);",
                            "CREATE INDEX  \"idx_c_sequence_ind_adhoc\" ON \"$acdSchemaName\".\"word_conllu_adhoc\" USING btree(\"sequence\" \"pg_catalog\".\"int8_ops\" ASC NULLS LAST);",

                    "CREATE INDEX  \"idx_all_wcon_adhoc\" ON \"$acdSchemaName\".\"word_conllu_adhoc\" \n" +
                            "                                USING btree(head_id \"pg_catalog\".\"int8_ops\" ASC NULLS LAST, \n" +
                            "                                head_pos COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST, pos COLLATE \"default\" \n" +
                            "                                \"pg_catalog\".\"text_ops\" ASC NULLS LAST, lemma COLLATE \"default\" \"pg_catalog\".\"text_ops\" \n" +
                            "                                ASC NULLS LAST, dep COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);",

                    "CREATE INDEX  \"idx_tmp_text_uuid_adhoc\" ON \"$acdSchemaName\".\"word_conllu_adhoc\" USING btree(tmp_text_uuid COLLATE \"default\" \"pg_catalog\".\"text_ops\" ASC NULLS LAST);"
            ]

            // Each statement runs as its own execute, in list order.
            word_index_statements.each { statement ->
                db.execute(statement.toString())
            }

        }

    }


    /**
     * Sums t_count and total_hits per lemma and pos array and returns the 100 rows with the most
     * treelets. LIMIT and OFFSET are fixed, so there is no paging. Returns an empty list on error.
     */
    public List getEntriesSummaryStatistics() {
        Sql db = null
        List entriesSummaries = []
        try {
            db = getACDDB()
            def query =
                    'Select e.lemma, e.pos, sum(t_count) treelets,\n' +
                            ' sum(total_hits) occurrences\n' +
                            " from ${acdSchemaName}.entry e\n" +
                            ' group by e.lemma, e.pos\n' +
                            ' order by treelets desc\n' +
                            ' limit 100 offset 0'

            db.eachRow(query) { r ->
                EntriesSummary es = new EntriesSummary()
                es.lemma = r.lemma
                // pos is a text[] column and is unpacked from java.sql.Array into a List, the same
                // way dtype is in the treelet summary.
                es.pos = r.pos.getArray() as List
                es.treelets = r.treelets
                es.occurrences = r.occurrences
                entriesSummaries << es
            }

        }
        catch (Exception e) {
            log.error(e.message)
            e.printStackTrace()
        }
        finally {
            db?.close()
        }
        entriesSummaries
    }

    /**
     * For one entry, returns one row per rule and dependency type, with the treelet count and up
     * to three ordered_lemma_str examples joined with ", ". The example subquery filters on entry
     * and rule only, not on dtype. It has no ORDER BY, so which three examples appear is not
     * fixed. For example, five matching treelets give cnt 5 and three joined examples.
     */
    public List getEntryExamples(Long entryId) {
        Sql db = null
        List entryExamples = []
        try {
            db = getACDDB()
            def query =
                    """
                        SELECT t.rule_id, er.desc "rule", t.dtype, count(*) cnt,
                        (SELECT STRING_AGG(ordered_lemma_str::text, ', ') 
                        FROM (select ordered_lemma_str from ${acdSchemaName}.treelet where entry_id=? and rule_id=t.rule_id limit 3) s1) examples
                        FROM ${acdSchemaName}.treelet t
                        JOIN ${acdSchemaName}.ext_rule er on er.id = t.rule_id
                        WHERE entry_id=?
                        GROUP by t.dtype, t.rule_id, er.desc
                        ORDER by cnt desc
                """

            // toString inlines the schema name but leaves the two ? placeholders. entryId is
            // passed twice because the first ? belongs to the example subquery and the second to
            // the outer WHERE.
            db.eachRow(query.toString(), [entryId, entryId]) { r ->
                EntryExample ex = new EntryExample()
                ex.rule_id = r.rule_id
                ex.rule = r.rule
                ex.dtype = r.dtype.getArray() as List
                ex.cnt = r.cnt
                ex.examples = r.examples

                entryExamples << ex
            }

        }
        catch (Exception e) {
            log.error(e.message)
            e.printStackTrace()
        }
        finally {
            db?.close()
        }
        entryExamples
    }

    /**
     * Reads dependency-type counts from the dtypes materialized view, so the results reflect the
     * view's last refresh rather than the live treelet table. The query argument is a LIKE pattern
     * matched against the array's text form, and the caller supplies the wildcards. For example,
     * "%amod%" matches both {amod} and {amod,dobj}.
     */
    List<DepType> getACDDepTypes(String query) {
        Sql db = null
        List depTypes = []
        try {
            db = getACDDB()
            def depTypesSql =
                    """
            select dtype::varchar,cnt
            from ${acdSchemaName}.dtypes
            where dtype::varchar like ?
            order by cnt desc
            """
            db.eachRow(depTypesSql.toString(), [query]) { r ->
                DepType depType = new DepType()
                // The ::varchar cast means dtype arrives as text such as {amod}, so no getArray
                // call is needed here, unlike the other readers.
                depType.dep = r.dtype
                depType.cnt = r.cnt
                depTypes << depType
            }

        }
        catch (Exception e) {
            log.error(e.message)
            e.printStackTrace()
        }
        finally {
            db?.close()
        }
        // An empty list means either that nothing matched or that the query failed; the failure is
        // only logged.
        depTypes
    }


}
