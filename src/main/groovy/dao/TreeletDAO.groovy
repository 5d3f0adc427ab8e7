/*
 * Stores and reads treelets, their sentence occurrences and the subsumption pairs between them in
 * the ACD schema, and joins occurrences to corpus words to build concordances. insertTreelets
 * batch-inserts treelets, maps them to their generated ids through a random uuid, refreshes the
 * entry's t_count, then bulk-loads occurrences with COPY. findSubsumptionsByEntry derives
 * containment pairs from those occurrences and returns them with subsumingId, subsumedId and freq
 * set, which are the fields insertSubsumption writes. The finders rebuild Treelet objects from
 * rows, and getTreeletConcordances regroups corpus words into sentences and renders them as
 * CoNLL-U. Each method that queries takes its own Sql from getACDDB() and closes it in finally,
 * and errors are logged without being rethrown, except by insertTreelets and
 * findTreeletsByEntryId, whose callers report them.
 */
package dao

import domain.DBColumnAnnot
import domain.Subsumption
import domain.Treelet
import domain.TreeletConcordance
import domain.TreeletOcc
import domain.ConcordanceWord

import groovy.sql.Sql
import groovy.util.logging.Slf4j

import java.sql.Array
import java.sql.Connection

/**
 * Schema names acdSchemaName and corpusSchemaName come from BaseDAO and are spliced into the SQL
 * text, while values go in as bound parameters.
 */
@Slf4j
class TreeletDAO extends BaseDAO{

    /**
     * Both configuration names are passed unchanged to BaseDAO.
     */
    TreeletDAO(String corpusDBConfName, String acdDBConfName){
        super(corpusDBConfName, acdDBConfName)
    }

    /**
     * Order matters: the treelet rows, the id lookup and the count update run in one transaction,
     * so the lookup sees the uncommitted rows. The occurrence COPY runs only after that
     * transaction has committed, and it needs the ids the lookup produced.
     */
    def insertTreelets(List<Treelet> treelets){
        // This raw connection is separate from the Sql instance; it builds the text[] parameters
        // and is unwrapped to a PostgreSQL connection for COPY.
        Connection con = getACDDB().getDataSource().connection
        Sql db
        File temp = null
        try{
            db = getACDDB()
            Map treeletIds = [:]
            db.withTransaction {
                // The batch size equals the list size, so all rows are sent together in one batch.
                db.withBatch (treelets.size(),"""
                insert into ${acdSchemaName}.treelet(f,len, treelet_key, words, dtype, 
                        lemmas, ordered_lemma_str, entry_id, uuid, rule_id, text_f) 
                        values(:f,:len,:treelet_key, :words, :dtype, :lemmas, :ordered_lemma_str, 
                        :entry_id, :uuid,:rule_id, :text_f)
                        """.toString()
                ){ ps ->

                    treelets.each { Treelet treelet ->

                        // assign a uuid that can be used to identify the unique treelet after insertion.
                        // A batch insert returns no generated keys, so this uuid is the only link
                        // between the in-memory treelet and its new row id.
                        String randomUUIDString = UUID.randomUUID().toString()

                        // Groovy lists become PostgreSQL text[] values so the array columns can be
                        // bound directly.
                        Array wordsA = con.createArrayOf("text", treelet.words as String[])
                        Array lemmasA = con.createArrayOf("text", treelet.lemmas as String[])
                        Array treeletKeyA = con.createArrayOf("text", treelet.key as String[])
                        Array dTypeA = con.createArrayOf("text", treelet.dType as String[])

                        ps.addBatch(f: treelet.f,
                                len: treelet.len,
                                treelet_key: treeletKeyA,
                                dtype: dTypeA,
                                words: wordsA,
                                lemmas: lemmasA,
                                ordered_lemma_str: treelet.orderedLemmaStr,
                                entry_id: treelet.entryId,
                                uuid: randomUUIDString,
                                rule_id: treelet.ruleId,
                                text_f:treelet.textF
                        )

                        // The uuid is stored on the treelet so that the occurrence step can look
                        // up its id in treeletIds.
                        treelet.uuid = randomUUIDString
                    }
                }

                // All uuids go into one array, so a single query with any(?) returns every new id.
                Array uuids = con.createArrayOf("text",treelets.collect{it.uuid} as String[])

                // retrieve newly assigned IDs
                db.eachRow("select id, uuid from ${acdSchemaName}.treelet where uuid = any(?)".toString(),[uuids]){ r ->
                    treeletIds[(r.uuid)] = r.id
                }

                // The entry id is taken from the first treelet only, so all treelets in one call
                // are expected to share an entry. The count is recomputed from the table, so
                // earlier inserts for the same entry are included.
                if (treelets.size()>0){
                    db.executeUpdate("update ${acdSchemaName}.entry set t_count = (select count(*) " +
                            "from ${acdSchemaName}.treelet where entry_id = ?) " +
                            " where entry.id = ?",
                            [treelets[0].entryId, treelets[0].entryId]
                    )
                }
            }

            // Skipped when no ids came back, for example for an empty input list.
            if (treeletIds.size()>0) {
                // insert occurrences with a bulk insert
                temp = File.createTempFile("treelets_occs_insert", ".tmp")
                FileWriter writer = new FileWriter(temp)
                // This header line matches the HEADER option of the COPY below, which skips the
                // file's first line.
                writer.append("treelet_id,sentence_id, word_ids\n")
                treelets.eachWithIndex{ Treelet treelet, trind ->
                    treelet.wordNums.eachWithIndex{ wnums, wnind ->
                        String wnums_arr_s = wnums[1..-1].join(",")
                        writer.append("${treeletIds[treelet.uuid]},${wnums[0]},\"{${wnums_arr_s}}\"\n")
                    }
                }
                writer.close()
                // COPY reads the temp file through the unwrapped PostgreSQL connection and returns
                // the number of rows loaded, which is then logged.
                long rowsInserted = copyIn(con, """COPY ${acdSchemaName}.occs(treelet_id,sentence_id, word_ids) FROM STDIN (FORMAT csv, HEADER, DELIMITER ',', QUOTE '"')"""
                        ,temp)

                log.info("Inserted ${rowsInserted} occurrences of ${treelets.size()} treelets.")
            }

        }catch(Exception e){
            // The exception is rethrown, so the caller learns that the insert failed, also when
            // only the occurrence COPY after the committed treelet rows did.
            log.error(e.message)
            e.printStackTrace()
            throw e
        }finally{
            db?.close()
            con?.close()
            temp?.delete()
        }
    }

    /**
     * Returns the treelets that contain the given one. dependence is the pair count divided by the
     * child frequency, and the ::float cast avoids integer division: a pair count of 3 with chi.f
     * 12 gives 0.25. Rows are sorted by parent frequency, highest first.
     */
    List<Subsumption> getSubsumingTreelets(Long treeletId){
        Sql db
        def subsumptions = []
        try{
            db = getACDDB()
            db.eachRow("""
        SELECT
        s.id sub_id,
        chi.ordered_lemma_str "child",
        chi.treelet_key "child_key",
        par.id par_id,
        par.treelet_key "parent_key",
        par.ordered_lemma_str "parent",

        chi.f child_freq,
        par.f parent_freq,
        (s.freq/chi.f::float) dependence
        from
        ${acdSchemaName}.subsumption s
        join ${acdSchemaName}.treelet par on par.id = s.subsuming_id
        join ${acdSchemaName}.treelet chi on chi.id = s.subsumed_id
        where 
        chi."id"=?
        order by par.f desc
        """.toString(),[treeletId]) { r ->
                Subsumption sub = new Subsumption()
                sub.id =  r.sub_id
                sub.subsumingKey = r.parent
                sub.subsumedKey = r.child
                sub.subsumingId = r.par_id
                // Every row has the queried treelet as its child, so the argument is used
                // directly.
                sub.subsumedId = treeletId
                // freq holds the parent treelet's own frequency, not the pair count; the pair
                // count appears only inside dependence.
                sub.freq = r.parent_freq
                sub.childFreq = r.child_freq
                sub.dependence = r.dependence
                subsumptions << sub
            }

        }catch(Exception e){
            log.error(e.message)
            e.printStackTrace()
        } finally{
            db?.close()
        }
        return subsumptions
    }

    /**
     * Mirrors getSubsumingTreelets with the roles swapped. The given treelet is the parent and
     * each row is one of its children, so the child id is read from the row. Rows are sorted by
     * child frequency, highest first.
     */
    List<Subsumption> getSubsumedTreelets(Long treeletId){
        Sql db
        def subsumptions = []
        try{
            db = getACDDB()
            db.eachRow("""
        SELECT
        s.id sub_id,
        chi.treelet_key "child_key",
        chi.ordered_lemma_str "child",
        par.id par_id,
        par.treelet_key "parent_key",
        par.ordered_lemma_str "parent",
        chi.id chi_id,
        chi.f child_freq,
        par.f parent_freq,
        (s.freq/chi.f::float) dependence
        from
        ${acdSchemaName}.subsumption s
        join ${acdSchemaName}.treelet par on par.id = s.subsuming_id
        join ${acdSchemaName}.treelet chi on chi.id = s.subsumed_id
        where 
        par."id"=?
        order by chi.f desc
        """.toString(),[treeletId]) { r ->
                Subsumption sub = new Subsumption()
                sub.id =  r.sub_id
                sub.subsumingKey = r.parent
                sub.subsumedKey = r.child
                sub.subsumingId = r.par_id
                sub.subsumedId = r.chi_id
                sub.freq = r.parent_freq
                sub.childFreq = r.child_freq
                sub.dependence = r.dependence
                subsumptions << sub
            }

        }catch(Exception e){
            log.error(e.message)
            e.printStackTrace()
        } finally{
            db?.close()
        }
        return subsumptions
    }

    /**
     * The ids are joined into one comma-separated string, and SQL splits it back into an int[] for
     * any(), so a single parameter carries the whole list: [4, 9] becomes "4,9". The subqueries
     * count and sum subsumption rows where this treelet is the child (parents) and where it is the
     * parent (children).
     */
    List<Treelet> findTreeletsById(List<Long> treeletIds){
        Sql db
        List<Treelet> treelets = []
        try{
            db = getACDDB()
            String ids = treeletIds.join(",")
            db.eachRow(
                    """SELECT
                            tr.id tr_id, 
                            tr.f tr_f,
                            tr.text_f,
                            tr.treelet_key, 
                            tr.entry_id, 
                            tr.dtype tr_dtype, 
                            tr.lemmas, 
                            tr.len tr_len, 
                            tr.ordered_lemma_str,
                            (select count(*) from  ${acdSchemaName}.subsumption s where s.subsumed_id = tr.id) parent_cnt,
                            (select count(*) from  ${acdSchemaName}.subsumption s where s.subsuming_id = tr.id) children_cnt,
                            (select sum(freq) from  ${acdSchemaName}.subsumption s where s.subsumed_id = tr.id) parent_sum,
                            (select sum(freq) from  ${acdSchemaName}.subsumption s where s.subsuming_id = tr.id) children_sum

                          FROM
                            ${acdSchemaName}.treelet tr
                          WHERE
                            tr.id = any(string_to_array(?, \',\')::int[])         
                        ORDER BY tr.id
                        """.toString()
                    , [ids])
            { row ->
                Treelet treelet = new Treelet()
                treelet.f = row.tr_f
                treelet.textF = row.text_f
                // PostgreSQL arrays arrive as java.sql.Array, and getArray turns them into Java
                // arrays before conversion to lists.
                treelet.key = row.treelet_key.getArray() as List<String>
                treelet.id = row.tr_id
                treelet.entryId = row.entry_id
                treelet.dType = row.tr_dtype.getArray() as List<String>
                treelet.orderedLemmaStr = row.ordered_lemma_str
                treelet.lemmas = row.lemmas.getArray() as List<String>
                treelet.len = row.tr_len
                // subsumingCount is the number of treelets that contain this one, and
                // subsumedCount is the number it contains.
                treelet.subsumingCount = row.parent_cnt
                treelet.subsumedCount = row.children_cnt
                treelet.independence = independence(row.parent_sum, treelet.f)

                treelets << treelet
            }
        }catch(Exception e){
            log.error(e.message)
            e.printStackTrace()
        }finally{
            db?.close()
        }
        return treelets
    }


    /**
     * One minus the share of a treelet's frequency f that falls inside longer treelets: parent_sum
     * 6 with f 8 gives 0.25. With no parent rows the SUM is null, and a zero sum is also falsy, so
     * both cases give 1.
     */
    private static Double independence(def parentSum, Long f) {
        parentSum ? 1 - ((parentSum / f) as Double) : 1
    }

    /**
     * Returns at most limit treelets of one entry, most frequent first, with parent and child
     * counts, and the parent frequency sum that independence is computed from.
     */
    List<Treelet> findTreeletsByEntryId(Long entryId, Integer limit){
        Sql db
        List<Treelet> treelets = []
        try{
            db = getACDDB()
            db.eachRow(
                    """SELECT
                            tr.id tr_id, 
                            tr.f tr_f,
                            tr.text_f,                            
                            tr.treelet_key, 
                            tr.entry_id, 
                            tr.dtype tr_dtype, 
                            tr.lemmas, 
                            tr.len tr_len, 
                            tr.ordered_lemma_str,
                            (select count(*) from  ${acdSchemaName}.subsumption s where s.subsumed_id = tr.id) parent_cnt,
                            (select count(*) from  ${acdSchemaName}.subsumption s where s.subsuming_id = tr.id) children_cnt,
                            (select sum(freq) from  ${acdSchemaName}.subsumption s where s.subsumed_id = tr.id) parent_sum
                          FROM
                            ${acdSchemaName}.treelet tr
                          WHERE
                            tr.entry_id =?  
                            ORDER BY tr_f desc
                        
                            limit ?       
                        """.toString()
                    , [entryId,limit])
            { row ->
                Treelet treelet = new Treelet()
                treelet.f = row.tr_f
                treelet.textF = row.text_f
                treelet.key = row.treelet_key.getArray() as List<String>
                treelet.id = row.tr_id
                treelet.entryId = row.entry_id
                treelet.dType = row.tr_dtype.getArray() as List<String>
                treelet.orderedLemmaStr = row.ordered_lemma_str
                treelet.lemmas = row.lemmas.getArray() as List<String>
                treelet.len = row.tr_len
                treelet.subsumingCount = row.parent_cnt
                treelet.subsumedCount = row.children_cnt
                treelet.independence = independence(row.parent_sum, treelet.f)

                treelets << treelet
            }
        }catch(Exception e){
            log.error(e.message)
            e.printStackTrace()
            throw e
        }finally{
            db?.close()
        }
        return treelets
    }

    /**
     * An empty list only logs a message and never opens a connection. Otherwise every row goes in
     * one batch of the list's size, with no explicit transaction around it.
     */
    void insertSubsumption(List<Subsumption> subsumptions){
        if (subsumptions.size()>0){
            Sql db
            log.info("Inserting ${subsumptions.size()} subsumptions.")
            try{
                db = getACDDB()
                db.withBatch (subsumptions.size(),"insert into ${acdSchemaName}.subsumption(subsuming_id, subsumed_id, freq) " +
                        "values(:subsuming_id,:subsumed_id,:freq)"
                ){ ps ->
                    subsumptions.eachWithIndex{Subsumption sub, int subInd ->
                        ps.addBatch(subsuming_id: sub.subsumingId,
                                subsumed_id: sub.subsumedId,
                                freq:sub.freq)
                    }
                }
            }catch(Exception e){
                log.error(e.message)
                e.printStackTrace()
            }finally{
                db?.close()
            }
        }else{
            log.info("No subsumptions found.")
        }

    }

    /**
     * For each treelet of the entry, finds occurrences of any longer treelet in the same sentence
     * whose word id array contains all of its word ids, and counts them per pair. For example, t1
     * on words {3,5} and a longer t2 on {3,5,7}, both in sentence 12, add one to the count for
     * that pair. The longer treelet is not limited to this entry.
     */
    List<Subsumption> findSubsumptionsByEntry(Long entryId){
        Sql db
        List<Subsumption> subsumptions = []
        try{
            db = getACDDB()
            db.eachRow("""
                SELECT
                    t1.treelet_key t1_key,
                    t2_occs.treelet_id t2_id,
                    t1_occs.treelet_id t1_id,
                    t2.treelet_key t2_key,
                    count(*) cnt
                    from
                    ${acdSchemaName}.treelet t1
                    join ${acdSchemaName}.occs t1_occs on t1_occs.treelet_id = t1.id
                    join  ${acdSchemaName}.occs t2_occs on t2_occs.sentence_id = t1_occs.sentence_id and (t2_occs.word_ids @> t1_occs.word_ids)
                    join ${acdSchemaName}.treelet t2 on t2.id = t2_occs.treelet_id 
                    where 
                    t1.entry_id = ?
                    and t2.len > t1.len
                    group by t1_id, t2_id, t1_key, t2_key
                    ORDER BY cnt desc
                """, [entryId])
            { row ->
                Subsumption s = new Subsumption()
                // The shorter treelet becomes the subsumed side and the longer one the subsuming
                // side, and the count becomes freq.
                s.freq = row.cnt
                s.subsumingId = row.t2_id
                s.subsumedId = row.t1_id
                s.subsumedKey = row.t1_key
                s.subsumingKey = row.t2_key

                subsumptions << s
            }
        }catch(Exception e){
            log.error(e.message)
            e.printStackTrace()
        }finally{
            db?.close()
        }
        return subsumptions
    }

    /**
     * Pages through treelets whose words or lemmas contain every given item: [go, home] matches
     * lemmas {home,go,to}. sortField must name a Treelet field carrying DBColumnAnnot, and that
     * annotation supplies the column for ORDER BY. An unknown field throws, which is caught, so
     * the result is an empty list.
     */
    List<Treelet> findTreeletsByWordVector(List<String> words, String sortField, String sortOrder, Integer limit, Integer offset, List<String> dtypes = []){
        Sql db
        Connection con
        def treelets = []
        try{
            db = getACDDB()
            con = getACDDB().getDataSource().connection

            String orderColumn = Treelet.getDeclaredField(sortField).getAnnotation(DBColumnAnnot).Name()
            // Any value other than "asc" sorts descending, so only these two keywords can reach
            // the SQL.
            String orderBy = (sortOrder == "asc")?"asc":"desc"

            Array dTypesArray = null

            // Both branches below overwrite this value.
            String dTypesCondition = " AND tr.dtype = tr.dtype" // dummy
            if (dtypes){
                dTypesCondition = " AND tr.dtype @> ?"
                // @> means "contains" in postgres
                // so this means search on the db tries to find any
                // matching row where the field dtype contains at least
                // all the elements mentioned, e.g.,
                // {nsubj,dobj} @> {nsubj} is true,
                // {nsubj} @> {nsubj,dobj} is false (!)
                dTypesArray = con.createArrayOf("text", dtypes as String[])
            }else{
                // Without dtypes the query still binds an array parameter, so both branches use
                // five placeholders in the same order. Comparing whole arrays with <> excludes
                // only a row whose dtype is exactly that one-element array.
                dTypesCondition = " AND tr.dtype <> ?"
                dTypesArray = con.createArrayOf("text", ["DUMMY_HACK"] as String[])

            }

            Array nodesArray = con.createArrayOf("text", words as String[])

            db.eachRow (
                    """SELECT
                            tr.id tr_id, 
                            tr.f tr_f,
                            tr.text_f,
                            tr.treelet_key, 
                            tr.entry_id, 
                            tr.dtype tr_dtype, 
                            tr.lemmas, 
                            tr.len tr_len, 
                            tr.ordered_lemma_str
                          FROM
                            ${this.acdSchemaName}.treelet tr
                          WHERE
                            (
                            tr.words @> ?
                            OR 
                            tr.lemmas @> ?
                            )
                            ${dTypesCondition} 
                        ORDER BY ${orderColumn} ${orderBy}
                        LIMIT ? OFFSET ?""".toString()
            ,[
                        nodesArray,
                        nodesArray,
                        dTypesArray,
                        limit,
                        offset
                    ]
            ){ row ->
                Treelet treelet = new Treelet()
                treelet.f = row.tr_f
                treelet.textF = row.text_f
                treelet.key = row.treelet_key.getArray() as List<String>
                treelet.id = row.tr_id
                treelet.entryId = row.entry_id
                treelet.dType = row.tr_dtype.getArray() as List<String>
                treelet.orderedLemmaStr = row.ordered_lemma_str
                treelet.lemmas = row.lemmas.getArray() as List<String>
                treelet.len = row.tr_len

                treelets << treelet
            }

        }catch(Exception e){
            log.error(e.message)
            e.printStackTrace()
        }finally{
            db?.close()
            con?.close()
        }
        return treelets
    }

    /**
     * Filters on dtype containment only. An empty dtypes list binds an empty array, and any array
     * contains the empty array, so every treelet with a non-null dtype matches. The sort and
     * paging rules are the same as in findTreeletsByWordVector.
     */
    List<Treelet> findTreeletsByDType(String sortField, String sortOrder, Integer limit, Integer offset, List<String> dtypes = []){
        Sql db
        Connection con
        def treelets = []
        try{
            db = getACDDB()
            con = getACDDB().getDataSource().connection

            String orderColumn = Treelet.getDeclaredField(sortField).getAnnotation(DBColumnAnnot).Name()
            String orderBy = (sortOrder == "asc")?"asc":"desc"

            String dTypesCondition = "tr.dtype @> ?"
            Array dTypesArray = con.createArrayOf("text", dtypes as String[])

            db.eachRow (
                    """SELECT
                            tr.id tr_id, 
                            tr.f tr_f,
                            tr.text_f,
                            tr.treelet_key, 
                            tr.entry_id, 
                            tr.dtype tr_dtype, 
                            tr.lemmas, 
                            tr.len tr_len, 
                            tr.ordered_lemma_str
                          FROM
                            ${this.acdSchemaName}.treelet tr
                          WHERE
                            ${dTypesCondition} 
                        ORDER BY ${orderColumn} ${orderBy}
                        LIMIT ? OFFSET ?""".toString()
                    ,[
                            dTypesArray,
                            limit,
                            offset
                    ]
            ){ row ->
                Treelet treelet = new Treelet()
                treelet.f = row.tr_f
                treelet.textF = row.text_f
                treelet.key = row.treelet_key.getArray() as List<String>
                treelet.id = row.tr_id
                treelet.entryId = row.entry_id
                treelet.dType = row.tr_dtype.getArray() as List<String>
                treelet.orderedLemmaStr = row.ordered_lemma_str
                treelet.lemmas = row.lemmas.getArray() as List<String>
                treelet.len = row.tr_len

                treelets << treelet
            }

        }catch(Exception e){
            log.error(e.message)
            e.printStackTrace()
        }finally{
            db?.close()
            con?.close()
        }
        return treelets
    }

    void insertBiDeps(List bideps){
        Sql db
        try{
            db = getACDDB()
        }catch(Exception e){
            log.error(e.message)
            e.printStackTrace()
        }finally{
            db?.close()
        }

    }

    /**
     * Uses the same WHERE clause as findTreeletsByWordVector, without sorting or paging, so it
     * gives the total for that search's pages. The two conditions must be kept in step, and on
     * failure 0 is returned.
     */
    long findTreeletsByWordVectorTotalCount(List<String> words, List<String> dtypes = []){
        Sql db
        long count = 0
        Connection con = null
        try{
            con = getACDDB().getDataSource().connection
            db = getACDDB()

            Array dTypesArray = null

            String dTypesCondition = " AND tr.dtype = tr.dtype" // dummy
            if (dtypes){
                dTypesCondition = " AND tr.dtype @> ?"
                // @> means "contains" in postgres
                // so this means search on the db tries to find any
                // matching row where the field dtype contains at least
                // all the elements mentioned, e.g.,
                // {nsubj,dobj} @> {nsubj} is true,
                // {nsubj} @> {nsubj,dobj} is false (!)
                dTypesArray = con.createArrayOf("text", dtypes as String[])
            }else{
                dTypesCondition = " AND tr.dtype <> ?"
                dTypesArray = con.createArrayOf("text", ["DUMMY_HACK"] as String[])

            }

            Array nodesArray = con.createArrayOf("text", words as String[])

            def result = db.firstRow (
                    """SELECT count(*) as total
                          FROM
                            ${this.acdSchemaName}.treelet tr
                          WHERE
                            (
                            tr.words @> ?
                            OR 
                            tr.lemmas @> ?
                            )
                            ${dTypesCondition} 
                        """.toString()
                    ,[
                            nodesArray,
                            nodesArray,
                            dTypesArray
                    ]
            )

            count = result.total
        }catch(Exception e){
            log.error(e.message)
            e.printStackTrace()
        }finally{
            db?.close()
            con?.close()
        }
        return count
    }

    /**
     * Returns one page of occurrence rows for a treelet. word_ids is read from a SQL array into a
     * list of word ids.
     */
    List<TreeletOcc> selectTreeletOccs(Long treeletId, Integer limit, Integer offset){
        def treeletOccs = []
        Sql db
        try{
            db = getACDDB()
            db.eachRow("""
            select
            o.id, o.treelet_id, o.sentence_id, o.word_ids
            from
            ${acdSchemaName}.occs o
            where treelet_id = ?
            limit ? offset ?
            """,[treeletId, limit, offset]){ row ->
                TreeletOcc treeletOcc = new TreeletOcc()
                treeletOcc.id = row.id
                treeletOcc.treeletId = row.treelet_id
                treeletOcc.sentenceId = row.sentence_id
                treeletOcc.wordIds = row.word_ids.getArray() as List
                treeletOccs << treeletOcc
            }
        }catch(Exception e){
            log.error(e.message)
            e.printStackTrace()
        }finally{
            db?.close()
        }
        return treeletOccs
    }

    /**
     * Loads a page of occurrences, then every corpus word of their sentences, ordered by sentence
     * and sequence. Because of that order, consecutive rows of one sentence can be grouped by
     * comparing each word with the last concordance built.
     */
    List<TreeletConcordance> getTreeletConcordances(Long treeletId, Integer limit, Integer offset){
        def concs = []
        Sql db
        try{
            db = getACDDB()
            List<ConcordanceWord> concordanceWords = []
            List<TreeletOcc> toccs = selectTreeletOccs(treeletId, limit, offset)

            // Sentence ids are passed as one comma-separated string and split into an int[] in
            // SQL, as in findTreeletsById.
            String sentenceIds = (toccs.collect{ it.sentenceId }).join(',')

            // The map is keyed by sentence id, so when two occurrences share a sentence, the later
            // one in the list is the one used to mark words.
            Map toccs_map = toccs.collectEntries{
                [(it.sentenceId): it]
            }

            db.eachRow("""
                SELECT
                    w1.id as id,
                    w1.text_id as text_id,
                    w1.sentence_id as sentence_id,
                    w1.head_id as head_id,
                    w1.word,
                    w1.lemma,
                    w1.pos,
                    w1.feat,
                    w1.head as head_seq,
                    w1.dep,
                    w1.head_lemma,
                    w1.head_word,
                    w1.head_pos,
                    w1.sequence,
                    t.id as t_id    
                FROM
                    ${corpusSchemaName}.word_conllu w1
                    join ${corpusSchemaName}.text t on t.id = w1.text_id
                WHERE
                    w1.sentence_id = any(string_to_array(?, \',\')::int[])
                ORDER by w1.sentence_id, w1.sequence asc
            """.toString(),[
                    sentenceIds
            ]){ row ->
                ConcordanceWord cow = new ConcordanceWord()
                cow.id = row.id
                cow.word = row.word
                cow.dep =  row.dep
                cow.textId =  row.text_id
                cow.sentenceId =  row.sentence_id
                cow.lemma =  row.lemma
                cow.pos =  row.pos
                // Only a value containing '|' is split: "Number=Sing|Tense=Past" becomes
                // [Number:Sing, Tense:Past]. A single feature without '|' gives an empty map.
                if (row.feat.contains("|")){
                    cow.features = row.feat.split("\\|").collect{it.split("=")}.collectEntries{[(it[0]):it[1]]}
                }else{
                    cow.features = [:]
                }
                cow.headSeq =  row.head_seq
                cow.headLemma =  row.head_lemma
                cow.headWord =  row.head_word
                cow.headPos =  row.head_pos
                cow.textId = row.t_id
                cow.seq = row.sequence

                // check if this word is part of treelet (then align this word to the treeletId)
                if (toccs_map[cow.sentenceId].wordIds.contains(cow.id)){
                    cow.isPartOfTreelet = true
                    cow.treeletId = treeletId
                }else{
                    cow.isPartOfTreelet = false
                }

                // The first word always starts a concordance, and later words start a new one only
                // when the sentence id changes. This relies on the ORDER BY above.
                if (concs.size() == 0){
                    TreeletConcordance tc = new TreeletConcordance()
                    tc.sentenceId = cow.sentenceId
                    tc.treeletId = treeletId
                    tc.words = [cow]
                    tc.textId = cow.textId
                    concs << tc
                }else if(concs.last().sentenceId == cow.sentenceId){
                    concs.last().words << cow
                }else{
                    TreeletConcordance tc = new TreeletConcordance()
                    tc.sentenceId = cow.sentenceId
                    tc.treeletId = treeletId
                    tc.words = [cow]
                    tc.textId = cow.textId
                    concs << tc
                }

                concordanceWords << cow
            }
        }catch(Exception e){
            log.error(e.message)
            e.printStackTrace()
        }finally{
            db?.close()
        }
        // Runs after the connection is closed because it only formats words already loaded: the
        // full sentence, with word forms.
        concs.each{conc ->
            conc.conllu = getConllu(conc,false, false)
        }
        return concs
    }

    /**
     * Loads a page of concordances and groups them with the list overload below.
     */
    Map<String,Map> getTypicalExamples(Long treeletId, Integer limit, Integer offset){
        List tconcs = getTreeletConcordances(treeletId, limit, offset)
        return getTypicalExamples(tconcs)
    }

    /**
     * Groups concordances by the space-joined word forms of their treelet tokens, in sentence
     * order. For example, two sentences reading "took off" and one reading "take off" give "took
     * off" with f 2 and "take off" with f 1. The result is sorted by f, largest first.
     */
    Map<String,Map> getTypicalExamples(List<TreeletConcordance> tconcs){
        Map freqs = [:]
        tconcs.eachWithIndex{ TreeletConcordance trc, Integer trc_ind->
            List keyL = []
            trc.words.findAll{ it.isPartOfTreelet }.each{ ConcordanceWord cw ->
                keyL << "${cw.word}"
            }
            String keyS = keyL.join(" ")
            // Groovy's get with a default also stores the default on a miss, so the first
            // concordance of a form creates its entry with f 0.
            Map exData = freqs.get(keyS,['f':0, 'concs': []])
            def freq = exData['f']+1
            exData['f'] = freq
            exData['concs'] << trc
            freqs[keyS] = exData

        }
        return freqs.sort{a,b-> b.value.f <=> a.value.f}
    }

    /**
     * Builds one ten-column, tab-separated CoNLL-U line per word. pos fills both tag columns, the
     * DEPS column is "_", and the space-after flag goes into the last column.
     */
    List getConllu(TreeletConcordance concordance, Boolean lemmatize, Boolean treeletOnly){
        List<ConcordanceWord> cws
        if (treeletOnly) {
            cws = concordance.words.findAll { it.isPartOfTreelet }
        }else{
            cws = concordance.words
        }

        Map treeletSeqMapping = [:]
        // In treelet-only mode the tokens are renumbered 1..n in their order, and the smallest
        // head sequence outside the treelet is mapped to 0 to make its dependent the root. For
        // seqs 4, 5, 7 with heads 5, 2, 5, the mapping is 4→1, 5→2, 7→3 and 2→0; for seqs 2, 3
        // with heads 3, 5 it is 2→1, 3→2 and 5→0.
        if (treeletOnly){
            Integer tokenSeq = 1
            cws.eachWithIndex{ cw, int cwi ->
                treeletSeqMapping[cw.seq] = tokenSeq
                tokenSeq++
            }
            treeletSeqMapping[(cws.collect{ it.headSeq } - cws.collect{ it.seq }).min()] = 0
        }

        List conllu = []
        cws.eachWithIndex{ ConcordanceWord cw, int cwi ->
            String spaceAfter = (cw.spaceAfter)?"spaceAfter=Yes":"spaceAfter=No"

            // Rebuilds the features as Key=Value pairs joined by '|'; an empty map gives an empty
            // string.
            String featString = cw.features.entrySet().collect{ "${it.key}=${it.value}" }.join("|")

            if (treeletOnly){
                conllu << "${treeletSeqMapping[cw.seq]}\t${(lemmatize)?cw.lemma:cw.word}\t${cw.lemma}\t${cw.pos}\t${cw.pos}\t${featString}\t${treeletSeqMapping[cw.headSeq]}\t${cw.dep}\t_\t${spaceAfter}"
            }else{
                conllu << "${cw.seq}\t${(lemmatize)?cw.lemma:cw.word}\t${cw.lemma}\t${cw.pos}\t${cw.pos}\t${featString}\t${cw.headSeq}\t${cw.dep}\t_\t${spaceAfter}"
            }

        }
        return conllu
    }

    /**
     * Returns the query text without running it; the lemma filter and the limit are fixed in the
     * text.
     */
    def selectDNgrams(){
        """
        select
        wc1.lemma lemma, wc1.head_lemma, wc1.dep dep, wc2.dep child_dep, wc2.lemma child_lemma, count(*) cnt
        from
        word_conllu wc1
        left join word_conllu wc2 on wc2.sentence_id = wc1.sentence_id and wc2.head_id = wc1.id
        where
        wc1.lemma = 'idea'
        group by wc1.lemma,wc1.head_lemma, wc1.dep,child_dep,child_lemma
        order by cnt desc
        limit 100 offset 0
        """
    }

}
