/*
 * Plain JUnit tests of the static rules in Http3 and HttpEngineTransport that the download tests
 * build on, with no server and no Robolectric runner. Times are passed in as nanosecond values, so
 * suspension windows are checked at chosen instants without waiting, and Http3's shared state is
 * reset before each test.
 */
package ee.talteza.capacitor_updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.http.NetworkException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.AbstractMap.SimpleEntry;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Protocol;
import okhttp3.Request;

import org.junit.Before;
import org.junit.Test;

/** The rules that the download jobs rest on. */
public class Http3RulesTest {

    /**
     * T is an arbitrary instant on the nanosecond clock; SECOND scales the offsets added to it.
     */
    private static final long T = 1_000_000_000L;
    private static final long SECOND = TimeUnit.SECONDS.toNanos(1);

    @Before
    public void reset() {
        Http3.resetForTest();
    }

    @Test
    public void aStallSuspendsAndConfirmsForSixtySecondsAndDeadlinesOnlyMoveLater() {
        // A stall at T suspends the engine and confirms the stall through T + 59 s; at T + 60 s
        // both have ended, so the window's end is exclusive.
        Http3.suspendAfterStall(T);
        assertTrue(Http3.isSuspended(T + 59 * SECOND));
        assertTrue(Http3.isStallConfirmed(T + 59 * SECOND));
        assertFalse(Http3.isSuspended(T + 60 * SECOND));
        assertFalse(Http3.isStallConfirmed(T + 60 * SECOND));

        // A body timeout at T + 30 s pushes the deadline past T + 89 s; a later call with the
        // earlier instant T leaves it there instead of pulling it back.
        Http3.suspendAfterBodyTimeout(T + 30 * SECOND);
        assertTrue(Http3.isSuspended(T + 89 * SECOND));
        Http3.suspendAfterBodyTimeout(T);
        assertTrue(Http3.isSuspended(T + 89 * SECOND));
    }

    @Test
    public void aBodyTimeoutSuspendsWithoutConfirmingAStall() {
        // A body timeout suspends the engine but does not count as a confirmed stall.
        Http3.suspendAfterBodyTimeout(T);
        assertTrue(Http3.isSuspended(T));
        assertFalse(Http3.isStallConfirmed(T));
    }

    @Test
    public void anExplicitSettingOutranksTheSavedOption() {
        // setEnabled(false) comes first, and the later saved option of true still does not turn
        // the engine back on.
        Http3.setEnabled(false);
        Http3.restoreSavedOption(true);
        assertFalse(Http3.isEnabled());
    }

    @Test
    public void onlyTaggedHttpsGetsWithoutBodyOrIdentityGoToTheEngine() {
        // Only a tagged HTTPS GET that is not marked identity qualifies; each following assertion
        // breaks one condition: no tag, a plain http URL, a POST body on the same tagged builder,
        // and the identity mark.
        Request.Builder download = Http3.markDownload(new Request.Builder().url("https://cdn.test/b.zip"));
        assertTrue(Http3.shouldUseEngine(download.build()));
        assertFalse(Http3.shouldUseEngine(new Request.Builder().url("https://cdn.test/b.zip").build()));
        assertFalse(Http3.shouldUseEngine(
            Http3.markDownload(new Request.Builder().url("http://cdn.test/b.zip")).build()));
        assertFalse(Http3.shouldUseEngine(
            download.post(okhttp3.RequestBody.create(new byte[0], null)).build()));
        assertFalse(Http3.shouldUseEngine(Http3.markIdentityEncoding(
            Http3.markDownload(new Request.Builder().url("https://cdn.test/b.zip"))).build()));
    }

    @Test
    public void identityIsReadFromTheHeaderBeforeThePath() {
        // An Accept-Encoding header that lists identity decides first, even on a .zip path, and a
        // header naming only br decides against identity even though the path ends in .br.
        assertTrue(Http3.requiresIdentityEncoding(new Request.Builder().url("https://cdn.test/b.zip")
            .header("Accept-Encoding", "gzip, identity;q=0.5").build()));
        assertFalse(Http3.requiresIdentityEncoding(new Request.Builder().url("https://cdn.test/b.br")
            .header("Accept-Encoding", "br").build()));
        // Without a header the path decides: the .enc match ignores case, while .zip needs
        // nothing.
        assertTrue(Http3.requiresIdentityEncoding(new Request.Builder().url("https://cdn.test/B.ENC").build()));
        assertFalse(Http3.requiresIdentityEncoding(new Request.Builder().url("https://cdn.test/b.zip").build()));
    }

    @Test
    public void theEngineNeedsApi34OrSExtension7() {
        // API 34 or newer passes at any extension level; on API 33 the S extension must be at
        // least 7, and API 30 fails even at level 99.
        assertTrue(Http3.isHttpEngineAvailable(34, 0));
        assertTrue(Http3.isHttpEngineAvailable(33, 7));
        assertFalse(Http3.isHttpEngineAvailable(33, 6));
        assertFalse(Http3.isHttpEngineAvailable(30, 99));
    }

    @Test
    public void protocolNamesMapToOkHttpProtocols() {
        // h3-29 and quic/1 both map to QUIC, h2 to HTTP/2 and HTTP/1.0 to itself, while h2c and
        // null fall back to HTTP/1.1.
        assertEquals(Protocol.QUIC, Http3.protocolFor("h3-29"));
        assertEquals(Protocol.QUIC, Http3.protocolFor("quic/1"));
        assertEquals(Protocol.HTTP_2, Http3.protocolFor("h2"));
        assertEquals(Protocol.HTTP_1_0, Http3.protocolFor("HTTP/1.0"));
        assertEquals(Protocol.HTTP_1_1, Http3.protocolFor("h2c"));
        assertEquals(Protocol.HTTP_1_1, Http3.protocolFor(null));
    }

    @Test
    public void aDecodedBodyLosesItsCodingAndLength() {
        // A gzip coding means the caller gets the body decoded, so Content-Encoding and
        // Content-Length are dropped, along with any entry that has no name; an identity coding
        // keeps both.
        Headers decoded = Http3.responseHeaders(Arrays.asList(
            new SimpleEntry<>("Content-Encoding", "gzip"),
            new SimpleEntry<>("Content-Length", "512"),
            new SimpleEntry<>("ETag", "x"),
            new SimpleEntry<>(null, "dropped")));
        assertEquals(Headers.of("ETag", "x"), decoded);
        Headers identity = Http3.responseHeaders(Arrays.asList(
            new SimpleEntry<>("Content-Encoding", "identity"),
            new SimpleEntry<>("Content-Length", "512")));
        assertEquals("512", identity.get("Content-Length"));
        assertEquals("identity", identity.get("Content-Encoding"));
    }

    @Test
    public void redirectsFollowTheHttpsRules() {
        // The two flags are https-only and then allow-downgrade: a target that does not parse
        // gives a fixed message, https-only refuses an http target and names it, a downgrade is
        // blocked unless allowed, and http to http across hosts passes.
        assertEquals("Invalid redirect location",
            Http3.redirectError("https://a.test/", "not a url", false, false).getMessage());
        assertEquals(CapgoUpdater.httpsOnlyMessage("http://a.test/"),
            Http3.redirectError("http://a.test/x", "http://a.test/", true, true).getMessage());
        assertTrue(Http3.redirectError("https://a.test/", "http://a.test/", false, false)
            instanceof DownloadService.BlockedRedirectException);
        assertNull(Http3.redirectError("https://a.test/", "http://a.test/", false, true));
        assertNull(Http3.redirectError("http://a.test/", "http://b.test/", false, false));
    }

    @Test
    public void engineErrorCodesBecomeTheClosestIOException() {
        // Each engine error code becomes the nearest java.net exception and keeps the cause:
        // unresolved host, QUIC failure, connection timeout and refused connection each get a
        // subtype, and any other code becomes a plain IOException whose message is prefixed with
        // "HttpEngine request failed: ".
        Throwable cause = new Throwable("engine");
        IOException unresolved = HttpEngineTransport.networkError(NetworkException.ERROR_HOSTNAME_NOT_RESOLVED, "m", cause);
        assertTrue(unresolved instanceof UnknownHostException);
        assertSame(cause, unresolved.getCause());
        assertTrue(HttpEngineTransport.networkError(NetworkException.ERROR_QUIC_PROTOCOL_FAILED, "m", null)
            instanceof SocketException);
        assertTrue(HttpEngineTransport.networkError(NetworkException.ERROR_CONNECTION_TIMED_OUT, "m", null)
            instanceof SocketTimeoutException);
        assertTrue(HttpEngineTransport.networkError(NetworkException.ERROR_CONNECTION_REFUSED, "m", null)
            instanceof ConnectException);
        IOException other = HttpEngineTransport.networkError(NetworkException.ERROR_OTHER, "m", cause);
        assertEquals(IOException.class, other.getClass());
        assertEquals("HttpEngine request failed: m", other.getMessage());
        assertSame(cause, other.getCause());
    }

    @Test
    public void theHeaderAndBodyBudgetsAreCapped() {
        // A zero first value gives zero, 10 000 and 30 000 give 40 000, and 400 000 twice is
        // capped at 600 000; the body read timeout is clamped to 0 through 600 000, so -5 gives 0
        // and Integer.MAX_VALUE gives 600 000.
        assertEquals(0, HttpEngineTransport.headerWaitBudgetMs(0, 30_000));
        assertEquals(40_000, HttpEngineTransport.headerWaitBudgetMs(10_000, 30_000));
        assertEquals(600_000, HttpEngineTransport.headerWaitBudgetMs(400_000, 400_000));
        assertEquals(0, HttpEngineTransport.bodyReadTimeoutMs(-5));
        assertEquals(30_000, HttpEngineTransport.bodyReadTimeoutMs(30_000));
        assertEquals(600_000, HttpEngineTransport.bodyReadTimeoutMs(Integer.MAX_VALUE));
    }
}
