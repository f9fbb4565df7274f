/*
 * Downloads bundle files. Builds Http3's transport when the service starts, then fetches each URL
 * through one OkHttp client that carries Http3.EngineInterceptor, so a tagged download may run on
 * the HttpEngine and falls back to OkHttp there. The https-only setting refuses plain-http URLs,
 * and a redirect is followed only where Http3.redirectError allows it, on either path.
 */
package ee.talteza.capacitor_updater;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

public class DownloadService {

    /** Refuses every URL, and every redirect target, that is not HTTPS. */
    static volatile boolean httpsOnly;
    private static volatile boolean allowHttpsToHttpRedirect;
    private static volatile Logger logger;

    /** A redirect from HTTPS to plain HTTP while such downgrades are not allowed. */
    static final class BlockedRedirectException extends IOException {

        BlockedRedirectException() {
            super("Redirect from HTTPS to HTTP blocked");
        }
    }

    private final OkHttpClient client;

    /** timeoutMs bounds the connect and each read, on OkHttp and on the engine alike. */
    public DownloadService(Context context, Logger logger, int timeoutMs) {
        DownloadService.logger = logger;
        Http3.init(context, logger);
        client = new OkHttpClient.Builder()
            .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .addInterceptor(new Http3.EngineInterceptor())
            .addNetworkInterceptor(chain -> {
                // Each hop passes here before OkHttp follows it.
                Response response = chain.proceed(chain.request());
                String location = response.header("Location");
                if (response.isRedirect() && location != null) {
                    HttpUrl target = chain.request().url().resolve(location);
                    IOException refused = Http3.redirectError(
                        chain.request().url().toString(),
                        target != null ? target.toString() : location
                    );
                    if (refused != null) {
                        response.close();
                        throw refused;
                    }
                }
                return response;
            })
            .build();
    }

    static boolean isAllowHttpsToHttpRedirect() {
        return allowHttpsToHttpRedirect;
    }

    static void setAllowHttpsToHttpRedirect(boolean allow) {
        allowHttpsToHttpRedirect = allow;
    }

    static Logger logger() {
        return logger;
    }

    /**
     * Writes the body at url to target. The response that comes back is closed; it tells who
     * served the download and from which final URL.
     */
    public Response download(String url, File target) throws IOException {
        if (httpsOnly && !url.regionMatches(true, 0, "https:", 0, 6)) {
            throw new IOException(CapgoUpdater.httpsOnlyMessage(url));
        }
        Request request = Http3.markDownload(new Request.Builder().url(url)).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Download failed: HTTP " + response.code() + " from " + url);
            }
            try (BufferedSink sink = Okio.buffer(Okio.sink(target))) {
                sink.writeAll(response.body().source());
            }
            return response;
        }
    }
}
