/*
 * Stand-in for the platform HttpEngine, a device part whose native Cronet library the test host
 * lacks; stubs.ShadowHttpEngineBuilder hands it out. It is not Cronet: each request does its HTTP
 * work for real through OkHttp (redirects left to the caller, no read timeout) and drives
 * UrlRequest.Callback on the given executor as the engine does. A redirect is reported and waits
 * for followRedirect() or cancel(); read() fills the caller's buffer, one read at a time; headers
 * come raw (Content-Encoding kept) while the body comes decoded; an IOException becomes onFailed
 * with a NetworkException code; and every request ends in exactly one of onSucceeded, onFailed or
 * onCanceled. Only the members that HttpEngineTransport calls do work. It lives in this package
 * because UrlRequest's constructors are package-private.
 */
package android.net.http;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okio.BufferedSource;
import okio.GzipSource;
import okio.Okio;

public final class StandInHttpEngine extends HttpEngine {

    private final OkHttpClient client = new OkHttpClient.Builder()
        .followRedirects(false)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build();
    /** Runs the blocking network work, off the caller's and the callbacks' threads. */
    private final ExecutorService network = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "stand-in-httpengine");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public UrlRequest.Builder newUrlRequestBuilder(String url, Executor executor, UrlRequest.Callback callback) {
        return new Builder(url, executor, callback);
    }

    /**
     * Throws in this stub, unlike the platform HttpEngine, whose shutdown ends the engine when no
     * request is active.
     */
    @Override
    public void shutdown() {
        throw unsupported();
    }

    /**
     * This and the next two members throw in this stub, whereas the platform engine opens
     * URLConnections, supplies a URL stream handler factory and builds bidirectional streams.
     */
    @Override
    public URLConnection openConnection(URL url) {
        throw unsupported();
    }

    @Override
    public URLStreamHandlerFactory createUrlStreamHandlerFactory() {
        throw unsupported();
    }

    @Override
    public BidirectionalStream.Builder newBidirectionalStreamBuilder(
        String url, Executor executor, BidirectionalStream.Callback callback) {
        throw unsupported();
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not used by HttpEngineTransport");
    }

    private final class Builder extends UrlRequest.Builder {

        private final String url;
        private final Executor executor;
        private final UrlRequest.Callback callback;
        private final okhttp3.Headers.Builder headers = new okhttp3.Headers.Builder();
        private String method = "GET";

        Builder(String url, Executor executor, UrlRequest.Callback callback) {
            this.url = url;
            this.executor = executor;
            this.callback = callback;
        }

        @Override
        public UrlRequest.Builder setHttpMethod(String method) {
            this.method = method;
            return this;
        }

        @Override
        public UrlRequest.Builder addHeader(String name, String value) {
            headers.add(name, value);
            return this;
        }

        @Override
        public UrlRequest build() {
            // Like the engine, it asks for a coded body where the caller names no coding.
            if (headers.get("Accept-Encoding") == null) {
                headers.add("Accept-Encoding", "gzip");
            }
            return new Request(url, method, headers.build(), executor, callback);
        }

        /**
         * The option setters from here on throw in this stub, whereas the platform builder records
         * the cache, priority, upload, direct-executor, network and traffic-stats settings they
         * name.
         */
        @Override
        public UrlRequest.Builder setCacheDisabled(boolean disable) {
            throw unsupported();
        }

        @Override
        public UrlRequest.Builder setPriority(int priority) {
            throw unsupported();
        }

        @Override
        public UrlRequest.Builder setUploadDataProvider(UploadDataProvider provider, Executor executor) {
            throw unsupported();
        }

        @Override
        public UrlRequest.Builder setDirectExecutorAllowed(boolean allowed) {
            throw unsupported();
        }

        @Override
        public UrlRequest.Builder bindToNetwork(android.net.Network network) {
            throw unsupported();
        }

        @Override
        public UrlRequest.Builder setTrafficStatsTag(int tag) {
            throw unsupported();
        }

        @Override
        public UrlRequest.Builder setTrafficStatsUid(int uid) {
            throw unsupported();
        }
    }

    /** One request; its state is guarded by its own monitor. */
    private final class Request extends UrlRequest {

        private final String method;
        private final okhttp3.Headers headers;
        private final Executor executor;
        private final UrlRequest.Callback callback;
        private final List<String> urlChain = new ArrayList<>();
        private boolean started;
        private boolean done;
        private boolean reading;
        private String pendingRedirect;
        private Call call;
        private BufferedSource body;
        private Info info;

        Request(String url, String method, okhttp3.Headers headers, Executor executor, UrlRequest.Callback callback) {
            this.method = method;
            this.headers = headers;
            this.executor = executor;
            this.callback = callback;
            urlChain.add(url);
        }

        @Override
        public synchronized void start() {
            if (started) {
                throw new IllegalStateException("Request is already started");
            }
            started = true;
            fetch();
        }

        /** Sends the request to the last URL of the chain; the caller holds the monitor. */
        private void fetch() {
            String url = urlChain.get(urlChain.size() - 1);
            Call hop = client.newCall(
                new okhttp3.Request.Builder().url(url).method(method, null).headers(headers).build());
            call = hop;
            network.execute(() -> {
                try {
                    onHeaders(hop.execute());
                } catch (IOException e) {
                    fail(e);
                }
            });
        }

        private void onHeaders(Response response) {
            Info hopInfo = new Info(new ArrayList<>(urlChain), response);
            String location = response.isRedirect() ? response.header("Location") : null;
            HttpUrl target = location == null ? null : response.request().url().resolve(location);
            synchronized (this) {
                info = hopInfo;
                if (done) {
                    response.close();
                    return;
                }
                if (target != null) {
                    response.close();
                    pendingRedirect = target.toString();
                } else {
                    BufferedSource raw = response.body().source();
                    body = "gzip".equalsIgnoreCase(response.header("Content-Encoding"))
                        ? Okio.buffer(new GzipSource(raw))
                        : raw;
                }
            }
            if (target != null) {
                post(() -> callback.onRedirectReceived(this, hopInfo, target.toString()));
            } else {
                post(() -> callback.onResponseStarted(this, hopInfo));
            }
        }

        @Override
        public synchronized void followRedirect() {
            if (pendingRedirect == null) {
                throw new IllegalStateException("No redirect to follow");
            }
            urlChain.add(pendingRedirect);
            pendingRedirect = null;
            if (!done) {
                fetch();
            }
        }

        @Override
        public void read(ByteBuffer buffer) {
            BufferedSource source;
            synchronized (this) {
                if (body == null || done) {
                    throw new IllegalStateException("No body to read");
                }
                if (reading) {
                    throw new IllegalStateException("A read is already in flight");
                }
                reading = true;
                source = body;
            }
            network.execute(() -> {
                try {
                    byte[] chunk = new byte[buffer.remaining()];
                    int count = source.read(chunk);
                    synchronized (this) {
                        reading = false;
                        if (done) {
                            return;
                        }
                        if (count == -1) {
                            done = true;
                        }
                    }
                    if (count == -1) {
                        source.close();
                        post(() -> callback.onSucceeded(this, info));
                    } else {
                        buffer.put(chunk, 0, count);
                        post(() -> callback.onReadCompleted(this, info, buffer));
                    }
                } catch (IOException e) {
                    fail(e);
                }
            });
        }

        @Override
        public void cancel() {
            Call current;
            BufferedSource source;
            synchronized (this) {
                if (done) {
                    return;
                }
                done = true;
                current = call;
                source = body;
            }
            if (current != null) {
                current.cancel();
            }
            closeQuietly(source);
            post(() -> callback.onCanceled(this, info));
        }

        @Override
        public synchronized boolean isDone() {
            return done;
        }

        private void fail(IOException error) {
            BufferedSource source;
            synchronized (this) {
                if (done) {
                    return;
                }
                done = true;
                source = body;
            }
            closeQuietly(source);
            post(() -> callback.onFailed(this, info, new Failure(error)));
        }

        /** Runs a callback on the caller's executor; a callback that throws fails the request. */
        private void post(CallbackTask task) {
            executor.execute(() -> {
                try {
                    task.run();
                } catch (Exception e) {
                    fail(new IOException("Callback failed: " + e, e));
                }
            });
        }

        private void closeQuietly(BufferedSource source) {
            if (source != null) {
                try {
                    source.close();
                } catch (IOException ignored) {
                    // the request has ended either way
                }
            }
        }

        /**
         * These getters throw in this stub, whereas a platform request reports its method, headers
         * and options, and getStatus reports its load state to the listener.
         */
        @Override
        public String getHttpMethod() {
            throw unsupported();
        }

        @Override
        public HeaderBlock getHeaders() {
            throw unsupported();
        }

        @Override
        public boolean isCacheDisabled() {
            throw unsupported();
        }

        @Override
        public boolean isDirectExecutorAllowed() {
            throw unsupported();
        }

        @Override
        public int getPriority() {
            throw unsupported();
        }

        @Override
        public boolean hasTrafficStatsTag() {
            throw unsupported();
        }

        @Override
        public int getTrafficStatsTag() {
            throw unsupported();
        }

        @Override
        public boolean hasTrafficStatsUid() {
            throw unsupported();
        }

        @Override
        public int getTrafficStatsUid() {
            throw unsupported();
        }

        @Override
        public void getStatus(UrlRequest.StatusListener listener) {
            throw unsupported();
        }
    }

    private interface CallbackTask {
        void run() throws Exception;
    }

    /** What one hop answered, with its headers as they came over the wire. */
    private static final class Info extends UrlResponseInfo {

        private final List<String> urlChain;
        private final int code;
        private final String message;
        private final String protocol;
        private final List<Map.Entry<String, String>> headers = new ArrayList<>();

        Info(List<String> urlChain, Response response) {
            this.urlChain = urlChain;
            this.code = response.code();
            this.message = response.message();
            this.protocol = response.protocol().toString();
            for (int i = 0; i < response.headers().size(); i++) {
                headers.add(new AbstractMap.SimpleImmutableEntry<>(
                    response.headers().name(i), response.headers().value(i)));
            }
        }

        @Override
        public String getUrl() {
            return urlChain.get(urlChain.size() - 1);
        }

        @Override
        public int getHttpStatusCode() {
            return code;
        }

        @Override
        public String getHttpStatusText() {
            return message;
        }

        @Override
        public String getNegotiatedProtocol() {
            return protocol;
        }

        @Override
        public HeaderBlock getHeaders() {
            return new HeaderBlock() {
                @Override
                public List<Map.Entry<String, String>> getAsList() {
                    return headers;
                }

                @Override
                public Map<String, List<String>> getAsMap() {
                    // Throws in this stub, whereas the platform header block also gives the
                    // headers grouped by name.
                    throw unsupported();
                }
            };
        }

        /**
         * These three throw in this stub, whereas the platform info returns the redirect chain,
         * whether the answer came from cache, and the bytes received.
         */
        @Override
        public List<String> getUrlChain() {
            throw unsupported();
        }

        @Override
        public boolean wasCached() {
            throw unsupported();
        }

        @Override
        public long getReceivedByteCount() {
            throw unsupported();
        }
    }

    /** An IOException under the engine's error code that comes closest to it. */
    private static final class Failure extends NetworkException {

        private final int code;

        Failure(IOException cause) {
            super(cause.getMessage(), cause);
            // Only these three causes get their own code in this stub and every other one reports
            // ERROR_OTHER, whereas the platform engine sets the code from the failure its network
            // stack hit.
            code = cause instanceof UnknownHostException ? ERROR_HOSTNAME_NOT_RESOLVED
                : cause instanceof ConnectException ? ERROR_CONNECTION_REFUSED
                : cause instanceof SocketTimeoutException ? ERROR_TIMED_OUT
                : ERROR_OTHER;
        }

        @Override
        public int getErrorCode() {
            return code;
        }

        /**
         * Fixed at false in this stub, whereas the platform exception answers according to the
         * error.
         */
        @Override
        public boolean isImmediatelyRetryable() {
            return false;
        }
    }
}
