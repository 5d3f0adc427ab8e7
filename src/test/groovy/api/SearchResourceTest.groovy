/*
 * Searches entries and treelets of the fixture's corpus and ACD, with DBS naming both in each
 * query, and checks the graph download and the ACD summaries.
 */
package api

import org.junit.BeforeClass
import org.junit.Test

import static api.ServerFixture.*

class SearchResourceTest {
    static final Map DBS = [corpusDBConfName: CORPUS, acdDBConfName: ACD]

    @BeforeClass
    static void start() {
        ServerFixture.start()
    }

    private static Map coach() {
        (json(get('/search/entryLike', DBS + [lemmaILike: 'coach'])) as List)[0]
    }

    @Test
    void entriesAreFoundByALemmaPatternPagedAndCounted() {
        // The d nouns sorted are dancer, diver, doctor, dog, driver; offset 1 and limit 2 leave
        // diver and doctor.
        assert json(get('/search/entryLike', DBS + [lemmaILike: 'd%', sortField: 'lemma', sortOrder: 'asc', limit: '2', offset: '1']))*.lemma ==
                NOUNS.findAll { it.startsWith('d') }.sort()[1..2]
        assert json(get('/search/entryLike/count', DBS + [lemmaILike: 'd%'])) == NOUNS.count { it.startsWith('d') }
        // nouns and verbs have different treelet counts, and all of them are counted
        assert json(get('/search/entryLike/count', DBS + [lemmaILike: '%'])) == NOUNS.size() + VERBS.size()
        // An unknown sort field gives an empty list, not an error.
        assert json(get('/search/entryLike', DBS + [lemmaILike: 'd%', sortField: 'noSuchField'])) == []
    }

    @Test
    void treeletsAreFoundByWordsAndDependencyTypes() {
        List treelets = json(get('/search/treeletQuery', DBS + [q: 'coach', limit: '20'])) as List
        assert treelets.size() == 5 && json(get('/search/treeletQuery/count', DBS + [q: 'coach'])) == 5
        long coachId = coach().id
        assert treelets.every { it.entryId == coachId && 'coach' in it.lemmas }
        List objects = json(get('/search/treeletQuery', DBS + [q: 'coach', dtypes: 'obj'])) as List
        // Filtering by obj keeps the treelets where coach is a direct object.
        assert objects*.orderedLemmaStr.sort() == ['like coach', 'like small coach']
    }

    @Test
    void autocompleteOffersEntriesThatStartWithTheQuery() {
        assert json(get('/search/autocomplete', DBS + [q: 'coa'])).entries*.lemma == ['coach']
    }

    @Test
    void anEntrysExamplesAreGroupedByRule() {
        Map examples = (json(get('/search/entry/examples', [acd: ACD, entryId: coach().id as String])) as List).collectEntries { [it.rule, it.cnt] }
        assert examples == ['Adjectival Modifiers': 2, 'Adjectival Modifier Phrases as Direct Objects': 1, 'Nominal subjects': 1, 'Direct Objects': 1]
    }

    @Test
    void theSubsumptionGraphOfAnEntryDownloadsAsGraphml() {
        String graphml = get('/search/download/subsumption', [corpus: CORPUS, acd: ACD, entryId: coach().id as String]).body()
        assert (graphml =~ /<node /).size() == 5 && (graphml =~ /<edge /).size() == 2
        // The corpus schema named as ACD lacks the ACD tables, so the download fails.
        assert get('/search/download/subsumption', [corpus: CORPUS, acd: CORPUS, entryId: coach().id as String]).statusCode() == 500
    }

    @Test
    void theAcdSummariesCountTreeletsPerPatternAndEntry() {
        Map patterns = (json(get('/acd/treelets/summary/', [acd: ACD])) as List).collectEntries { [it.pattern, it.treelets] }
        // Each noun meets two different adjectives (ADJS[k % 4] as object, ADJS[(k + 2) % 4] as
        // subject) and one verb as subject, giving 2 × 40 and 40.
        assert patterns['Adjectival Modifiers'] == 2 * NOUNS.size() && patterns['Nominal subjects'] == NOUNS.size()
        // Three occurrences as subject plus three as object make 6.
        assert (json(get('/acd/entries/summary/', [acd: ACD])) as List).find { it.lemma == 'coach' } == [lemma: 'coach', pos: ['NOUN'], treelets: 5, occurrences: 6]
        // {amod} covers the plain adjective pairs; {amod,obj} the 40 object phrases, one per noun.
        assert json(get('/acd/deptypes', [acd: ACD, query: '%amod%'])) == [[dep: '{amod}', cnt: 80], [dep: '{amod,obj}', cnt: 40]]
    }
}
