/*
 * Starts the shared server fixture once, runs TabToGraphml with its database credentials, and
 * checks the node labels and edge sources in the GraphML it writes.
 */
package util

import api.ServerFixture
import org.junit.BeforeClass
import org.junit.Test

import static api.ServerFixture.*

class TabToGraphmlTest {

    // Runs once before any test, so the database is reachable when main connects.
    @BeforeClass
    static void start() {
        ServerFixture.start()
    }

    @Test
    void theGraphOfEntry39LinksTreeletsOneWordApart() {
        File out = File.createTempFile('graph', '.graphml')
        out.deleteOnExit()
        // Main is given the output path only through this property, so it must be set before the
        // call.
        System.setProperty('graphml.out', out.path)
        TabToGraphml.main('-u', DB_USER, '-p', DB_PASSWORD, '-url', DB_URL)
        String graphml = out.text
        // entry 39 is the 39th noun in lemma order: coach, with five treelets
        assert (graphml =~ /<data key="disp">([^<]*)</).collect { it[1] }.sort() ==
                ['coach chase (3)', 'like coach (3)', 'like small coach (3)', 'small coach (3)', 'young coach (3)']
        assert (graphml =~ /<edge [^>]*source="([^"]*)"/).collect { it[1] } == ['[amod(coach-&gt;small), obj(like-&gt;coach)]'] * 2
    }
}
