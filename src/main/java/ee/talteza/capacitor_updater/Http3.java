/*
 * Decides for each request whether a tagged bundle download goes through an HttpEngine transport
 * or stays on OkHttp, and holds the process-wide state behind that choice. init builds the
 * transport once, when the option is on and the platform has HttpEngine. EngineInterceptor then
 * reads it on every request and hands eligible GETs to it with the chain's timeouts. An
 * EngineStalledException puts the engine on a 60-second cooldown before retrying on OkHttp; any
 * other socket timeout retries on OkHttp without a cooldown. The remaining static helpers tag
 * requests, map protocol names, build OkHttp headers from engine fields and check redirects.
 */
package ee.talteza.capacitor_updater;

import android.content.Context;
import android.os.Build;
import android.os.ext.SdkExtensions;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Optional HttpEngine fast path for bundle downloads.
 *
 * When the device runs API 34 or newer, or API 31-33 with S extension
 * version 7, tagged downloads run through an HttpEngine transport, which can
 * use HTTP/3. Everything here is best-effort: any capability, startup, stall
 * or header timeout problem leaves the request on the existing OkHttp client.
 */
final class Http3 {

    static final long STALL_MS = 500L;
    /**
     * Both suspend methods add this cooldown to the time they are given. For example, a stall at
     * time T keeps the engine out of use until T plus 60 seconds.
     */
    static final long STALL_COOLDOWN_MS = 60_000L;
    private static final String ACCEPT_ENCODING_HEADER = "Accept-Encoding";
    private static final String IDENTITY_ENCODING = "identity";

    /**
     * These marker classes serve as OkHttp request tag keys. They carry no data; only the presence
     * of a tag matters.
     */
    static final class Download {
        static final Download TAG = new Download();

        private Download() {}
    }

    static final class IdentityEncoding {
        static final IdentityEncoding TAG = new IdentityEncoding();

        private IdentityEncoding() {}
    }

    /**
     * servedByEngine treats a response as engine-served when its request carries this tag.
     */
    static final class ServedByEngine {
        static final ServedByEngine TAG = new ServedByEngine();

        private ServedByEngine() {}
    }

    /**
     * Because this extends SocketTimeoutException, the interceptor must catch it before the
     * general timeout branch. It is the only failure that also starts the stall cooldown.
     */
    static final class EngineStalledException extends SocketTimeoutException {

        EngineStalledException(String message) {
            super(message);
        }
    }

    /**
     * The interceptor's general SocketTimeoutException branch catches this, so it moves the
     * download to OkHttp without suspending the engine.
     */
    static final class EngineHeaderTimeoutException extends SocketTimeoutException {

        EngineHeaderTimeoutException(String message) {
            super(message);
        }
    }

    /**
     * execute receives the OkHttp chain's connect and read timeouts and its Call, so the engine
     * path is held to the same limits as the OkHttp request.
     */
    interface Transport {
        Response execute(
            Request request,
            int connectTimeoutMs,
            int readTimeoutMs,
            Call call
        ) throws IOException;
    }

    interface TransportFactory {
        Transport create(Context context, Logger logger);
    }

    /**
     * The interceptor reads transport without a lock, so it is volatile. initialized is only
     * touched inside the synchronized init and resetForTest.
     */
    private static volatile Transport transport;
    private static boolean initialized;
    /**
     * Each deadline is paired with a flag saying it has been set, because System.nanoTime values
     * carry no fixed origin and a default of zero cannot mean "never".
     */
    private static volatile long suspendedUntilNanos;
    private static volatile boolean suspendedOnce;
    private static volatile boolean stallConfirmedOnce;
    private static volatile long stallConfirmedUntilNanos;
    private static final Object COOLDOWN_LOCK = new Object();
    private static volatile boolean enabled = true;
    /**
     * configured records an explicit setEnabled call, so a later restoreSavedOption cannot
     * override it.
     */
    private static volatile boolean configured = false;
    private static final Object OPTION_LOCK = new Object();

    private Http3() {}

    /**
     * Turning the option off does not tear down an existing transport. shouldUseEngine checks
     * enabled on every request, so the change still takes effect on the next one.
     */
    static void setEnabled(boolean on) {
        synchronized (OPTION_LOCK) {
            enabled = on;
            configured = true;
        }
    }

    /**
     * For example, setEnabled(false) followed by restoreSavedOption(true) leaves the engine
     * disabled.
     */
    static void restoreSavedOption(boolean saved) {
        synchronized (OPTION_LOCK) {
            if (!configured) {
                enabled = saved;
            }
        }
    }

    static boolean isEnabled() {
        return enabled;
    }

    /** API 34+, or API 31-33 with S extension version 7 or newer. */
    static boolean isHttpEngineAvailable(int sdkInt, int sExtensionVersion) {
        // For example, API 33 with extension 7 gives true, API 33 with extension 6 gives false,
        // and API 30 gives false whatever the extension version.
        return sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
            || (sdkInt >= Build.VERSION_CODES.S && sExtensionVersion >= 7);
    }

    private static int sExtensionVersion() {
        // SdkExtensions exists only from API 30 (R), so older devices report version 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return 0;
        }
        return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S);
    }

    static void init(Context context, Logger logger) {
        // This check runs without the lock and only skips work early; the synchronized overload
        // checks again before building anything.
        if (transport != null || !enabled) {
            return;
        }
        int ext = 0;
        try {
            ext = sExtensionVersion();
        } catch (RuntimeException ignored) {
            // ext stays 0 when the extension version cannot be read
        }
        init(context, logger, Build.VERSION.SDK_INT, ext, HttpEngineTransport::create);
    }

    /** Test seam: decide availability and build a transport with fakes. */
    static synchronized void init(
        Context context,
        Logger logger,
        int sdkInt,
        int sExtensionVersion,
        TransportFactory factory
    ) {
        // initialized is set before the availability check, so a process gets one attempt even
        // when that attempt fails. If the option was off, initialized stays false and a later init
        // can still run.
        if (initialized || !enabled) {
            return;
        }
        initialized = true;
        if (!isHttpEngineAvailable(sdkInt, sExtensionVersion)) {
            debug(logger, "HttpEngine not available (API " + sdkInt + "), downloads stay on OkHttp");
            return;
        }
        try {
            // The transport keeps the application context when there is one, rather than whatever
            // context the caller passed.
            Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext()
                : context;
            transport = factory.create(appContext, logger);
            debug(logger, "HttpEngine ready, HTTP/3 enabled for bundle downloads");
        } catch (RuntimeException | LinkageError e) {
            transport = null;
            if (logger != null) {
                logger.warn("HttpEngine failed to start, downloads stay on OkHttp: " + e.getMessage());
            }
        }
    }

    static Transport transport() {
        return transport;
    }

    static void suspendAfterStall(long nowNanos) {
        // Unlike a body timeout, a stall also extends the confirmed-stall window, which
        // isStallConfirmed reports.
        long until = nowNanos + TimeUnit.MILLISECONDS.toNanos(STALL_COOLDOWN_MS);
        synchronized (COOLDOWN_LOCK) {
            extendSuspension(until);
            // Deadlines are compared by subtraction so they stay correct if nanoTime wraps. A
            // deadline only moves later; it never moves earlier.
            if (!stallConfirmedOnce || until - stallConfirmedUntilNanos > 0) {
                stallConfirmedUntilNanos = until;
            }
            stallConfirmedOnce = true;
        }
    }

    static void suspendAfterBodyTimeout(long nowNanos) {
        long until = nowNanos + TimeUnit.MILLISECONDS.toNanos(STALL_COOLDOWN_MS);
        synchronized (COOLDOWN_LOCK) {
            extendSuspension(until);
        }
    }

    /**
     * Callers hold COOLDOWN_LOCK, so the read-compare-write on suspendedUntilNanos cannot
     * interleave with another caller.
     */
    private static void extendSuspension(long until) {
        if (!suspendedOnce || until - suspendedUntilNanos > 0) {
            suspendedUntilNanos = until;
        }
        suspendedOnce = true;
    }

    static boolean isSuspended(long nowNanos) {
        // For example, with a deadline of T+60s, a check at T+59s gives a negative difference and
        // the engine counts as suspended; at T+60s the difference is zero and it does not.
        return suspendedOnce && (nowNanos - suspendedUntilNanos) < 0;
    }

    static boolean isStallConfirmed(long nowNanos) {
        return stallConfirmedOnce && (nowNanos - stallConfirmedUntilNanos) < 0;
    }

    /**
     * The deadline values are left as they are, but clearing both flags makes them ignored.
     */
    static synchronized void resetForTest() {
        transport = null;
        initialized = false;
        suspendedOnce = false;
        stallConfirmedOnce = false;
        synchronized (OPTION_LOCK) {
            enabled = true;
            configured = false;
        }
    }

    static boolean servedByEngine(Response response) {
        return response != null && response.request().tag(ServedByEngine.class) != null;
    }

    static Request.Builder markDownload(Request.Builder builder) {
        return builder.tag(Download.class, Download.TAG);
    }

    /**
     * Sets both the tag and the header, so the request is kept off the engine and OkHttp also asks
     * for an unencoded body.
     */
    static Request.Builder markIdentityEncoding(Request.Builder builder) {
        return builder
            .tag(IdentityEncoding.class, IdentityEncoding.TAG)
            .header(ACCEPT_ENCODING_HEADER, IDENTITY_ENCODING);
    }

    /**
     * The checks run in order: tag, then an explicit Accept-Encoding header, then a path suffix
     * only when no header exists. For example, "gzip, identity;q=0.5" splits into "gzip" and
     * "identity" and gives true, while a header of "br" gives false even for a path ending in
     * ".br".
     */
    static boolean requiresIdentityEncoding(Request request) {
        if (request.tag(IdentityEncoding.class) != null) {
            return true;
        }
        String value = request.header(ACCEPT_ENCODING_HEADER);
        if (value != null) {
            for (String part : value.split(",")) {
                String coding = part.split(";", 2)[0].trim();
                if (IDENTITY_ENCODING.equalsIgnoreCase(coding)) {
                    return true;
                }
            }
            return false;
        }
        // The path is lowercased, so a suffix such as ".BR" matches too.
        String path = request.url().encodedPath().toLowerCase(Locale.ROOT);
        return path.endsWith(".br") || path.endsWith(".enc");
    }

    static boolean shouldUseEngine(Request request) {
        // All conditions must hold. The suspension check is last and uses the current nanoTime, so
        // a request made just after a cooldown ends is eligible again.
        return (
            enabled &&
            request.tag(Download.class) != null &&
            "GET".equals(request.method()) &&
            request.body() == null &&
            request.isHttps() &&
            !requiresIdentityEncoding(request) &&
            !isSuspended(System.nanoTime())
        );
    }

    /**
     * For example, "h3-29" and "quic" both map to QUIC, only exactly "h2" maps to HTTP_2, and null
     * or any unrecognized value maps to HTTP_1_1.
     */
    static Protocol protocolFor(String negotiated) {
        if (negotiated == null) {
            return Protocol.HTTP_1_1;
        }
        String value = negotiated.toLowerCase(Locale.ROOT);
        if (value.startsWith("h3") || value.startsWith("quic")) {
            return Protocol.QUIC;
        }
        if (value.equals("h2")) {
            return Protocol.HTTP_2;
        }
        if (value.equals("http/1.0")) {
            return Protocol.HTTP_1_0;
        }
        return Protocol.HTTP_1_1;
    }

    /**
     * The first pass looks for a real coding. For example, with Content-Encoding "gzip",
     * Content-Length "512" and ETag "x", only ETag is kept; with Content-Encoding "identity", all
     * three are kept.
     */
    static Headers responseHeaders(List<Map.Entry<String, String>> fields) {
        boolean decoded = false;
        for (Map.Entry<String, String> field : fields) {
            if (field.getKey() != null
                && field.getKey().equalsIgnoreCase("Content-Encoding")
                && isContentCoding(field.getValue())) {
                decoded = true;
                break;
            }
        }
        Headers.Builder headers = new Headers.Builder();
        for (Map.Entry<String, String> field : fields) {
            String name = field.getKey();
            if (name == null || field.getValue() == null) {
                continue;
            }
            if (
                decoded
                    && (
                        name.equalsIgnoreCase("Content-Encoding") ||
                        name.equalsIgnoreCase("Content-Length")
                    )
            ) {
                continue;
            }
            // addUnsafeNonAscii accepts values that contain non-ASCII characters rather than
            // throwing on them.
            headers.addUnsafeNonAscii(name, field.getValue());
        }
        return headers.build();
    }

    private static boolean isContentCoding(String value) {
        if (value == null) {
            return false;
        }
        String coding = value.trim();
        // A blank value or "identity" does not count as a coding, so such a header leaves
        // Content-Length in place.
        return !coding.isEmpty() && !coding.equalsIgnoreCase(IDENTITY_ENCODING);
    }

    static String safeHost(String url) {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        return parsed != null ? parsed.host() : "unknown host";
    }

    /**
     * HttpUrl fills in the scheme's default port, so an https URL without an explicit port gives a
     * key ending in ":443".
     */
    static String connectionKey(String url) {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        return parsed != null
            ? parsed.scheme() + "://" + parsed.host() + ":" + parsed.port()
            : "unknown";
    }

    /**
     * Reads the current https-only and HTTPS-to-HTTP settings from DownloadService at each call.
     */
    static IOException redirectError(String currentUrl, String location) {
        return redirectError(
            currentUrl,
            location,
            DownloadService.httpsOnly,
            DownloadService.isAllowHttpsToHttpRedirect()
        );
    }

    static IOException redirectError(
        String currentUrl,
        String location,
        boolean httpsOnly,
        boolean allowHttpsToHttp
    ) {
        // Returns null when the redirect is allowed. The checks run in order: unparsable target,
        // then https-only, then an HTTPS-to-HTTP downgrade. For example, an https current URL with
        // an http target, httpsOnly off and the downgrade not allowed gives
        // BlockedRedirectException.
        HttpUrl target = location == null ? null : HttpUrl.parse(location);
        if (target == null) {
            return new IOException("Invalid redirect location");
        }
        if (httpsOnly && !target.isHttps()) {
            return new IOException(CapgoUpdater.httpsOnlyMessage(location));
        }
        HttpUrl current = currentUrl == null ? null : HttpUrl.parse(currentUrl);
        if (
            current != null &&
            current.isHttps() &&
            !target.isHttps() &&
            !allowHttpsToHttp
        ) {
            return new DownloadService.BlockedRedirectException();
        }
        return null;
    }

    /**
     * url is dereferenced, so callers must pass a non-null HttpUrl whenever a logger is set.
     */
    static void logProtocol(String source, String protocol, HttpUrl url, int code) {
        Logger activeLogger = DownloadService.logger();
        if (activeLogger != null) {
            activeLogger.debug(
                "Download protocol " +
                    (protocol == null || protocol.isEmpty() ? "unknown" : protocol) +
                    " via " +
                    source +
                    " (HTTP " +
                    code +
                    ") " +
                    url.host() +
                    url.encodedPath()
            );
        }
    }

    private static void debug(Logger logger, String message) {
        if (logger != null) {
            logger.debug(message);
        }
    }

    /** Routes eligible downloads to the engine and falls back to OkHttp on a timeout. */
    static final class EngineInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // The transport is read once into a local, so the null check and the execute call use
            // the same instance.
            Transport current = Http3.transport;
            if (current != null && shouldUseEngine(request)) {
                try {
                    return current.execute(
                        request,
                        chain.connectTimeoutMillis(),
                        chain.readTimeoutMillis(),
                        chain.call()
                    );
                } catch (EngineStalledException stall) {
                    Http3.suspendAfterStall(System.nanoTime());
                    Logger logger = DownloadService.logger();
                    if (logger != null) {
                        logger.warn(
                            "HttpEngine stalled, download moved to OkHttp: " +
                                stall.getMessage()
                        );
                    }
                    // No identity-header adjustment is needed here, because shouldUseEngine
                    // already excluded requests that require identity encoding.
                    Response fallback = chain.proceed(request);
                    logProtocol(
                        "OkHttp",
                        fallback.protocol().toString(),
                        request.url(),
                        fallback.code()
                    );
                    return fallback;
                } catch (SocketTimeoutException timeout) {
                    Logger logger = DownloadService.logger();
                    if (logger != null) {
                        logger.warn(
                            "HttpEngine header timeout, download moved to OkHttp: " +
                                timeout.getMessage()
                        );
                    }
                    Response fallback = chain.proceed(request);
                    logProtocol(
                        "OkHttp",
                        fallback.protocol().toString(),
                        request.url(),
                        fallback.code()
                    );
                    return fallback;
                }
            }
            Request okHttpRequest = request;
            // Requests that require identity only because of the tag or the path suffix gain an
            // explicit header before OkHttp sends them.
            if (
                requiresIdentityEncoding(request) &&
                request.header(ACCEPT_ENCODING_HEADER) == null
            ) {
                okHttpRequest = request
                    .newBuilder()
                    .header(ACCEPT_ENCODING_HEADER, IDENTITY_ENCODING)
                    .build();
            }
            Response response = chain.proceed(okHttpRequest);
            // Only download-tagged requests are logged, so other traffic on the same client
            // produces no protocol lines.
            if (okHttpRequest.tag(Download.class) != null) {
                logProtocol(
                    "OkHttp",
                    response.protocol().toString(),
                    okHttpRequest.url(),
                    response.code()
                );
            }
            return response;
        }
    }
}
