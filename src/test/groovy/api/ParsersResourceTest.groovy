/*
 * Parses raw text through the parser endpoint with UDPipe models and checks that a file parsed by
 * TextDAO loads as a corpus.
 */
package api

import dao.TextDAO
import domain.Job
import groovy.json.JsonOutput

import org.junit.BeforeClass
import org.junit.Test

import static api.ServerFixture.*

class ParsersResourceTest {

    @BeforeClass
    static void start() {
        ServerFixture.start()
    }

    @Test
    void eachTextIsParsedIntoOneConlluBlockPerSentence() {
        // Two texts give two CoNLL-U strings, whose sentences are split on blank lines.
        def response = get('/parser/parseTexts', [texts: JsonOutput.toJson(['Dogs bark. Cats sleep here.', 'Birds sing.'])])
        List<String> conllus = json(response) as List
        assert response.statusCode() == 200 && conllus.size() == 2
        List<List<String>> blocks = conllus.collect { it.trim().split(/\n\n/) as List }
        assert blocks*.size() == [2, 1]
        assert blocks[0][1].readLines().findAll { !it.startsWith('#') }*.split('\t')*.getAt(1) == ['Cats', 'sleep', 'here', '.']
        // Every sentence must have exactly one token whose head column is 0.
        assert blocks.flatten().every { it.readLines().findAll { !it.startsWith('#') }.count { it.split('\t')[6] == '0' } == 1 }
    }

    @Test
    void anUnknownModelAnswersAnError() {
        def response = get('/parser/parseTexts', [model: 'no-such-model', texts: '["Dogs bark."]'])
        // UDParsers fails when no model file loads, and the endpoint answers a fixed message.
        assert response.statusCode() == 500 && response.body() == 'Error parsing texts.'
    }

    @Test
    void aParsedTextFileLoadsAsACorpus() {
        File raw = File.createTempFile('raw', '.jsonl')
        File parsed = File.createTempFile('parsed', '.jsonl')
        [raw, parsed]*.deleteOnExit()
        // Three texts of two four-token sentences each: 6 sentences, 24 words.
        raw.text = (1..3).collect { JsonOutput.toJson([metadata: [[name: 'source_id', type: 'varchar333', value: "r$it"],
                [name: 'title', type: 'text', value: "Raw $it"]], text: 'The dog sleeps. A cat runs.']) }.join('\n') + '\n'
        // The parse runs in the test JVM, loading the named model from the udpipe.models folder.
        new TextDAO(CORPUS).dParseTreeletsFile(raw, parsed, 'english-lines-ud-2.4-190531', new Job())
        // Clears a corpus an earlier run may have left.
        post('/admin/corpus/drop/schema', [corpusName: 'parsed_corpus'])
        assert loadCorpus('parsed_corpus', parsed).status == 'Done'
        Map corpus = (json(get('/corpus/list')) as List).find { it.corpus == 'parsed_corpus' }
        assert corpus.texts == 3 && corpus.sentences == 6 && corpus.words == 24
        post('/admin/corpus/drop/schema', [corpusName: 'parsed_corpus'])
    }
}
