/*
 * Loads parsed text corpora into a PostgreSQL corpus schema and keeps the derived data there up to
 * date. dParseTreeletsFile turns a JSON-lines file of raw texts into one that carries CoNLL-U
 * parses, and insertTextFromJsonL bulk-loads such a file in three COPY passes: texts, then
 * sentences, then words, each staged in a temporary CSV file. Each pass needs the one before it,
 * because sentences get their text ids by joining on the text source id, and words take their
 * sentence and text ids from maps built after those rows exist. updateMatViews refreshes the
 * views, including corpus_stats, which getCorpusTableCount reads back. The database methods log
 * exceptions and swallow them rather than rethrowing.
 */
package dao

import com.opencsv.CSVWriter
import domain.Corpus
import domain.DbType
import domain.Job
import domain.TextMetadataField
import domain.TextMetadataType
import domain.WordConllu
import groovy.json.JsonBuilder
import groovy.json.JsonSlurper
import groovy.sql.Sql
import groovy.util.logging.Slf4j
import java.sql.Array
import java.sql.Connection
import util.UDParsers

@Slf4j
class TextDAO extends BaseDAO {

    /**
     * Works on the corpus database only, so BaseDAO is given the CORPUS database type.
     */
    TextDAO(String corpusDBConfName) {
        super(corpusDBConfName, DbType.CORPUS)
    }

    /**
     * Passes a second configuration name to BaseDAO alongside the corpus one.
     */
    TextDAO(String corpusDBConfName, String acdDBConfName) {
        super(corpusDBConfName, acdDBConfName)
    }

    /**
     * Copies the single row of the corpus_stats materialized view into the corpus object's word,
     * sentence and text counts. These counts are only as current as the last updateMatViews
     * refresh, and if the query fails crp is left unchanged.
     */
    void getCorpusTableCount(Corpus crp) {
        Sql db = null
        try {
            db = getCorpusDB()
            String sql = "SELECT words,sentences,texts from ${corpusSchemaName}.corpus_stats"
            def result = db.firstRow(sql)
            crp.words = result.words
            crp.sentences = result.sentences
            crp.texts = result.texts
        } catch (Exception e) {
            log.error(e.getMessage())
            e.printStackTrace()
        } finally {
            db?.close()
        }
    }


    /**
     * Replaces the CoNLL-U placeholder lemma '_' with the word form itself on every matching
     * word_conllu row.
     */
    void setLemmasToWords() {
        Sql db = null
        try {
            db = getCorpusDB()
            db.executeUpdate("UPDATE ${corpusSchemaName}.word_conllu SET lemma = word where lemma='_';".toString())
        } catch (Exception e) {
            log.error(e.getMessage())
            e.printStackTrace()
        } finally {
            db?.close()
        }
    }


    /**
     * Calling nextval uses up the value it returns, so insertTextFromJsonL treats the result as a
     * base and adds one before each row: if this returns 500, the first explicit id is 501. If the
     * query fails, the method returns 0.
     */
    Long selectNextSeq(String tableName) {
        Sql db = null
        Long maxId = 0
        try {
            db = getCorpusDB()
            def result = db.firstRow("select nextval('${corpusSchemaName}.${tableName}_id_seq'::regclass)".toString())
            maxId = result.nextval
        } catch (Exception e) {
            log.error(e.getMessage())
            e.printStackTrace()
        } finally {
            db?.close()
        }
        maxId
    }


    /**
     * The input is read twice, first only to count records for progress logging. Each record's
     * text is parsed by UDParsers with the model name and the record's first source_id metadata
     * value. The returned lines are joined with newlines into a conllu field that replaces text,
     * and every other field is kept. Output is one JSON object per line, the shape
     * insertTextFromJsonL reads. The writer is closed in finally, so after an exception the
     * records already written stay in the file.
     */
    void dParseTreeletsFile(File jsonlIn, File jsonlOut, String modelName, Job job) {
        def totalLines = 0
        def totalWordSegs = 0
        jsonlIn.eachLine { l -> totalLines++ }
        JsonSlurper jsonSlurper = new JsonSlurper()
        FileWriter writer = new FileWriter(jsonlOut)
        try {
            jsonlIn.eachWithIndex { l, li ->
                if (li % 1000 == 0) {
                    log.info("Parsing text: ${li} of ${totalLines}. ")
                }
                // once the job is cancelled, the remaining texts are skipped unparsed
                if (job.cancelled) {
                    return
                }
                Map textJsonl = jsonSlurper.parseText(l)
                def conllu = UDParsers.parseTextConllu(textJsonl.text, textJsonl.metadata.findAll { it.name == "source_id" }[0].value, modelName)
                totalWordSegs += conllu.size()
                textJsonl['conllu'] = conllu.join('\n')
                textJsonl.remove('text')
                def jsonResp = new JsonBuilder(textJsonl).toString()
                writer.append(jsonResp)
                writer.append('\n')
            }
            if (job.cancelled) {
                log.info("Job cancelled!")
            }
        } catch (Exception e) {
            log.info(e.getMessage())
            e.printStackTrace()
        } finally {
            writer.close()
        }
        log.info("Parsed ${totalWordSegs} word segments.")
    }

    /**
     * Writes one sentence's buffered words as CSV rows whose column order follows the word_conllu
     * COPY in insertTextFromJsonL, which has no id column. Features go inside braces as a
     * PostgreSQL array literal, and space_after is written as t or f. The head columns stay null
     * when the head's sequence is not in the map, as with the root head 0.
     */
    private appendToWordWriter(CSVWriter wordCsvWriter, List wordBuffer,Map wordSeq2Id) {
        // head columns are looked up by the head's sequence number within the sentence
        wordBuffer.each { WordConllu wordConllu ->
                 wordCsvWriter.writeNext([wordConllu.seq, wordConllu.word,
                                          wordConllu.lemma, wordConllu.pos, wordConllu.tag,
                                          wordConllu.headSeq, wordConllu.dep, wordConllu.sourceSentId, wordConllu.sentenceId,
                                          "{${wordConllu.featArray}}",wordSeq2Id.containsKey(wordConllu.headSeq) ? wordSeq2Id[wordConllu.headSeq].id : null,
                                         wordConllu.textId,wordConllu.spaceAfter?'t':'f',wordSeq2Id.containsKey(wordConllu.headSeq) ? wordSeq2Id[wordConllu.headSeq].lemma : null,
                        wordSeq2Id.containsKey(wordConllu.headSeq) ? wordSeq2Id[wordConllu.headSeq].word : null,
                        wordSeq2Id.containsKey(wordConllu.headSeq) ? wordSeq2Id[wordConllu.headSeq].pos : null,
                        wordSeq2Id.containsKey(wordConllu.headSeq) ? wordSeq2Id[wordConllu.headSeq].dep : null] as String[])
        }
    }


    /**
     * Returns true when a cancellation is seen before the text COPY, the word file or the word
     * COPY, and false otherwise, including after a caught exception. con is a raw JDBC connection
     * because CopyManager needs the PostgreSQL BaseConnection that is unwrapped from it; it is
     * closed in finally together with db, the temporary files' writers and the files themselves.
     */
    Boolean insertTextFromJsonL(File jsonl, List<TextMetadataField> textMetadata, Integer textBatchSize, Boolean updateViews = true, Job job, Boolean updateWordInds = true) {
        Connection con = getCorpusDB().getDataSource().connection
        Sql db = null
        File tempText = null, tempSent = null, tempWordConllu = null
        FileWriter fwt = null, fws = null, fww = null
        try {
            db = getCorpusDB()
            JobDAO jobDAO = new JobDAO()
            JsonSlurper jsonSlurper = new JsonSlurper()
            def totalLines = 0
            jsonl.eachLine { l, li -> totalLines++ }
            def sourceTextIds = []
            log.info("Loading texts.")
            job.status = "Loading texts"
            job.desc = ""
            tempText = File.createTempFile("text_conllu_insert", ".tmp")
            fwt = new FileWriter(tempText)
            CSVWriter textCsvWriter = new CSVWriter(fwt, CSVWriter.DEFAULT_SEPARATOR,
                    CSVWriter.DEFAULT_QUOTE_CHARACTER, CSVWriter.DEFAULT_ESCAPE_CHARACTER,
                    CSVWriter.DEFAULT_LINE_END)
            // The text COPY column list is the declared metadata field names plus jsfilename. The
            // header row repeats these names, and the COPY HEADER option skips it.
            def tColumns = textMetadata.collect {it.name}
            tColumns << "jsfilename"
            textCsvWriter.writeNext(tColumns as String[])

            jsonl.eachLine { l, li ->
                if (li % 1000 == 0) {
                    log.info("Preparing text insert file: ${li} of ${totalLines}. ")
                }
                // once the job is cancelled, the remaining lines are skipped and nothing is loaded
                if (job.cancelled) {
                    return
                }
                Map textJsonl = jsonSlurper.parseText(l)
                // add a json file name field to the text metadata
                textJsonl.metadata << [name: "jsfilename", type: "text", value: jsonl.getName()]
                // PostgreSQL text values cannot hold NUL characters, so NULs in text and
                // varchar333 metadata are turned into spaces before the CSV is written.
                textJsonl.metadata.findAll { it.type in [TextMetadataType.text.name(), TextMetadataType.varchar333.name()] }.each { it.value = it.value.toString().replaceAll('\u0000', ' ') }
                Map textMeta = [:]
                def textCsvLineArray = []
                // For each declared field, the CSV takes the first matching metadata value in
                // record order. textMeta keeps every match so that source_id can be read back
                // afterwards.
                textMetadata.each { mf ->
                    textCsvLineArray << textJsonl.metadata.findAll { it.name == mf.name }.value[0]
                    textMeta[mf.name] = textJsonl.metadata.findAll { it.name == mf.name }
                }
                textCsvLineArray << jsonl.getName()
                textCsvWriter.writeNext(textCsvLineArray as String[])
                // This needs a declared field named source_id. The collected ids later restrict
                // the sentence-to-text lookup to texts from this file.
                sourceTextIds << textMeta.source_id.value[0]
            }
            fwt.close()
            if (job.cancelled) {
                log.info("Job cancelled!")
                return true
            }


            // Text rows must be stored before sentences are loaded, because the sentence text_id
            // update joins on text.source_id.
            long textRowsInserted = copyIn(con, "COPY ${corpusSchemaName}.text(${tColumns.join(",")}) FROM STDIN (FORMAT csv, HEADER, DELIMITER \',\', QUOTE \'\"\')",
                    tempText)
            log.info("Inserted ${textRowsInserted} text rows.")

            job.status = "Loading sentences"
            log.info("Loading sentences")
            jobDAO.update(job)
            tempSent = File.createTempFile("sent_conllu_insert", ".tmp")
            fws = new FileWriter(tempSent)
            CSVWriter sentenceCsvWriter = new CSVWriter(fws, CSVWriter.DEFAULT_SEPARATOR,
                    CSVWriter.NO_QUOTE_CHARACTER, CSVWriter.DEFAULT_ESCAPE_CHARACTER,
                    CSVWriter.DEFAULT_LINE_END)
            sentenceCsvWriter.writeNext(['id', 'source_id', 'seq', 'source_text_id', 'text_id'] as String[])


            // Sentence ids are written explicitly, counting up from this base.
            Long nextSentId = selectNextSeq("sentence")
            Map sentIdsSids = [:]
            Map sentIdsTextIds = [:]

            // Writes one sentence row per comment line that mentions sent_id, taking the id after
            // '='; for example, "# sent_id = doc1-3" gives "doc1-3". The text_id is written as -1
            // and resolved after the COPY. Lines of 10 characters or fewer are skipped.
            jsonl.eachLine { l, li ->
                if (l.size() > 10) {
                    Map textJsonl = jsonSlurper.parseText(l)
                    String source_text_id = textJsonl.metadata.findAll { it.name == "source_id" }.value[0] as String
                    String sourceSentId = null
                    Integer sentSeq = 0
                    textJsonl.conllu.split('\n').eachWithIndex { String cline, clineInd ->
                        cline = cline.trim()
                        if (cline.startsWith('#') && cline.contains('sent_id')) {
                            sourceSentId = cline.substring(cline.indexOf('=') + 1).trim()
                            sentSeq++
                            nextSentId++
                            sentenceCsvWriter.writeNext([nextSentId, sourceSentId, sentSeq, source_text_id, -1] as String[])
                            // If the same source sent_id appears in two texts, it maps to the
                            // later id, and the words of both are given that id.
                            sentIdsSids[sourceSentId] = nextSentId
                        }
                    }
                }
            }
            fws.close()

            long sentenceRowsInserted = copyIn(con, "COPY ${corpusSchemaName}.sentence(id,source_id,seq, source_text_id, text_id) FROM STDIN (FORMAT csv, HEADER, DELIMITER \',\', QUOTE \'\"\')",
                    tempSent)
            log.info("Inserted ${sentenceRowsInserted} sentence rows.")
            // Moves the sequence past the explicit ids so that later default ids do not collide
            // with them; if the last id written was 742, it restarts at 743.
            db.execute("ALTER SEQUENCE ${corpusSchemaName}.sentence_id_seq RESTART WITH ${nextSentId + 1};".toString())
            // Replaces the -1 placeholders by matching each sentence's source_text_id to
            // text.source_id.
            db.execute("UPDATE ${corpusSchemaName}.sentence  SET text_id = text.id from ${corpusSchemaName}.text where text.source_id = sentence.source_text_id and sentence.text_id = -1".toString())


            tempWordConllu = File.createTempFile("word_conllu_insert", ".tmp")
            fww = new FileWriter(tempWordConllu)
            CSVWriter wordCsvWriter = new CSVWriter(fww, CSVWriter.DEFAULT_SEPARATOR,
                    CSVWriter.DEFAULT_QUOTE_CHARACTER, CSVWriter.DEFAULT_ESCAPE_CHARACTER,
                    CSVWriter.DEFAULT_LINE_END)
            wordCsvWriter.writeNext(['id', 'sequence', 'word', 'lemma', 'pos', 'tag', 'head', 'dep', 'sentence_source_id', 'sentence_id', 'feat','head_id', 'text_id','space_after', 'head_lemma', 'head_word', 'head_pos', 'head_dep'] as String[])


            log.info("Selecting sentence ids...")
            Map sentenceIdsTextIds = [:]
            // The source ids are bound as a single array parameter for ANY(?), which limits the
            // map to sentences of texts in this file.
            Array sourceTextIdsArray = con.createArrayOf('text', sourceTextIds as String[])

            db.eachRow("""
                select
                s.id sid, t.id tid
                from
                ${corpusSchemaName}.sentence s 
                join  ${corpusSchemaName}.text t on t."id" = s.text_id
                where 
                t.source_id = ANY(?)
            """.toString(), [sourceTextIdsArray]) { r ->
                sentenceIdsTextIds[r.getLong("sid")] = r.getLong("tid")
            }


            log.info("Preparing a word insert file...")
            // Returning here leaves the text and sentence rows already inserted in place, with no
            // words.
            if (job.cancelled) {
                log.info("Job cancelled!")
                return true
            }

            // Word ids are assigned in memory so that head_id can point at a head before anything
            // is inserted. The word COPY leaves id to the table default, so these head_id values
            // line up with the stored ids only while that default hands out consecutive values
            // from this same sequence in file order.
            def nextWordSeq = selectNextSeq("word_conllu")
            Long fileWordCount = 0

            jsonl.eachLine { l, li ->
                Map textJsonl = jsonSlurper.parseText(l)
                String sourceSentId = null
                Integer sentSeq = 1
                def wordBuffer = []
                def wordSeq2Id = [:]
                textJsonl.conllu.split('\n').eachWithIndex { String cline, Integer clineInd ->
                    cline = cline.trim()
                    // The buffer is flushed only at a sentence boundary, so every head, even one
                    // that comes after its dependent, is already in wordSeq2Id when the rows are
                    // written.
                    if (cline.startsWith('#') && cline.contains('sent_id')) {
                        sourceSentId = cline.substring(cline.indexOf('=') + 1).trim()
                        sentSeq++
                        if (wordBuffer.size() > 0) {
                            appendToWordWriter(wordCsvWriter, wordBuffer,wordSeq2Id)
                            wordBuffer.clear()
                        }
                    } else if (!cline.startsWith('#')) {
                        def cl = cline.split('\t')
                        // The ID must be all digits, so multiword ranges such as "3-4" and empty
                        // nodes such as "5.1" are skipped, and lines with fewer than 8 columns are
                        // ignored.
                        if (cl.size() >= 8 && cl[0].matches('[0-9]+')) {
                            nextWordSeq++
                            WordConllu wordConllu = new WordConllu()
                            wordConllu.id = nextWordSeq
                            wordConllu.seq = Integer.parseInt(cl[0])
                            wordConllu.word = cl[1]
                            wordConllu.lemma = cl[2]
                            wordConllu.pos = cl[3]
                            wordConllu.headSeq = Integer.parseInt(cl[6])
                            wordConllu.tag = cl[4]
                            wordConllu.dep = cl[7]
                            wordConllu.sentenceId = sentIdsSids[sourceSentId]
                            wordConllu.textId = sentenceIdsTextIds[wordConllu.sentenceId]
                            // Only a MISC value that is exactly SpaceAfter=No or False clears the
                            // flag: "SpaceAfter=No" gives false, while "SpaceAfter=No|Foo=1" or a
                            // line without a MISC column gives true.
                            wordConllu.spaceAfter = !(cl.size() > 9 && cl[9].matches("[sS]pace[aA]fter=([nN]o|[Ff]alse)"))
                            wordSeq2Id[wordConllu.seq]=wordConllu

                            // A value like "Case=Nom|Number=Sing" becomes a map, and '_' means
                            // there are no features. An entry without '=' throws inside the try,
                            // the error is logged, and features stay unset.
                            def splitFeatures = cl[5].split('\\|')
                            wordConllu.sourceSentId = sourceSentId
                            if (splitFeatures && splitFeatures[0] != '_') {
                                try {
                                    wordConllu.features = splitFeatures.collectEntries {
                                        [(it.split('=')[0]): it.split('=')[1]]
                                    }
                                } catch (Exception ex) {
                                    log.info("Unexpected feature format: ${cl[5]}")
                                }
                            }
                            // Quotes each raw feature for the array literal, so
                            // "Case=Nom|Number=Sing" becomes "'Case=Nom','Number=Sing'" and '_'
                            // becomes "'_'".
                            wordConllu.featArray = splitFeatures.collect { "'${it}'" }.join(',')
                            wordBuffer << wordConllu
                            fileWordCount++
                        }
                    }
                }
                // No sent_id line follows a record's last sentence, so its words are flushed here.
                if (wordBuffer.size() > 0) {
                    appendToWordWriter(wordCsvWriter, wordBuffer,wordSeq2Id)
                }
            }

            fww.close()
            log.info("Inserting ${fileWordCount} words.")

            // A cancellation seen here skips only the word COPY, so the texts and sentences stay
            // loaded.
            if (!job.cancelled) {
                long wordRowsInserted = copyIn(con, "COPY ${corpusSchemaName}.word_conllu(sequence,word, lemma,pos,tag,head,dep,sentence_source_id,sentence_id,feat, head_id, text_id,space_after, head_lemma, head_word, head_pos, head_dep) FROM STDIN (FORMAT csv, HEADER, DELIMITER \',\', QUOTE \'\"\')",
                        tempWordConllu)
                log.info("Inserted ${wordRowsInserted} word rows.")
                // Moves the sequence past the last in-memory word id, keeping later inserts in
                // step with the counter used for head_id.
                db.execute("ALTER SEQUENCE ${corpusSchemaName}.word_conllu_id_seq RESTART WITH ${nextWordSeq + 1};".toString())

                if (updateViews) {
                    log.info("Updating lemma counts.")
                    job.status = "Updating lemma counts."
                    jobDAO.update(job)
                    updateMatViews()
                }
            } else {
                log.info("Job cancelled!")
                return true
            }
        } catch (Exception e) {
            log.error(e.getMessage())
            e.printStackTrace()
        } finally {
            db?.close()
            con?.close()
            [fwt, fws, fww]*.close()
            [tempText, tempSent, tempWordConllu]*.delete()
        }
        return false
    }


    /**
     * Backfills rows whose head or text columns still hold -1. The head's fields are copied from
     * the word in the same sentence whose sequence equals head, and then the remaining -1 head_ids
     * are set to NULL.
     */
    void updateWordIndexes() {
        // fills the head and text_id columns of words that were inserted with -1 placeholders
        Sql db = null
        try {
            db = getCorpusDB()

            log.info("Updating word head indexes.")
            db.executeUpdate("""
             UPDATE
                ${corpusSchemaName}.word_conllu wc1
                SET 
                head_id = wc2.id ,
                head_word=wc2.word,
                head_lemma=wc2.lemma,
                head_dep=wc2.dep,
                head_pos=wc2.pos,
                text_id=s.text_id
                from 
                ${corpusSchemaName}.sentence s,
                ${corpusSchemaName}.word_conllu wc2 
                where   
                s.id=wc1.sentence_id
                and wc2.sentence_id=wc1.sentence_id and wc2."sequence"=wc1.head
                and wc1.head_id = -1 
            """.toString())

            // The head update above touches only words whose head was matched, so words with no
            // matching head, such as a root, get their text_id here.
            log.info("Updating text_id indexes.")
            db.executeUpdate("""
                UPDATE
                ${corpusSchemaName}.word_conllu wc1
                SET 
                text_id=s.text_id
                from 
                ${corpusSchemaName}.sentence s
                where   
                s.id=wc1.sentence_id
                and wc1.text_id = -1
            """.toString())

            // Runs last, after both updates, so that only head_ids left with no match, such as a
            // root head 0, are set to NULL.
            log.info("Nullifying empty head_ids.")
            db.executeUpdate("""
            UPDATE  ${corpusSchemaName}.word_conllu
            SET head_id = Null 
            WHERE head_id = -1;
            """.toString())
        } catch (Exception e) {
            log.error(e.getMessage())
            e.printStackTrace()
        } finally {
            db?.close()
        }
    }


    /**
     * Refreshes four views in a single multi-statement call. The corpus_stats view is the one
     * getCorpusTableCount reads, so counts there change only after this runs.
     */
    void updateMatViews() {
        log.info("Updating materialized views.")
        Sql db = getCorpusDB()
        try {
            String sqlUpdateLemmas = """
                REFRESH MATERIALIZED VIEW ${corpusSchemaName}.lemmas;
                REFRESH MATERIALIZED VIEW ${corpusSchemaName}.pos_types;
                REFRESH MATERIALIZED VIEW ${corpusSchemaName}.dep_types;
                REFRESH MATERIALIZED VIEW ${corpusSchemaName}.corpus_stats;
            """

            db.executeUpdate(sqlUpdateLemmas)
        } catch (Exception e) {
            log.error(e.getMessage())
            e.printStackTrace()
        } finally {
            db?.close()
        }
    }


}
