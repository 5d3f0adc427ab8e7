/*
 * Tests extraction rules, entry summaries and treelets. Reads go to the fixture's plec_acd; rule
 * edits and entry additions go to rule_acd, a second ACD on the same corpus made before the tests,
 * so plec_acd keeps the counts the other tests check.
 */
package api

import groovy.json.JsonOutput

import org.junit.BeforeClass
import org.junit.Test

import static api.ServerFixture.*

class ExtractionResourceTest {
    static final String RULE_ACD = 'rule_acd'

    @BeforeClass
    static void start() {
        ServerFixture.start()
        // Its answer is not checked, and no entries are inserted into rule_acd here.
        post('/corpus/create/acd', [corpusName: CORPUS, acdName: RULE_ACD, isDefault: 'false'])
    }

    private static List rules() {
        json(get('/extraction/select/rules', [corpus: CORPUS, acd: RULE_ACD])) as List
    }

    @Test
    void entriesAreSummedUpByPartOfSpeech() {
        List summaries = json(get('/extraction/entry/summaries', [corpus: CORPUS, acd: ACD])) as List
        // Each noun is subject three times and object three times, 6 occurrences; each verb is in
        // 30 of the 120 sentences.
        assert summaries.collect { [it.pos, it.cnt as int, it.min] } == [[['NOUN'], NOUNS.size(), 6], [['VERB'], VERBS.size(), 30]]
    }

    @Test
    void theExtractionInsertedTreeletsWithSubsumptions() {
        List treelets = json(get('/search/treeletQuery', [q: 'coach', limit: '20', corpusDBConfName: CORPUS, acdDBConfName: ACD])) as List
        Map longest = treelets.find { it.len == 2 }
        // coach is noun 33, the object in sentences 99 to 101, where n = 33 picks verb like and
        // adjective small: "likes the small coach" three times, so f is 3.
        assert longest.key == ['amod(coach->small)', 'obj(like->coach)'] && longest.f == 3
        Map concordance = json(get('/treelet/getConcordances', [treeletId: longest.id as String, corpusDBConfName: CORPUS, acdDBConfName: ACD]))
        // The two-word parts of that treelet are the ones it subsumes.
        assert concordance.treelet.subsumed*.subsumedKey.sort() == ['like coach', 'small coach']
    }

    @Test
    void aConcordancePageRootsTheTreeletAtItsOwnHeadAndMayBeEmpty() {
        Map dbs = [corpusDBConfName: CORPUS, acdDBConfName: ACD]
        Map young = (json(get('/search/treeletQuery', dbs + [q: 'coach', limit: '20'])) as List).find { it.orderedLemmaStr == 'young coach' }
        Map page = json(get('/treelet/getConcordances', dbs + [treeletId: young.id as String]))
        // young (2) modifies coach (3), the subject of the verb (4) outside the treelet
        assert page.treelet.conllu.collect { it.split('\t')[0, 1, 6] } == [['1', 'young', '2'], ['2', 'coach', '0']]
        // Offset 100 is past the treelet's occurrences, so the page is empty but still names the
        // treelet.
        Map empty = json(get('/treelet/getConcordances', dbs + [treeletId: young.id as String, offset: '100']))
        assert empty.tconcs == [] && empty.treelet.id == young.id
    }

    @Test
    void aRuleIsReadAndTestedOnTheLemmasGiven() {
        Map rule = json(post('/extraction/rule/get', [corpus: CORPUS, acd: RULE_ACD, ruleId: '1']))
        assert rule.name == 'amod' && rule.nodes*.pos.flatten().sort() == ['ADJ', 'NOUN']
        // young coach is the subject in sentences 78 to 80 (n = 26, subject index 26 + 7 = 33,
        // adjective (26 + 1) % 4 = 3); small coach is the object traced above; each occurs three
        // times.
        List found = json(post('/extraction/rule/test', [corpus: CORPUS, acd: RULE_ACD, ruleId: '1', lemmas: '["coach"]'])) as List
        assert found*.orderedLemmaStr.sort() == ['small coach', 'young coach'] && found.every { it.f == 3 }
    }

    @Test
    void aSavedRuleCanBeReadBackAndDeactivated() {
        Map rule = json(post('/extraction/rule/get', [corpus: CORPUS, acd: RULE_ACD, ruleId: '1']))
        // With no id the save stores a new rule, read back by the id in its answer.
        rule.id = null
        rule.name = 'amod_copy'
        // Makes the ADJ node optional and aggregated by pos, while the NOUN node keeps obligatory
        // true and aggregate lemma, as checked after the read-back.
        rule.nodes.find { it.pos == ['ADJ'] }.with { obligatory = false; aggregate = 'pos' }
        Map saved = json(post('/extraction/rule/save', [corpus: CORPUS, acd: RULE_ACD, extRule: JsonOutput.toJson(rule)]))
        Map copy = json(post('/extraction/rule/get', [corpus: CORPUS, acd: RULE_ACD, ruleId: saved.id as String]))
        assert copy.name == 'amod_copy' && copy.nodes.size() == 2 && copy.edges.size() == 1
        assert copy.edges[0].governor.pos == ['NOUN'] && copy.edges[0].dependent.pos == ['ADJ']
        assert copy.nodes.collectEntries { [it.pos[0], [it.obligatory, it.aggregate]] } == [ADJ: [false, 'pos'], NOUN: [true, 'lemma']]
        post('/extraction/rule/activate', [corpus: CORPUS, acd: RULE_ACD, extRule: JsonOutput.toJson([id: saved.id, active: false])])
        assert rules().find { it.id == saved.id }.active == false
    }

    @Test
    void entriesOfAPartOfSpeechAreAddedAboveAFrequencyAndDeleted() {
        // Each adjective fills 60 of the 240 ADJ tokens, well above the count 5, so all four come
        // in.
        post('/extraction/add/postype', [corpus: CORPUS, acd: RULE_ACD, pt: JsonOutput.toJson([pos: 'ADJ', cnt: 5])])
        Closure<Map> summaries = { -> (json(get('/extraction/entry/summaries', [corpus: CORPUS, acd: RULE_ACD])) as List).collectEntries { [it.pos, it.cnt as int] } }
        assert summaries()[['ADJ']] == ADJS.size()
        post('/extraction/delete/postype', [corpus: CORPUS, acd: RULE_ACD, posName: '{ADJ}'])
        assert !summaries()[['ADJ']]
    }

    @Test
    void ruleAndEntryRequestsThatFailAnswerAnError() {
        Map params = [corpus: CORPUS, acd: RULE_ACD]
        assert post('/extraction/rule/save', params + [extRule: '{"name": ']).statusCode() == 500
        assert post('/extraction/rule/activate', params + [extRule: 'not a rule']).statusCode() == 500
        assert post('/extraction/rule/test', params + [ruleId: '999', lemmas: '["coach"]']).statusCode() == 500
        // Zero threads is refused.
        assert post('/extraction/execute/insert', params + [threadCount: '0']).statusCode() == 500
        // the corpus schema has none of an ACD's tables
        Map missing = [corpus: CORPUS, acd: CORPUS]
        assert post('/extraction/rule/get', missing + [ruleId: '1']).statusCode() == 500
        assert post('/extraction/add/postype', missing + [pt: '{"pos": "ADJ", "cnt": 5}']).statusCode() == 500
        assert post('/extraction/delete/postype', missing + [posName: '{ADJ}']).statusCode() == 500
    }
}
