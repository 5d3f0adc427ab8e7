package api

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
        assert corpus.texts == 20 && corpus.sentences == 120 && corpus.words == 960
        assert json(get('/corpus/text/metadata/fields', [corpus: CORPUS])).collect { it.name } == ['source_id', 'title']
    }

    @Test
    void theLoadJobReportsOverTheWebSocket() {
        assert MESSAGES.any { it.contains('Finished loading file') }
    }

    @Test
    void partsOfSpeechLemmasAndDependenciesAreCountedFromTheWords() {
        assert json(get('/corpus/postypes', [corpus: CORPUS])).collectEntries { [it.pos, it.cnt] } ==
                [ADJ: 240, DET: 240, NOUN: 240, PUNCT: 120, VERB: 120]
        assert json(get('/corpus/lemmas', [corpus: CORPUS, query: 'd%'])).collect { it.lemma } ==
                NOUNS.findAll { it.startsWith('d') }.sort()
        assert json(get('/corpus/deptypes', [corpus: CORPUS, query: 'n%'])) == [[dep: 'nsubj', cnt: 120]]
    }

    @Test
    void theAcdHoldsAnEntryForEachFrequentNounAndVerb() {
        Map acd = (json(get('/corpus/acd/list')) as List).find { it.name == ACD }
        assert acd.corpus == CORPUS && acd.entries == NOUNS.size() + VERBS.size()
        assert acd.chains > 0 && acd.occs > 0
    }
}
