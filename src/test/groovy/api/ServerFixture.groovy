/*
 * start is synchronized and guarded by ready, so every test class calls it from its BeforeClass
 * and only the first call launches the server, opens the message socket and builds the data,
 * waiting for its jobs before setting ready. The request helpers put the credential U into each
 * call unless replaced, and waitFor polls a condition until a deadline. corpusFile generates texts
 * from NOUNS, VERBS and ADJS so that tests can work out the expected counts.
 */
package api

import groovy.json.JsonOutput
import groovy.json.JsonSlurper

import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage

/**
 * Starts the server once per test run through Main, as the README's command does, on the database
 * given by the db.url, db.user and db.password settings, and loads one corpus and ACD through the
 * REST endpoints: plec_corpus and plec_acd, the schemas that TabToGraphml reads.
 */
class ServerFixture {
    /**
     * Each setting comes from a system property, then the environment variable, then a local
     * default.
     */
    static final String DB_URL = System.getProperty('db.url', System.getenv('DB_URL') ?: 'jdbc:postgresql://localhost:5432/treelets')
    static final String DB_USER = System.getProperty('db.user', System.getenv('DB_USER') ?: 'treelets')
    static final String DB_PASSWORD = System.getProperty('db.password', System.getenv('DB_PASSWORD') ?: 'treelets')
    static final int PORT = 4299
    /**
     * Sent as the u parameter by get, post and upload; the users file must hold a demo user with
     * this hash.
     */
    static final String U = JsonOutput.toJson([login: 'demo', hash: '5f4dcc3b5aa765d61d8327deb882cf99'])
    static final String CORPUS = 'plec_corpus'
    static final String ACD = 'plec_acd'
    /**
     * 40 nouns; three sentences each make the fixture's 120 sentences.
     */
    static final List<String> NOUNS = ('dog cat child student farmer baker doctor nurse pilot judge king queen poet ' +
            'singer dancer lawyer driver teacher writer painter miner sailor hiker guard clerk chef monk tailor ' +
            'cook smith actor mayor boxer coach diver hunter jester knight nanny owner').split(' ')
    static final List<String> VERBS = ['see', 'like', 'chase', 'meet']
    static final List<String> ADJS = ['big', 'small', 'old', 'young']
    static final List<String> MESSAGES = [].asSynchronized()
    static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
    private static boolean ready

    static synchronized void start() {
        if (ready) {
            return
        }
        // Main runs in this JVM, so SymmetricKey there reads this property when config passwords
        // are encrypted and decrypted.
        System.setProperty('SYMMETRIC_KEY', 'test-key')
        // Main.main blocks on a join and never returns; a daemon thread lets the test JVM end
        // anyway.
        Thread.startDaemon { Main.main('-u', DB_USER, '-p', DB_PASSWORD, '-url', DB_URL, '-ap', PORT as String) }
        // A refused connection while the server starts counts as not ready yet.
        waitFor(60) { try { get('/admin/job/count').statusCode() == 200 } catch (IOException ignored) { false } }
        CLIENT.newWebSocketBuilder().buildAsync(URI.create("ws://localhost:$PORT/socket"), new WebSocket.Listener() {
            CompletionStage onText(WebSocket socket, CharSequence data, boolean last) {
                MESSAGES << data.toString()
                // The JDK WebSocket delivers only as many messages as requested, so each message
                // asks for the next.
                socket.request(1)
                null
            }
        }).join()
        // Drops leftovers of an earlier run; the answers are not checked.
        post('/admin/acd/drop/schema', [acdName: ACD])
        post('/admin/corpus/drop/schema', [corpusName: CORPUS])
        loadCorpus(CORPUS, corpusFile(NOUNS.size() * 3))
        post('/corpus/create/acd', [corpusName: CORPUS, acdName: ACD, isDefault: 'true'])
        post('/corpus/acd/insert/entries', [acd: JsonOutput.toJson([name: ACD, corpus: CORPUS])])
        // Taken before the extraction starts, so only later jobs are searched for its end message.
        long lastId = lastJobId()
        post('/extraction/execute/insert', [corpus: CORPUS, acd: ACD, threadCount: '1'])
        waitFor(300) { jobsAfter(lastId).any { it.desc?.contains('Finished insert subsumption.') } }
        ready = true
    }

    /** Creates the corpus schema with its own config row, uploads the file and waits for its load job. */
    static Map loadCorpus(String corpus, File file) {
        createCorpus(corpus)
        String fileMetaData = upload(corpus, file)
        // Taken after the upload and before processing, so the newest job after it is the load job
        // unless another starts in between.
        long lastId = lastJobId()
        post('/corpus/process/files', [corpus: corpus, files: "[$fileMetaData]"])
        waitFor(300) { jobsAfter(lastId).any { it.done } }
        jobsAfter(lastId)[0]
    }

    /** Creates the corpus schema with its own config row and the metadata fields of the generated texts. */
    static void createCorpus(String corpus) {
        // The plain password is sent; the server stores it encrypted.
        post('/admin/corpus/create', [config: JsonOutput.toJson([schemaName: corpus, type: 'CORPUS', jdbcUrl: DB_URL,
                user: DB_USER, password: DB_PASSWORD, maxPoolSize: 3, isDefault: true])])
        post('/corpus/create/metadata', [corpus: corpus, metadata: JsonOutput.toJson([
                [name: 'source_id', type: 'varchar333', required: true], [name: 'title', type: 'text', required: true]])])
    }

    /** Sentences "The ADJ N1 VERB the ADJ N2 ." in which every noun is three times subject and three times object. */
    static File corpusFile(int sentences) {
        File file = File.createTempFile('corpus', '.jsonl')
        file.deleteOnExit()
        // collate(6) puts six consecutive sentence numbers in each text; t is the text index.
        file.withWriter('UTF-8') { writer ->
            (0..<sentences).collate(6).eachWithIndex { List ids, int t ->
                String conllu = ids.collect { int s ->
                    int n = (s / 3) as int % NOUNS.size()
                    // s / 3 keeps its integer part, so each n serves three sentences in a row: s =
                    // 100 gives n = 33, object coach, verb like, adjective small, subject NOUNS[0]
                    // = dog with adjective old, id t16-5.
                    sentence("t$t-${s % 6 + 1}", ADJS[(n + 1) % 4], NOUNS[(n + 7) % NOUNS.size()], VERBS[n % 4], ADJS[n % 4], NOUNS[n])
                }.join('\n')
                writer << JsonOutput.toJson([metadata: [[name: 'source_id', type: 'varchar333', value: "t$t"],
                        [name: 'title', type: 'text', value: "Story $t"]], conllu: conllu]) << '\n'
            }
        }
        file
    }

    private static String sentence(String id, String adj1, String subject, String verb, String adj2, String object) {
        // Both DETs and ADJs attach to their nouns (3 and 7), the nouns and the period to the verb
        // (4), and the verb is the root.
        List rows = [['The', 'the', 'DET', 3, 'det'], [adj1, adj1, 'ADJ', 3, 'amod'], [subject, subject, 'NOUN', 4, 'nsubj'],
                [verb + 's', verb, 'VERB', 0, 'root'], ['the', 'the', 'DET', 7, 'det'], [adj2, adj2, 'ADJ', 7, 'amod'],
                [object, object, 'NOUN', 4, 'obj'], ['.', '.', 'PUNCT', 4, 'punct']]
        "# sent_id = $id\n# text = The $adj1 $subject ${verb}s the $adj2 $object.\n" + rows.withIndex().collect { List r, int i ->
            [i + 1, r[0], r[1], r[2], r[2], '_', r[3], r[4], '_', '_'].join('\t')
        }.join('\n') + '\n'
    }

    /** The jobs with a larger id than the given one, newest first. */
    static List<Map> jobsAfter(long id) {
        (json(get('/admin/job/list', [sortOrder: 'desc'])) as List).findAll { it.id > id }
    }

    /**
     * 0 when there are no jobs; the newest job has the largest id.
     */
    static long lastJobId() {
        (jobsAfter(0)[0]?.id ?: 0) as long
    }

    static def json(HttpResponse<String> response) {
        new JsonSlurper().parseText(response.body())
    }

    /**
     * Checks first and sleeps 250 ms between tries; an AssertionError after the deadline fails the
     * test.
     */
    static void waitFor(int seconds, Closure<Boolean> condition) {
        long end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError('Timed out waiting.')
            }
            Thread.sleep(250)
        }
    }

    static HttpResponse<String> get(String path, Map params = [:]) {
        // U goes first in the map sum, so a u in params replaces it.
        send(HttpRequest.newBuilder(URI.create("http://localhost:$PORT$path?${form([u: U] + params)}")).GET())
    }

    static HttpResponse<String> post(String path, Map params) {
        send(HttpRequest.newBuilder(URI.create("http://localhost:$PORT$path"))
                .header('Content-Type', 'application/x-www-form-urlencoded')
                .POST(HttpRequest.BodyPublishers.ofString(form([u: U] + params))))
    }

    static String upload(String corpus, File file) {
        String boundary = 'testboundary'
        // Text parts u, corpus and fileOrder, then the file part whose bytes are sent unchanged;
        // the answer body is the file metadata that loadCorpus puts into the files array.
        String part = [u: U, corpus: corpus, fileOrder: '1'].collect { k, v ->
            "--$boundary\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n"
        }.join('') + "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\nContent-Type: application/octet-stream\r\n\r\n"
        HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create("http://localhost:$PORT/corpus/upload"))
                .header('Content-Type', "multipart/form-data; boundary=$boundary")
                .POST(HttpRequest.BodyPublishers.ofByteArrays([part.bytes, file.bytes, "\r\n--$boundary--\r\n".bytes])))
        assert response.statusCode() == 200
        response.body()
    }

    private static String form(Map params) {
        // Null values are left out, which lets a test send no u at all.
        params.findAll { it.value != null }.collect { k, v -> "$k=${URLEncoder.encode(v as String, 'UTF-8')}" }.join('&')
    }

    private static HttpResponse<String> send(HttpRequest.Builder builder) {
        CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString())
    }
}
