/*
 * Exercises the admin endpoints on the server that ServerFixture starts once: the u credential
 * check, how config rows keep passwords, repeated table creation, dropping schemas with their
 * configs, and listing and interrupting jobs.
 */
package api

import dao.InfoDAO

import groovy.json.JsonOutput
import groovy.sql.Sql

import org.junit.BeforeClass
import org.junit.Test

import static api.ServerFixture.*

class AdminResourceTest {

    @BeforeClass
    static void start() {
        ServerFixture.start()
    }

    @Test
    void onlyAListedUserWithItsHashOrPasswordIsAccepted() {
        // get adds the fixture's hash credential unless params replace u, so a plain call is the
        // accepted case; the next line matches by password instead.
        assert get('/admin/dbList').statusCode() == 200
        assert get('/admin/dbList', [u: JsonOutput.toJson([login: 'demo', password: 'demo-password'])]).statusCode() == 200
        // A wrong hash, cut-off JSON that UserCheck cannot parse, an unknown login and an empty
        // string all get the same 403 answer.
        [JsonOutput.toJson([login: 'demo', hash: 'wrong']), '{"login": "demo", ', JsonOutput.toJson([login: 'nobody', hash: 'x']), ''].each {
            def response = get('/admin/dbList', [u: it])
            assert response.statusCode() == 403 && response.body() == 'User invalid.'
        }
        // The null replaces U in the map sum and form then drops it, so the request carries no u
        // at all.
        assert get('/admin/dbList', [u: null]).statusCode() == 403
    }

    @Test
    void aCorpusConfigKeepsItsPasswordEncryptedAndItsSchemaConnectsThroughIt() {
        Sql.withInstance(DB_URL, DB_USER, DB_PASSWORD) { Sql db ->
            List rows = db.rows('SELECT "password", "user" FROM info.config WHERE "schemaName" = ?', [CORPUS])
            // The plain password must not be what is stored, while the user name is kept as given.
            assert rows && rows.every { it.password != DB_PASSWORD && it.user == DB_USER }
        }
        Map config = json(post('/admin/config/get', [schemaName: CORPUS, configType: 'CORPUS']))
        assert config.schemaName == CORPUS && config.jdbcUrl == DB_URL
        // the corpus tables were created and filled through the config row's connection
        assert (json(get('/corpus/list')) as List).find { it.corpus == CORPUS }
        // A config without a type is refused.
        assert post('/admin/corpus/create', [config: '{"schemaName": "typeless"}']).statusCode() == 500
    }

    @Test
    void aSecondStartFindsTheInfoTablesInPlace() {
        assert new InfoDAO('info').createInfoTables() == 'OK'
    }

    @Test
    void dropSchemaRemovesTheSchemaAndItsConfig() {
        Map job = loadCorpus('drop_corpus', corpusFile(6))
        assert job.status == 'Done'
        post('/corpus/create/acd', [corpusName: 'drop_corpus', acdName: 'drop_acd', isDefault: 'false'])
        assert post('/admin/acd/drop/schema', [acdName: 'drop_acd']).statusCode() == 200
        assert post('/admin/corpus/drop/schema', [corpusName: 'drop_corpus']).statusCode() == 200
        Sql.withInstance(DB_URL, DB_USER, DB_PASSWORD) { Sql db ->
            assert !db.firstRow("SELECT 1 FROM info.config WHERE \"schemaName\" IN ('drop_corpus', 'drop_acd')")
            assert !db.firstRow("SELECT 1 FROM information_schema.schemata WHERE schema_name IN ('drop_corpus', 'drop_acd')")
        }
    }

    @Test
    void jobsAreListedCountedAndARunningLoadCanBeInterrupted() {
        // Clears what an earlier run may have left; the answer is not checked.
        post('/admin/corpus/drop/schema', [corpusName: 'big_corpus'])
        long lastId = lastJobId()
        createCorpus('big_corpus')
        // 30000 sentences keep the load running long enough to be caught and interrupted.
        post('/corpus/process/files', [corpus: 'big_corpus', files: "[${upload('big_corpus', corpusFile(30000))}]"])
        waitFor(60) { jobsAfter(lastId).any { !it.done } }
        Map job = jobsAfter(lastId)[0]
        // A job that is not valid JSON answers 500.
        assert post('/admin/job/interrupt', [job: '{"uuid": ']).statusCode() == 500
        assert post('/admin/job/interrupt', [job: JsonOutput.toJson(job)]).statusCode() == 200
        waitFor(300) { jobsAfter(lastId)[0].interrupt }
        assert get('/admin/job/count').body() as long >= jobsAfter(0).size()
        // Here an unknown sort field is an error, whereas the entry search answers an empty list.
        assert get('/admin/job/list', [sortField: 'noSuchField']).statusCode() == 500
        post('/admin/corpus/drop/schema', [corpusName: 'big_corpus'])
    }
}
