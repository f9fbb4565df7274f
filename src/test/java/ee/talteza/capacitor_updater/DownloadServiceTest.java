/*
 * Robolectric tests that run DownloadService against two local MockWebServers: an HTTPS one whose
 * certificate chains to a root placed in the JVM trust store, and a plain HTTP one that serves as
 * a downgrade target. They check the written file, the https-only refusal, the redirect rules on
 * both the OkHttp and the HttpEngine path, and the engine's decoded body and final URL. They also
 * cover the fallbacks to OkHttp after a header timeout or a stall, whether the engine is then
 * suspended, identity requests and the saved option turned off. A Logger subclass collects every
 * message so tests can tell which path served a download.
 */
package ee.talteza.capacitor_updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import okio.GzipSink;
import okio.Okio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Bundle downloads through DownloadService against local servers (jobs 5 to 7). */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /**
     * Built in the static initializer so the trust-store properties below are set before any
     * client here builds its TLS context; the JVM reads them when it first creates its default
     * trust manager.
     */
    private static final HandshakeCertificates SERVER_CERTIFICATES;

    static {
        // A local root that the JDK's trust store, and so every client here, trusts.
        HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(0).build();
        HeldCertificate server = new HeldCertificate.Builder()
            .addSubjectAlternativeName("localhost")
            .addSubjectAlternativeName("127.0.0.1")
            .signedBy(root)
            .build();
        SERVER_CERTIFICATES = new HandshakeCertificates.Builder().heldCertificate(server, root.certificate()).build();
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            // Loading with null creates an empty store that holds only the root added next.
            store.load(null, null);
            store.setCertificateEntry("root", root.certificate());
            File file = File.createTempFile("trust", ".p12");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                store.store(out, "secret".toCharArray());
            }
            // The trust-store property takes a file path, which is why the store was written to a
            // temp file; the password must match the one it was stored with.
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "secret");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (Exception e) {
            // Failing class setup stops every test rather than letting them run against a server
            // no client trusts.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A CopyOnWriteArrayList, so a read of the log never fails while another thread adds a
     * message.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Logger logger = new Logger("DownloadServiceTest") {
        @Override
        public void debug(String message) {
            log.add(message);
        }

        @Override
        public void warn(String message) {
            log.add(message);
        }
    };
    private final MockWebServer server = new MockWebServer();
    private final MockWebServer plain = new MockWebServer();
    private File target;

    @Before
    public void setUp() throws IOException {
        // Http3's state and the service's flags are static, so each test starts from their
        // defaults rather than from the last test's settings.
        Http3.resetForTest();
        DownloadService.httpsOnly = false;
        DownloadService.setAllowHttpsToHttpRedirect(false);
        // The second argument is false so the server speaks TLS directly instead of acting as a
        // tunnelling proxy.
        server.useHttps(SERVER_CERTIFICATES.sslSocketFactory(), false);
        server.start();
        plain.start();
        target = File.createTempFile("bundle", ".zip");
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
        plain.shutdown();
        target.delete();
    }

    /**
     * Every service built here reruns Http3.init with the recording logger.
     */
    private DownloadService service(int timeoutMs) {
        return new DownloadService(RuntimeEnvironment.getApplication(), logger, timeoutMs);
    }

    private String downloaded() throws IOException {
        return new String(Files.readAllBytes(target.toPath()), "UTF-8");
    }

    private boolean logged(String part) {
        return log.stream().anyMatch(line -> line.contains(part));
    }

    @Test
    public void downloadsABundleToTheFile() throws Exception {
        server.enqueue(new MockResponse().setBody("bundle bytes"));
        // server.url gives an https URL because of useHttps, so this download can go to the
        // engine.
        Response response = service(10_000).download(server.url("/bundle.zip").toString(), target);
        assertEquals("bundle bytes", downloaded());
        assertEquals(200, response.code());
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void httpsOnlyRefusesAPlainHttpUrl() {
        DownloadService.httpsOnly = true;
        String url = plain.url("/bundle.zip").toString();
        IOException error = assertThrows(IOException.class, () -> service(10_000).download(url, target));
        assertEquals(CapgoUpdater.httpsOnlyMessage(url), error.getMessage());
        // The refusal comes before any request is made, so the plain server sees none.
        assertEquals(0, plain.getRequestCount());
    }

    @Test
    public void okHttpRefusesADowngradeRedirectUnlessAllowed() throws Exception {
        // Turning the engine off sends the download through OkHttp, so the redirect is judged by
        // DownloadService's network interceptor.
        Http3.setEnabled(false);
        DownloadService service = service(10_000);
        String downgrade = plain.url("/bundle.zip").toString();
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", downgrade));
        // The 302 points from HTTPS to plain HTTP; the interceptor closes that hop and throws
        // before OkHttp follows it, so the plain server gets no request.
        assertThrows(DownloadService.BlockedRedirectException.class,
            () -> service.download(server.url("/bundle.zip").toString(), target));
        assertEquals(0, plain.getRequestCount());

        // The setting is read at each redirect, so the same service now follows the downgrade.
        DownloadService.setAllowHttpsToHttpRedirect(true);
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", downgrade));
        plain.enqueue(new MockResponse().setBody("over http"));
        service.download(server.url("/bundle.zip").toString(), target);
        assertEquals("over http", downloaded());
    }

    @Test
    public void theEngineServesADecodedBodyFromTheFinalUrl() throws Exception {
        // The body is gzipped by hand and sent with Content-Encoding gzip, so the engine path has
        // a coded body to decode.
        Buffer gzipped = new Buffer();
        try (okio.BufferedSink sink = Okio.buffer(new GzipSink(gzipped))) {
            sink.writeUtf8("decoded bundle");
        }
        // The relative Location resolves against the first URL to the final path /v2/bundle.zip.
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/v2/bundle.zip"));
        server.enqueue(new MockResponse().setHeader("Content-Encoding", "gzip").setHeader("ETag", "x").setBody(gzipped));
        Response response = service(10_000).download(server.url("/bundle.zip").toString(), target);
        assertTrue(Http3.servedByEngine(response));
        assertEquals("decoded bundle", downloaded());
        // Once decoded, Content-Encoding and Content-Length no longer describe the body and are
        // dropped, while other headers such as ETag stay.
        assertNull(response.header("Content-Encoding"));
        assertNull(response.header("Content-Length"));
        assertEquals("x", response.header("ETag"));
        assertEquals("/v2/bundle.zip", response.request().url().encodedPath());
        // The log line names the engine, the status, and the host and path of the requested URL,
        // not the redirect target.
        assertTrue(log.toString(), logged("via HttpEngine (HTTP 200) localhost/bundle.zip"));
    }

    @Test
    public void theEngineRefusesRedirectsThatTheRulesForbid() {
        DownloadService service = service(10_000);
        String url = server.url("/bundle.zip").toString();
        String downgrade = plain.url("/bundle.zip").toString();
        // httpsOnly is set after the service is built and still applies, and the error names the
        // redirect target, not the first URL.
        DownloadService.httpsOnly = true;
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", downgrade));
        IOException error = assertThrows(IOException.class, () -> service.download(url, target));
        assertEquals(CapgoUpdater.httpsOnlyMessage(downgrade), error.getMessage());

        DownloadService.httpsOnly = false;
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", downgrade));
        // With httpsOnly off, the same redirect still fails because downgrades are not allowed,
        // and no hop reached the plain server.
        assertThrows(DownloadService.BlockedRedirectException.class, () -> service.download(url, target));
        assertEquals(0, plain.getRequestCount());
    }

    @Test
    public void aHeaderTimeoutMovesToOkHttpWithoutACooldown() throws Exception {
        // With a 500 ms timeout, the engine gives up on headers that arrive after 3 s; OkHttp then
        // fetches again and gets the second queued response.
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(3, TimeUnit.SECONDS));
        server.enqueue(new MockResponse().setBody("from okhttp"));
        Response response = service(500).download(server.url("/bundle.zip").toString(), target);
        assertFalse(Http3.servedByEngine(response));
        assertEquals("from okhttp", downloaded());
        assertTrue(logged("HttpEngine header timeout"));
        // A header timeout on its own leaves the engine usable for the next download.
        assertFalse(Http3.isSuspended(System.nanoTime()));
    }

    @Test
    public void aStallMovesToOkHttpAndSuspendsTheEngine() throws Exception {
        DownloadService service = service(10_000);
        server.enqueue(new MockResponse().setBody("warm"));
        // Three responses are queued: one for the first download on the engine, one that holds its
        // headers back 3 s, and one for OkHttp's retry.
        server.enqueue(new MockResponse().setBody("stalled").setHeadersDelay(3, TimeUnit.SECONDS));
        server.enqueue(new MockResponse().setBody("from okhttp"));
        assertTrue(Http3.servedByEngine(service.download(server.url("/first.zip").toString(), target)));
        // The connection was busy a moment ago, so its silence now counts as a stall.
        Response response = service.download(server.url("/bundle.zip").toString(), target);
        // The 3 s delay is well inside the 10 s timeout, so what moves this download to OkHttp is
        // the logged stall, not a timeout; the engine is then suspended, for sixty seconds per
        // Http3RulesTest.
        assertFalse(Http3.servedByEngine(response));
        assertEquals("from okhttp", downloaded());
        assertTrue(logged("HttpEngine stalled"));
        assertTrue(Http3.isSuspended(System.nanoTime()));
    }

    @Test
    public void identityRequestsStayOnOkHttpAndAskForIdentity() throws Exception {
        // The .br path, with no Accept-Encoding header set, counts as needing identity, so the
        // download stays on OkHttp and asks the server for an uncoded body.
        server.enqueue(new MockResponse().setBody("brotli bytes"));
        Response response = service(10_000).download(server.url("/bundle.br").toString(), target);
        assertFalse(Http3.servedByEngine(response));
        assertEquals("identity", server.takeRequest().getHeader("Accept-Encoding"));
    }

    @Test
    public void aSavedOptionOffKeepsDownloadsOnOkHttp() throws Exception {
        // A saved option of false, with nothing set explicitly, turns the engine off; an explicit
        // setting would outrank it, as Http3RulesTest shows.
        Http3.restoreSavedOption(false);
        server.enqueue(new MockResponse().setBody("bundle bytes"));
        Response response = service(10_000).download(server.url("/bundle.zip").toString(), target);
        assertFalse(Http3.servedByEngine(response));
        assertTrue(logged("via OkHttp"));
    }
}
