/*
 * Checks what loading the fixture's corpus produced and the corpus endpoints that read it, plus
 * loads of altered files, metadata field creation and corpora whose database is missing. Scratch
 * corpora are dropped at the end of the tests that make them.
 */
package api

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import groovy.sql.Sql

import java.lang.management.ManagementFactory

import org.junit.BeforeClass
import org.junit.Test

import static api.ServerFixture.*

class CorpusResourceTest {

    @BeforeClass
    static void start() {
        ServerFixture.start()
    }

    @Test
    void aLoadedCorpusIsListedWithItsCounts() {
        Map corpus = (json(get('/corpus/list')) as List).find { it.corpus == CORPUS }
        // The fixture writes 40 nouns × 3 = 120 sentences, six per text, each of eight tokens: 20
        // texts, 120 sentences, 960 words.
        assert corpus.texts == 20 && corpus.sentences == 120 && corpus.words == 960
        assert json(get('/corpus/text/metadata/fields', [corpus: CORPUS])).collect { it.name } == ['source_id', 'title']
        // Six sentences per text put the sequence numbers between 1 and 6.
        Sql.withInstance(DB_URL, DB_USER, DB_PASSWORD) { Sql db ->
            assert db.firstRow("SELECT min(seq) lo, max(seq) hi FROM ${CORPUS}.sentence".toString()).values() as List == [1, 6]
        }
    }

    @Test
    void loadingAndExtractingLeaveNoTemporaryFiles() {
        // The server runs in this JVM, so its start time bounds the files that this run's loads
        // could have made.
        long started = ManagementFactory.runtimeMXBean.startTime
        assert !new File(System.getProperty('java.io.tmpdir')).listFiles().any {
            it.name ==~ /(text|sent|word)_conllu_insert.*|treelets_occs_insert.*/ && it.lastModified() >= started
        }
    }

    @Test
    void tokenLinesWithoutTheLastColumnsLoad() {
        File file = corpusFile(6)
        file.text = file.readLines().collect { String line ->
            Map text = new JsonSlurper().parseText(line) as Map
            // Token lines keep columns 0 to 7, losing DEPS and MISC; comment lines have no tab and
            // stay whole.
            text.conllu = text.conllu.readLines().collect { it.contains('\t') ? it.split('\t')[0..7].join('\t') : it }.join('\n')
            JsonOutput.toJson(text)
        }.join('\n') + '\n'
        assert loadCorpus('scratch_corpus', file).status == 'Done'
        // Six sentences of eight tokens give 48 words.
        assert (json(get('/corpus/list')) as List).find { it.corpus == 'scratch_corpus' }.words == 48
        post('/admin/corpus/drop/schema', [corpusName: 'scratch_corpus'])
    }

    @Test
    void anUploadReportsTheLineOfAFieldWithoutValue() {
        File file = File.createTempFile('novalue', '.jsonl')
        file.deleteOnExit()
        // One text whose source_id field has no value and whose CoNLL-U is empty.
        file.text = JsonOutput.toJson([metadata: [[name: 'source_id', type: 'varchar333']], conllu: '']) + '\n'
        Map report = new JsonSlurper().parseText(upload(CORPUS, file)).report
        assert report.errors.values()*.values().flatten()*.line == [1]
    }

    @Test
    void metadataFieldsOfEachTypeAreIndexedAndAFieldWithoutColumnIsAnError() {
        createCorpus('scratch_corpus')
        List typed = [[name: 'score', type: 'floating'], [name: 'published', type: 'date'], [name: 'open', type: 'bool']]
        // One field each of a float, a date and a boolean type, each of which must get an index
        // named idx_text_<name>_ind.
        assert post('/corpus/create/metadata', [corpus: 'scratch_corpus', metadata: JsonOutput.toJson(typed)]).statusCode() == 200
        Sql.withInstance(DB_URL, DB_USER, DB_PASSWORD) { Sql db ->
            assert db.rows("SELECT indexname FROM pg_indexes WHERE schemaname = 'scratch_corpus'")*.indexname
                    .containsAll(typed.collect { "idx_text_${it.name}_ind".toString() })
        }
        // the text table has an id column of its own, so a field named id gets no column
        String idField = '[{"name": "id", "type": "text"}]'
        assert post('/corpus/create/metadata', [corpus: 'scratch_corpus', metadata: idField]).statusCode() == 500
        assert !json(get('/corpus/text/metadata/fields', [corpus: 'scratch_corpus'])).any { it.name == 'id' }
        // Text that is not JSON is refused too.
        assert post('/corpus/create/metadata', [corpus: 'scratch_corpus', metadata: 'not json']).statusCode() == 500
        post('/admin/corpus/drop/schema', [corpusName: 'scratch_corpus'])
        // After the drop the corpus no longer exists, so adding fields fails.
        assert post('/corpus/create/metadata', [corpus: 'scratch_corpus', metadata: idField]).statusCode() == 500
        post('/admin/corpus/drop/schema', [corpusName: 'scratch_corpus'])
    }

    @Test
    void aCorpusAndAnAcdWhoseDatabaseIsMissingAnswerErrorsUntilTheirConfigsAreMended() {
        Map corpus = [schemaName: 'lost_corpus', type: 'CORPUS', jdbcUrl: DB_URL.replaceFirst(/[^\/]*$/, 'no_such_database'),
                user: DB_USER, password: DB_PASSWORD, maxPoolSize: 1, isDefault: false]
        // Same settings, with the map sum replacing the name and type.
        Map acd = corpus + [schemaName: 'lost_acd', type: 'ACD']
        // The configs are saved without a status check; reads, ACD creation, entry insertion and
        // drops through them must then answer 500.
        [corpus, acd].each { post('/admin/corpus/create', [config: JsonOutput.toJson(it)]) }
        ['/corpus/text/metadata/fields', '/corpus/postypes', '/corpus/deptypes', '/corpus/lemmas'].each {
            assert get(it, [corpus: 'lost_corpus', query: '%', limit: '5']).statusCode() == 500
        }
        assert post('/corpus/create/acd', [corpusName: CORPUS, acdName: 'lost_acd', isDefault: 'false']).statusCode() == 500
        assert post('/corpus/acd/insert/entries', [acd: JsonOutput.toJson([name: 'lost_acd', corpus: CORPUS])]).statusCode() == 500
        assert post('/admin/corpus/drop/schema', [corpusName: 'lost_corpus']).statusCode() == 500
        assert post('/admin/acd/drop/schema', [acdName: 'lost_acd']).statusCode() == 500
        // Posts both configs again, this time with the working URL.
        [corpus, acd].each { post('/admin/corpus/create', [config: JsonOutput.toJson(it + [jdbcUrl: DB_URL])]) }
        // the schemas were never made, so only the config rows go
        assert post('/admin/corpus/drop/schema', [corpusName: 'lost_corpus']).statusCode() == 200
        assert post('/admin/acd/drop/schema', [acdName: 'lost_acd']).statusCode() == 200
    }

    @Test
    void theLoadJobReportsOverTheWebSocket() {
        // The fixture's socket listener has gathered messages since start, which covers its own
        // corpus load.
        assert MESSAGES.any { it.contains('Finished loading file') }
    }

    @Test
    void partsOfSpeechLemmasAndDependenciesAreCountedFromTheWords() {
        // Per sentence two DET, two ADJ, two NOUN, one VERB and one PUNCT, times 120 sentences.
        assert json(get('/corpus/postypes', [corpus: CORPUS])).collectEntries { [it.pos, it.cnt] } ==
                [ADJ: 240, DET: 240, NOUN: 240, PUNCT: 120, VERB: 120]
        assert json(get('/corpus/lemmas', [corpus: CORPUS, query: 'd%'])).collect { it.lemma } ==
                NOUNS.findAll { it.startsWith('d') }.sort()
        // Each sentence has one nsubj, and no other relation starts with n.
        assert json(get('/corpus/deptypes', [corpus: CORPUS, query: 'n%'])) == [[dep: 'nsubj', cnt: 120]]
    }

    @Test
    void theAcdHoldsAnEntryForEachFrequentNounAndVerb() {
        Map acd = (json(get('/corpus/acd/list')) as List).find { it.name == ACD }
        // The count leaves adjectives out: 40 nouns plus 4 verbs give 44 entries.
        assert acd.corpus == CORPUS && acd.entries == NOUNS.size() + VERBS.size()
        assert acd.chains > 0 && acd.occs > 0
    }
}
