/*
 * Reads and writes dictionary entry rows in an ACD schema, and reads lemma rows from a corpus
 * schema, using Groovy Sql. Each method opens its own handle through getACDDB or getCorpusDB, runs
 * one statement, maps the rows into domain objects and closes the handle in finally. Exceptions
 * are logged and not rethrown, so callers receive an empty list, zero, or whatever rows were
 * collected before the failure; the writes and their lemma lookup (insertEntries, selectLemmas,
 * deletePos) rethrow them instead. The one chained path is insertEntriesByPos, which reads lemmas
 * through selectLemmas, turns them into Entry objects and writes them through insertEntries.
 */
package dao

import domain.DBColumnAnnot
import domain.DbType
import domain.Entry
import domain.EntrySummary
import domain.Lemma
import domain.LemmaDep

import groovy.sql.Sql
import groovy.util.logging.Slf4j

import java.sql.Array
import java.sql.Connection

@Slf4j
class EntryDAO extends BaseDAO {

    /**
     * Passes the schema name to BaseDAO with the database type fixed to DbType.ACD.
     */
    EntryDAO(String schemaName) {
        super(schemaName, DbType.ACD)
    }

    /**
     * Passes a corpus and an ACD configuration name to BaseDAO; selectLemmas and findLemmaDepsLike
     * read from corpusSchemaName.
     */
    EntryDAO(String corpusDBConfName, String acdDBConfName ) {
        super(corpusDBConfName, acdDBConfName )
    }


    void clearSubsumption(){
        Sql db = null
        log.info("Deleting all subsumption records.")
        try {
            db = getACDDB()
            // toString is needed because Groovy Sql turns a GString into a prepared statement with
            // interpolated values as bind parameters, and a schema name cannot be bound.
            db.execute("delete from ${this.acdSchemaName}.subsumption cascade".toString())
        } catch (Exception e){
            log.error(e.getMessage())
            e.printStackTrace()
        } finally {
            db?.close()
        }
    }

    /**
     * The pos argument goes to an ilike match, so it is case-insensitive and accepts % wildcards.
     * A lemma with freq 120 becomes an Entry with totalHits 120 and sampleSize 120, pos and
     * posDisp both set to its pos, and a one-item lemmas list.
     */
    void insertEntriesByPos(String pos, Integer minFrequency){
        List lemmas = selectLemmas(minFrequency, pos)
        log.info("Inserting entries for ${lemmas.size()} lemmas.")
        List<Entry> entries = []
        lemmas.eachWithIndex { fl, flind ->
            Entry e = new Entry()
            e.totalHits = fl.freq
            e.pos = fl.pos
            e.posDisp = fl.pos
            e.sampleSize = fl.freq
            e.lemmas = [fl.lemma]
            e.lemma = fl.lemma
            entries << e
        }

        insertEntries(entries)
    }

    /**
     * Writes all rows in one transaction, with the batch flushed every 1000 rows, so an exception
     * rolls back the whole list rather than leaving part of it inserted.
     */
    void insertEntries(List<Entry>entries){
        // This connection is used only to build the java.sql.Array values for the text[] columns,
        // and it is closed in finally along with db.
        Connection con = getACDDB().getDataSource().connection
        Sql db = null
        try {
            db = getACDDB()
            db.withTransaction {
                db.withBatch(1000, "insert into ${this.acdSchemaName}.entry(lemmas,pos,pos_disp, total_hits, sample_size, lemma) " +
                        "values (:lemmas,:pos,:pos_disp,:total_hits,:sample_size, :lemma)") { ps ->
                    entries.eachWithIndex { en, i ->
                        if(i%1000==0){
                            // Progress is logged at i = 0, 1000, 2000 and so on, with 1-based
                            // positions, for example "1001 of 2500".
                            log.info("Inserting entries ${i+1} of ${entries.size()}")
                        }
                        Array lemmas = con.createArrayOf("text", en.lemmas as String[])
                        // pos and pos_disp are stored as one-element text arrays, so "noun" is
                        // written as {noun}.
                        Array pos = con.createArrayOf("text", [en.pos] as String[])
                        Array posDisp = con.createArrayOf("text", [en.posDisp] as String[])
                        ps.addBatch(lemmas: lemmas, pos: pos, pos_disp: posDisp,
                                total_hits: en.totalHits, sample_size:en.sampleSize, lemma:en.lemma)
                    }
                }
            }
        }catch (Exception e){
            log.error(e.getMessage())
            e.printStackTrace()
            throw e
        } finally {
            db?.close()
            con?.close()
        }
    }

    /**
     * The lemma pattern, limit and offset are bound, while the sort column and direction are
     * spliced into the SQL text. A sortField that is not a declared Entry field throws
     * NoSuchFieldException, which is caught here, so the result is an empty list.
     */
    List<Entry> findEntryByLemma(String lemmaILike, String sortField, String sortOrder, Integer limit, Integer offset){
        Sql db = null
        List<Entry>entries = []
        try {
            db = getACDDB()
            // sort column name comes from the DBColumnAnnot of the named Entry field
            String orderColumn = Entry.getDeclaredField( sortField ).getAnnotation(DBColumnAnnot).Name()
            // Any value other than "asc" sorts descending, so only these two keywords ever reach
            // the SQL.
            String orderBy = sortOrder == "asc" ? "asc" : "desc"
            db.eachRow("SELECT id, lemmas, lemma, pos, pos_disp, t_count, total_hits, sample_size, inserted, extracted " +
                    " from ${this.acdSchemaName}.entry where lemma ilike ? order by ${orderColumn} ${orderBy} limit ? offset ?", [lemmaILike, limit, offset]){ r ->
                Entry entry = new Entry()
                entry.id = r.id
                entry.lemma = r.lemma
                // The column arrives as a JDBC Array; getArray gives a Java array, which is then
                // converted to a List.
                entry.lemmas = r.lemmas.getArray() as List
                // The entry's pos is filled from the pos_disp column.
                entry.pos = r.pos_disp
                entry.treeletCount = r.t_count
                entry.totalHits = r.total_hits
                entry.extracted = r.extracted
                entries << entry
            }
        }catch (Exception e){
            log.error(e.getMessage())
            e.printStackTrace()
        } finally {
            db?.close()
        }
        return entries
    }

    /**
     * Matches only entries whose pos array equals the given list exactly, element order included,
     * so ["noun"] matches {noun} but not {noun,verb}. Results are paged by ascending id.
     */
    List<Entry> selectEntriesByPos(List<String> pos, Integer offset, Integer limit){
        Sql db = null
        Connection con = null
        List<Entry>entries = []
        try {
            db = getACDDB()
            con = getACDDB().getDataSource().connection
            Array posA = con.createArrayOf("text", pos as String[])
            db.eachRow("SELECT id, lemmas, lemma, pos, pos_disp, t_count, total_hits, sample_size, inserted, extracted " +
                    " from ${this.acdSchemaName}.entry where pos = ? order by id asc limit ? offset ? ", [posA, limit, offset]){ r ->
                Entry entry = new Entry()
                entry.id = r.id
                entry.lemma = r.lemma
                entry.lemmas = r.lemmas.getArray() as List
                entry.pos = r.pos_disp
                entry.treeletCount = r.t_count
                entry.totalHits = r.total_hits
                entry.extracted = r.extracted
                entries << entry
            }
        }catch (Exception e){
            log.error(e.getMessage())
            e.printStackTrace()
        } finally {
            db?.close()
            con?.close()
        }
        return entries
    }

    /**
     * The inner query counts entries per distinct pos array. For each pos, the outer correlated
     * subqueries look up the minimum and maximum total_hits.
     */
    List<EntrySummary> selectEntrySummaries(){
        Sql db = null
        List<EntrySummary> entriesSummaries = []
        try {
            db = getACDDB()
            db.eachRow("""
                SELECT
                epos,
                cnt,
                (select min(total_hits) from ${this.acdSchemaName}.entry where pos = epos) minh,
                (select max(total_hits) from ${this.acdSchemaName}.entry where pos = epos) maxh
                from
                (
                select
                pos epos,
                count(*) cnt
                from ${this.acdSchemaName}.entry
                group by pos
                order by cnt desc
                )s1
                """.toString(), []){ r ->
                EntrySummary es = new EntrySummary()
                // epos is a text array, so each summary's pos is a list rather than a single
                // string.
                es.pos = r.epos.getArray() as List
                es.cnt = r.cnt
                es.max = r.maxh
                es.min = r.minh
                entriesSummaries << es
            }
        }catch (Exception e){
            log.error(e.getMessage())
            e.printStackTrace()
        } finally {
            db?.close()
        }
        return entriesSummaries
    }

    /**
     * Unpaged, so the whole entry table is loaded into memory, with the highest id first.
     */
    List<Entry> selectAllEntries(){
        Sql db = null
        List<Entry>entries = []
        try {
            db = getACDDB()
            db.eachRow("SELECT id, lemmas, lemma, pos, pos_disp, t_count, total_hits, sample_size, inserted, extracted " +
                    " from ${this.acdSchemaName}.entry order by id desc"){ r ->
                Entry entry = new Entry()
                entry.id = r.id
                entry.lemma = r.lemma
                entry.lemmas = r.lemmas.getArray() as List
                entry.pos = r.pos_disp
                entry.treeletCount = r.t_count
                entry.totalHits = r.total_hits
                entry.extracted = r.extracted
                entries << entry
            }
        }catch (Exception e){
            log.error(e.getMessage())
            e.printStackTrace()
        } finally {
            db?.close()
        }
        return entries
    }

    /**
     * The query runs on the ACD handle but reads the lemmas_deps table of the corpus schema, so
     * that table must be reachable from the ACD connection. Rows come back highest count first.
     */
    List<LemmaDep> findLemmaDepsLike(String lemma, Integer limit, Integer offset){
        Sql db = null
        List<LemmaDep> lemmaDeps = []
        try {
            db = getACDDB()
            db.eachRow("""
                select
                lemma,dep,cnt
                from
                ${this.corpusSchemaName}.lemmas_deps
                where
                lemma ilike ?
                order by cnt desc
                limit ? offset ?
            """.toString(), [lemma, limit, offset] ){ r ->
                lemmaDeps << new LemmaDep(lemma: r.lemma, dep: r.dep, count: r.cnt)
            }
        }catch (Exception e){
            log.error(e.getMessage())
            e.printStackTrace()
        } finally {
            db?.close()
        }
        return lemmaDeps
    }

    long findEntryByLemmaTotalCount(String lemmaILike){
        Sql db = null
        long count = 0
        try {
            db = getACDDB()
            def result = db.firstRow("SELECT count(*) total from ${this.acdSchemaName}.entry where lemma ilike ?",[lemmaILike])
            // With no matching row, the total is 0 and count stays 0.
            if (result?.total){
                count = result.total
            }
        }catch (Exception e){
            log.error(e.getMessage())
            e.printStackTrace()
        } finally {
            db?.close()
        }
        return count
    }

    /**
     * Read from the corpus handle: pos is matched with ilike, rows need cnt of at least
     * minFrequency, and the words text array becomes a list.
     */
    List<Lemma> selectLemmas(Integer minFrequency, String pos){
        Sql db = null
        List<Lemma>lemmas = []
        try {
            db = getCorpusDB()
            db.eachRow("SELECT lemma, cnt freq, pos, words" +
                    " from ${corpusSchemaName}.lemmas where pos ilike ? and cnt >= ?", [pos, minFrequency]){ r ->
                Lemma l = new Lemma()
                l.lemma = r.lemma
                l.freq = r.freq
                l.pos = r.pos
                l.words = r.words.getArray() as List
                lemmas << l
            }
        }catch (Exception e){
            log.error(e.getMessage())
            e.printStackTrace()
            throw e
        } finally {
            db?.close()
        }
        return lemmas
    }

    /**
     * The string is cast with ::text[] and compared with the whole pos array, so it must be an
     * array literal such as {noun}. The method returns the value of execute.
     */
    def deletePos(String pos){
        Sql db = null
        def o
        try {
            db = getACDDB()
            o = db.execute("DELETE from ${this.acdSchemaName}.entry where pos=?::text[]", [pos])
        }catch (Exception e){
            log.error(e.getMessage())
            e.printStackTrace()
            throw e
        } finally {
            db?.close()
        }
        o
    }
}
