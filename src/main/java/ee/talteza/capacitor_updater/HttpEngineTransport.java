/*
 * Issues HTTP GET requests through the platform HttpEngine and hands them back as OkHttp Responses
 * whose bodies stream from the engine. Engine callbacks run on one daemon thread and put events on
 * a per-request EngineCall queue. The calling thread drains that queue in next(): first for the
 * response-start event, then through BodyStream for read chunks until success or failure. One
 * Liveness instance is shared by every call of a transport and stamped on each callback, so any
 * wait can tell whether the engine has gone silent. start must come before awaitResponse, and
 * awaitResponse before bodyStream, because reads use the request recorded by start and need the
 * headers first.
 */
package ee.talteza.capacitor_updater;

import android.content.Context;
import android.net.http.HttpEngine;
import android.net.http.HttpException;
import android.net.http.NetworkException;
import android.net.http.UrlRequest;
import android.net.http.UrlResponseInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Okio;

/**
 * An {@link Http3.Transport} backed by the platform {@code android.net.http.HttpEngine}, with QUIC
 * and HTTP/2 enabled.
 *
 * <p>HttpEngine has no per-request timeouts, so this transport emulates them: every blocking wait
 * is bounded by a deadline and, once it gives up, cancels the in-flight request. Silence beyond the
 * stall threshold on an armed wait raises {@link Http3.EngineStalledException}; a header wait that
 * runs out raises {@link Http3.EngineHeaderTimeoutException}.
 */
final class HttpEngineTransport implements Http3.Transport {

  /**
   * Directory under the no-backup files dir that holds the engine's storage and cache.
   */
  static final String STORAGE_DIR = "capgo_httpengine";
  // Size of the engine's HTTP cache.
  private static final long STORAGE_BYTES = 1L << 20;
  // Longest single wait slice before caller cancellation is checked again.
  private static final long POLL_MS = 50;
  /**
   * Capacity of the direct buffer passed to each engine read, so one ReadDone event delivers at
   * most 32768 bytes.
   */
  private static final int READ_BUFFER_BYTES = 32768;

  // Upper bound on the header wait and on the per-read body timeout.
  static final long MAX_HEADER_WAIT_MS = 600_000L;

  private final HttpEngine engine;
  /**
   * Single daemon thread that runs every engine callback, so callbacks for all calls arrive one at
   * a time and in order.
   */
  private final Executor callbackExecutor;
  // Shared liveness stamp, updated by every callback of every call on this transport.
  private final Liveness liveness = new Liveness();

  private HttpEngineTransport(HttpEngine engine, Executor callbackExecutor) {
    this.engine = engine;
    this.callbackExecutor = callbackExecutor;
  }

  /** Builds the transport, or throws if the HttpEngine cannot be constructed. */
  static Http3.Transport create(Context context, Logger logger) {
    // getNoBackupFilesDir keeps the engine's storage out of automatic backups.
    File storageDir = new File(context.getNoBackupFilesDir(), STORAGE_DIR);
    // An existing directory passes the first check; mkdirs returning false means it still could
    // not be created.
    if (!storageDir.isDirectory() && !storageDir.mkdirs()) {
      throw new IllegalStateException("cannot create " + storageDir.getAbsolutePath());
    }

    // The disk cache is enabled without caching HTTP responses and is limited to 1 << 20 =
    // 1,048,576 bytes.
    HttpEngine engine =
      new HttpEngine.Builder(context)
        .setStoragePath(storageDir.getAbsolutePath())
        .setEnableHttpCache(HttpEngine.Builder.HTTP_CACHE_DISK_NO_HTTP, STORAGE_BYTES)
        .setEnableQuic(true)
        .setEnableHttp2(true)
        .build();

    // The daemon flag keeps this callback thread from holding the process open.
    ExecutorService executor =
      Executors.newSingleThreadExecutor(
        runnable -> {
          Thread thread = new Thread(runnable, "capgo-httpengine");
          thread.setDaemon(true);
          return thread;
        });

    return new HttpEngineTransport(engine, executor);
  }

  // Any RuntimeException raised while building the response cancels the request before it is
  // rethrown, so the method never leaves with the request still active.
  @Override
  public Response execute(
    Request request,
    int connectTimeoutMs,
    int readTimeoutMs,
    Call call)
    throws IOException {
    // Every call shares the transport's Liveness and uses a 500 ms stall threshold.
    EngineCall engineCall = new EngineCall(request.url().toString(), call, liveness, Http3.STALL_MS);
    UrlRequest.Builder builder =
      engine.newUrlRequestBuilder(request.url().toString(), callbackExecutor, engineCall);
    // The method is always GET; headers are copied by index, so repeated names are kept as
    // separate entries.
    builder.setHttpMethod("GET");
    Headers reqHeaders = request.headers();
    for (int i = 0; i < reqHeaders.size(); i++) {
      builder.addHeader(reqHeaders.name(i), reqHeaders.value(i));
    }

    // start records the request before starting it, so cancel() can reach it as soon as callbacks
    // arrive.
    engineCall.start(builder.build());

    // Headers: bounded by connectTimeoutMs + readTimeoutMs.
    UrlResponseInfo info =
      engineCall.awaitResponse(headerWaitBudgetMs(connectTimeoutMs, readTimeoutMs));
    // awaitResponse either returns the headers or throws, so this try only guards building the
    // Response. For example, connect 10000 ms and read 30000 ms give a 40000 ms header budget.
    try {
      String proto = info.getNegotiatedProtocol();
      Http3.logProtocol("HttpEngine", proto, request.url(), info.getHttpStatusCode());

      Headers responseHeaders = Http3.responseHeaders(info.getHeaders().getAsList());
      String type = responseHeaders.get("Content-Type");
      String declaredLength = responseHeaders.get("Content-Length");
      // -1 tells ResponseBody.create the length is unknown. A missing or unparseable
      // Content-Length such as "abc" stays -1, while " 12 " is trimmed to 12.
      long length = -1;
      if (declaredLength != null) {
        try {
          length = Long.parseLong(declaredLength.trim());
        } catch (NumberFormatException ignored) {
          length = -1;
        }
      }
      String statusText = info.getHttpStatusText();

      // The tag marks the response as served by this engine.
      Request.Builder finalRequest = request.newBuilder().tag(
        Http3.ServedByEngine.class,
        Http3.ServedByEngine.TAG);
      // getUrl reports the URL after redirects. The request URL is only replaced when it differs
      // and parses, so an unparseable final URL leaves the original.
      String finalUrl = info.getUrl();
      if (finalUrl != null && !finalUrl.equals(request.url().toString())) {
        HttpUrl parsed = HttpUrl.parse(finalUrl);
        if (parsed != null) {
          finalRequest.url(parsed);
        }
      }

      // Body: read() enforces readTimeoutMs.
      InputStream body = engineCall.bodyStream(readTimeoutMs);

      // Closing the response body closes the BodyStream, which cancels the request if the body was
      // not finished.
      return new Response.Builder()
        .request(finalRequest.build())
        .protocol(Http3.protocolFor(proto))
        .code(info.getHttpStatusCode())
        .message(statusText != null ? statusText : "")
        .headers(responseHeaders)
        .body(ResponseBody.create(
          Okio.buffer(Okio.source(body)),
          type != null ? MediaType.parse(type) : null,
          length))
        .build();
    } catch (RuntimeException malformedResponse) {
      // cancel() does nothing when the request is already done, so this cannot disturb a completed
      // request.
      engineCall.cancel();
      throw malformedResponse;
    }
  }

  /** Maps an HttpEngine {@link HttpException} onto the closest {@link IOException}. */
  static IOException translate(HttpException error) {
    // Only NetworkException carries an error code; any other HttpException becomes a plain
    // IOException that keeps the original as its cause.
    if (error instanceof NetworkException) {
      return networkError(
        ((NetworkException) error).getErrorCode(),
        error.getMessage(),
        error);
    }
    return new IOException("HttpEngine request failed: " + error.getMessage(), error);
  }

  /**
   * Maps an HttpEngine {@code NetworkException} error code onto the closest {@link IOException}:
   * resolver failures become {@link UnknownHostException}, refused connections
   * {@link ConnectException}, timeouts {@link SocketTimeoutException}, other network failures
   * {@link SocketException}.
   */
  static IOException networkError(int errorCode, String message, Throwable cause) {
    String failureMessage = "HttpEngine request failed: " + message;
    IOException io;
    switch (errorCode) {
      case NetworkException.ERROR_HOSTNAME_NOT_RESOLVED:
        io = new UnknownHostException(failureMessage);
        break;
      case NetworkException.ERROR_INTERNET_DISCONNECTED:
      case NetworkException.ERROR_NETWORK_CHANGED:
      case NetworkException.ERROR_CONNECTION_CLOSED:
      case NetworkException.ERROR_CONNECTION_RESET:
      case NetworkException.ERROR_ADDRESS_UNREACHABLE:
      // QUIC protocol failures are reported like other dropped connections, as SocketException.
      case NetworkException.ERROR_QUIC_PROTOCOL_FAILED:
        io = new SocketException(failureMessage);
        break;
      case NetworkException.ERROR_TIMED_OUT:
      case NetworkException.ERROR_CONNECTION_TIMED_OUT:
        io = new SocketTimeoutException(failureMessage);
        break;
      case NetworkException.ERROR_CONNECTION_REFUSED:
        io = new ConnectException(failureMessage);
        break;
      // Unlisted codes return directly with the cause passed to the constructor, skipping
      // initCause below.
      default:
        return new IOException(failureMessage, cause);
    }
    // These subclasses are built from the message only, so the cause is attached afterwards, and
    // only when one was given.
    if (cause != null) {
      io.initCause(cause);
    }
    return io;
  }

  /**
   * Total wall-clock budget for the response headers.
   *
   * @return The summed budget capped at {@link #MAX_HEADER_WAIT_MS}, or {@code 0} (no deadline)
   * when either timeout is non-positive.
   */
  static long headerWaitBudgetMs(int connectTimeoutMs, int readTimeoutMs) {
    // Examples: (0, 30000) gives 0, meaning no deadline; (10000, 30000) gives 40000; (400000,
    // 400000) sums to 800000 and is capped at 600000. Summing as long keeps two large ints from
    // overflowing.
    if (connectTimeoutMs <= 0 || readTimeoutMs <= 0) {
      return 0;
    }
    return Math.min(MAX_HEADER_WAIT_MS, (long) connectTimeoutMs + readTimeoutMs);
  }

  /**
   * The per-read body timeout: non-positive means no timeout, anything else is capped at
   * {@link #MAX_HEADER_WAIT_MS}.
   */
  static int bodyReadTimeoutMs(int readTimeoutMs) {
    // Examples: 0 or -5 give 0; 30000 stays 30000; Integer.MAX_VALUE becomes 600000. The cap fits
    // in an int, so the cast never truncates.
    return readTimeoutMs <= 0 ? 0 : (int) Math.min(MAX_HEADER_WAIT_MS, readTimeoutMs);
  }

  /**
   * Bridges the HttpEngine callback thread to the request thread: callbacks enqueue events, and
   * the caller waits for them in {@link #next} with a timeout and stall detection.
   */
  static final class EngineCall implements UrlRequest.Callback {
    /**
     * Sentinel for onSucceeded, recognised by identity in BodyStream.
     */
    private static final Object SUCCEEDED = new Object();

    private final Call call;
    private final String url;
    private final Liveness liveness;
    private final long stallNanos;
    /**
     * Unbounded queue, so offer never blocks the callback thread.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    /**
     * Written by start on the caller thread and read by cancel() from either thread.
     */
    private volatile UrlRequest request;
    // Cause of a refused redirect, reported by onCanceled.
    private volatile IOException redirectError;

    // Hop state, read and written under the liveness monitor.
    private long hopStartNanos;
    /**
     * Set once a redirect is followed; after that, the hop start comes from hopStartNanos instead
     * of each wait's start.
     */
    private boolean redirected;
    /**
     * Result of the latest warmth decision: whether the current hop's connection was active just
     * before the hop began.
     */
    private boolean hopWarm;
    /**
     * warmDecided and warmHopStart cache that decision, so it is recomputed only when the hop
     * start changes.
     */
    private boolean warmDecided;
    private long warmHopStart;

    // URL of the current hop, updated when a redirect is followed.
    private volatile String currentUrl;
    // Connection key of the current hop, used for liveness stamps.
    private volatile String currentConnection;

    /**
     * Uses a private Liveness and the same 500 ms stall threshold, so nothing is shared with other
     * calls.
     */
    EngineCall(String url, Call call) {
      this(url, call, new Liveness(), Http3.STALL_MS);
    }

    EngineCall(String url, Call call, Liveness liveness, long stallMs) {
      this.url = url;
      this.currentUrl = url;
      this.currentConnection = Http3.connectionKey(url);
      this.call = call;
      this.liveness = liveness;
      // For example, 500 ms becomes 500,000,000 ns, the unit used by every stall comparison.
      this.stallNanos = TimeUnit.MILLISECONDS.toNanos(stallMs);
    }

    /** Records the request so it can be cancelled, then starts it. */
    void start(UrlRequest urlRequest) {
      this.request = urlRequest;
      urlRequest.start();
    }

    @Override
    public void onRedirectReceived(
      UrlRequest urlRequest,
      UrlResponseInfo info,
      String newLocationUrl) {
      // The redirect response came over the old hop's connection, so that connection is stamped
      // before the key changes.
      synchronized (liveness) {
        liveness.mark(currentConnection);
      }
      // A non-null error means the redirect is refused. Cancelling then triggers onCanceled, which
      // reports this error instead of a generic "Canceled".
      IOException error = Http3.redirectError(currentUrl, newLocationUrl);
      if (error != null) {
        // Refused redirect: the cause is delivered through onCanceled.
        redirectError = error;
        urlRequest.cancel();
        return;
      }
      currentUrl = newLocationUrl;
      // Switching the connection key, recording the hop start and deciding warmth happen under one
      // monitor, so a stall check never sees a half-updated hop.
      synchronized (liveness) {
        currentConnection = Http3.connectionKey(newLocationUrl);
        hopStartNanos = liveness.clock.nanoTime();
        redirected = true;
        decideHopWarmth(hopStartNanos);
      }
      // Followed only after the hop state is updated, so callbacks from the new hop stamp the new
      // connection key.
      urlRequest.followRedirect();
    }

    @Override
    public void onResponseStarted(UrlRequest urlRequest, UrlResponseInfo info) {
      // awaitResponse consumes this event as the first one.
      publish(new Started(info));
    }

    @Override
    public void onReadCompleted(
      UrlRequest urlRequest,
      UrlResponseInfo info,
      ByteBuffer byteBuffer) {
      // The buffer is BodyStream's own direct buffer, now holding the chunk; BodyStream flips it
      // before copying out.
      publish(new ReadDone(byteBuffer));
    }

    @Override
    public void onSucceeded(UrlRequest urlRequest, UrlResponseInfo info) {
      publish(SUCCEEDED);
    }

    @Override
    public void onFailed(
      UrlRequest urlRequest,
      UrlResponseInfo info,
      HttpException error) {
      // The engine error is translated here, so readers get IOException subclasses.
      publish(new Failed(HttpEngineTransport.translate(error)));
    }

    @Override
    public void onCanceled(UrlRequest urlRequest, UrlResponseInfo info) {
      // Bypasses publish, so a cancellation never stamps liveness and never counts as progress.
      IOException error = redirectError;
      events.offer(new Failed(error != null
          ? error
          : new IOException("Canceled")));
    }

    /** Stamps liveness and offers an event under the same monitor {@link #next} reads under. */
    private void publish(Object event) {
      // Stamping and queuing under the same monitor means pollOrDetectStall sees either both the
      // stamp and the event, or neither.
      synchronized (liveness) {
        liveness.mark(currentConnection);
        events.offer(event);
      }
    }

    /**
     * Waits for the next event, bounded only when {@code timeoutMs > 0}.
     *
     * @return The next event, or {@code null} when the deadline passed with nothing queued.
     * @throws IOException When the caller's {@code call} is cancelled, the thread is interrupted,
     *                     or the engine stalled.
     */
    private Object next(long timeoutMs, boolean waitingForHeaders) throws IOException {
      // Without a redirect, warmth is decided at each wait's start against the original
      // connection.
      Clock clock = liveness.clock;
      long waitStart;
      synchronized (liveness) {
        waitStart = clock.nanoTime();
        if (!redirected) {
          decideHopWarmth(waitStart);
        }
      }
      final long deadline;
      // For example, 40000 ms puts the deadline 40,000,000,000 ns after waitStart. With 0 there is
      // no deadline, so the loop ends only on an event, cancellation, interrupt or stall.
      if (timeoutMs > 0) {
        long timeoutNanos = TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        deadline = waitStart + timeoutNanos;
      } else {
        deadline = Long.MAX_VALUE;
      }

      while (true) {
        try {
          // Checked on every slice, so a cancelled call is noticed within about POLL_MS.
          if (call != null && call.isCanceled()) {
            cancel();
            throw new IOException("Canceled");
          }
          Object buffered = pollOrDetectStall(waitStart, waitingForHeaders);
          if (buffered != null) {
            return buffered;
          }
          long remainingNanos;
          synchronized (liveness) {
            // Without a deadline the remaining time is always one slice, so the return below is
            // never taken.
            remainingNanos = timeoutMs > 0
                ? deadline - clock.nanoTime()
                : TimeUnit.MILLISECONDS.toNanos(POLL_MS);
            if (remainingNanos <= 0) {
              // A last poll catches an event that arrived right at the deadline; null means the
              // wait timed out.
              return events.poll();
            }
          }
          // Wait at most one slice, rounded up to whole milliseconds.
          long pollNanos = Math.min(
            TimeUnit.MILLISECONDS.toNanos(POLL_MS),
            Math.max(1, remainingNanos));
          // Rounds up so a sub-millisecond remainder still waits 1 ms instead of spinning. For
          // example, 1,200,000 ns becomes 2 ms, while 80 ms left is capped at 50 ms.
          long pollMs = (pollNanos + 999_999) / 1_000_000;
          // Goes through the Clock seam so tests can control time and blocking.
          Object event = clock.poll(events, pollMs);
          if (event != null) {
            return event;
          }
        } catch (InterruptedException e) {
          // Restores the interrupt flag and stops the request before reporting the interrupt.
          Thread.currentThread().interrupt();
          cancel();
          throw new InterruptedIOException("interrupted");
        }
      }
    }

    /**
     * Returns a queued event if there is one; otherwise checks whether the armed wait has been
     * silent for longer than the stall threshold.
     *
     * @return {@code null} when nothing is queued and no stall is detected.
     * @throws Http3.EngineStalledException When the stall threshold is exceeded; the request is
     *                                       cancelled first.
     */
    private Object pollOrDetectStall(long waitStart, boolean waitingForHeaders)
        throws Http3.EngineStalledException {
      long stalledMs;
      synchronized (liveness) {
        Object buffered = events.poll();
        if (buffered != null) {
          return buffered;
        }
        long nowNanos = liveness.clock.nanoTime();
        // The newest stamp on any connection counts as progress; before the first stamp, the wait
        // start is used.
        long boundaryLast = liveness.seen()
          ? liveness.lastNanos()
          : waitStart;
        long hopStart = redirected
          ? hopStartNanos
          : waitStart;
        // Warmth is decided once per hop start.
        if (!warmDecided || warmHopStart != hopStart) {
          decideHopWarmth(hopStart);
        }
        // The header wait is armed only for a warm hop; the body wait only once Http3 confirms.
        boolean armed = waitingForHeaders ? hopWarm : Http3.isStallConfirmed(nowNanos);
        // Stamps older than waitStart are ignored, and the difference test copes with nanoTime
        // wraparound. For example, a wait starting at 1000 ms with the last stamp at 800 ms
        // measures from 1000 ms, so at 1600 ms the silence is 600 ms, beyond a 500 ms threshold.
        long last = boundaryLast - waitStart >= 0
          ? boundaryLast
          : waitStart;
        // An unarmed wait never stalls; it can only time out or receive an event.
        if (!armed || nowNanos - last < stallNanos) {
          return null;
        }
        stalledMs = TimeUnit.NANOSECONDS.toMillis(nowNanos - last);
      }
      // Cancelled outside the monitor, before throwing.
      cancel();
      throw new Http3.EngineStalledException(
        "HttpEngine made no progress for " + stalledMs + " ms on "
          + Http3.safeHost(url));
    }

    // Caller holds the liveness monitor. A hop is warm when its connection was stamped within
    // stallNanos before the hop started.
    private void decideHopWarmth(long hopStart) {
      // With a 500 ms threshold, a stamp 300 ms before hopStart is warm; one 700 ms before, one
      // after hopStart, or none at all is cold.
      Long stamp = liveness.lastNanos(currentConnection);
      hopWarm = stamp != null
        && stamp - (hopStart - stallNanos) >= 0
        && hopStart - stamp >= 0;
      warmHopStart = hopStart;
      warmDecided = true;
    }

    /**
     * Waits for the response headers, bounded by {@code budgetMs} (0 = unbounded).
     *
     * @throws IOException When the request failed, was cancelled, or the wait timed out.
     */
    UrlResponseInfo awaitResponse(long budgetMs) throws IOException {
      // Any result other than Started or Failed, including null from an expired budget, is treated
      // as a header timeout.
      Object first = next(budgetMs, true);
      if (first instanceof Started) {
        return ((Started) first).info;
      }
      if (first instanceof Failed) {
        throw ((Failed) first).error;
      }
      cancel();
      throw new Http3.EngineHeaderTimeoutException(
        "HttpEngine timeout waiting for response headers from "
          + Http3.safeHost(url));
    }

    /** A body stream whose blocking reads are bounded by {@code readTimeoutMs}. */
    InputStream bodyStream(int readTimeoutMs) {
      return new BodyStream(readTimeoutMs);
    }

    /** Cancels the request unless it is already done. */
    void cancel() {
      // Reads the volatile once, so the null check and the cancel act on the same request.
      UrlRequest current = request;
      if (current != null && !current.isDone()) {
        current.cancel();
      }
    }

    private static final class Started {

      final UrlResponseInfo info;

      Started(UrlResponseInfo info) {
        this.info = info;
      }
    }

    private static final class ReadDone {

      final ByteBuffer buffer;

      ReadDone(ByteBuffer buffer) {
        this.buffer = buffer;
      }
    }

    /**
     * Carries the translated engine error, the refused-redirect error, or a generic cancellation.
     */
    private static final class Failed {

      final IOException error;

      Failed(IOException error) {
        this.error = error;
      }
    }

    private final class BodyStream extends InputStream {

      private final int readTimeoutMs;
      /**
       * Direct, as HttpEngine reads require.
       */
      private final ByteBuffer buffer = ByteBuffer.allocateDirect(READ_BUFFER_BYTES);
      private boolean closed;
      /**
       * Set at end of body, failure or timeout. After that, reads return -1 once the buffer is
       * drained, even after an error.
       */
      private boolean done;

      BodyStream(int readTimeoutMs) {
        // Normalised the same way as the other timeouts: non-positive means no timeout, otherwise
        // capped at 600000 ms.
        this.readTimeoutMs = HttpEngineTransport.bodyReadTimeoutMs(readTimeoutMs);
        ((Buffer) buffer).limit(0); // start empty (no pending chunk)
      }

      @Override
      public int read() throws IOException {
        // Goes through the bulk read; masking maps the byte to 0..255 so it is never confused with
        // -1.
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        return n == -1
          ? -1
          : (one[0] & 0xff);
      }

      /**
       * @throws IOException When the stream is closed, or the body fails, times out, or is
       *                     cancelled.
       */
      @Override
      public int read(byte[] target, int offset, int length) throws IOException {
        if (closed) {
          throw new IOException("closed");
        }
        // A zero-length read returns at once, even at end of body.
        if (length == 0) {
          return 0;
        }
        // Loops until the buffer holds data or the body ends, because some events leave the buffer
        // empty.
        while (!buffer.hasRemaining()) {
          if (done) {
            return -1;
          }
          // An already queued event is consumed before another read is issued.
          Object event = events.poll();
          // No queued event: clear the buffer for writing and ask the engine for the next chunk.
          if (event == null) {
            ((Buffer) buffer).clear();
            try {
              request.read(buffer);
            } catch (IllegalStateException alreadyReading) {
              // A read is already in flight: wait briefly for its event instead.
              event = events.poll();
              if (event == null) {
                try {
                  // Waits one POLL_MS slice for the pending read's event.
                  event = liveness.clock.poll(events, POLL_MS);
                } catch (InterruptedException e) {
                  Thread.currentThread().interrupt();
                  done = true;
                  ((Buffer) buffer).limit(0);
                  cancel();
                  throw new InterruptedIOException("interrupted");
                }
              }
              if (event == null) {
                done = true;
                ((Buffer) buffer).limit(0);
                throw new IOException(
                  "HttpEngine read failed: " + alreadyReading.getMessage(), alreadyReading);
              }
            }
            // Reached after a read was issued successfully, or after the in-flight wait already
            // got an event, in which case this is skipped.
            if (event == null) {
              event = next(readTimeoutMs, false);
            }
          }
          // flip turns the filled region into readable bytes: position 0, limit at the bytes
          // written.
          if (event instanceof ReadDone) {
            ((Buffer) buffer).flip();
          } else if (event == SUCCEEDED) {
            done = true;
            ((Buffer) buffer).limit(0);
          } else if (event instanceof Failed) {
            done = true;
            ((Buffer) buffer).limit(0);
            throw ((Failed) event).error;
          } else {
            // No event before the read timeout.
            done = true;
            ((Buffer) buffer).limit(0);
            cancel();
            // Cancels the request and reports the timeout time to Http3 before throwing.
            Http3.suspendAfterBodyTimeout(liveness.clock.nanoTime());
            throw new SocketTimeoutException("HttpEngine read timeout");
          }
        }
        // Copies at most the caller's length; any leftover bytes stay for the next read.
        int count = Math.min(length, buffer.remaining());
        buffer.get(target, offset, count);
        return count;
      }

      @Override
      public int available() {
        // Only bytes already buffered; it never waits for the engine.
        return buffer.remaining();
      }

      @Override
      public void close() {
        if (closed) {
          return;
        }
        closed = true;
        // Closing before the end of the body cancels the request.
        if (!done) {
          cancel();
        }
      }
    }
  }

  /** Monotonic timestamp + blocking-poll seam so timeout logic is unit-testable. */
  interface Clock {

    long nanoTime();

    /**
     * @throws InterruptedException When the blocked waiter is interrupted.
     */
    Object poll(BlockingQueue<Object> queue, long timeoutMs) throws InterruptedException;
  }

  /**
   * Default clock using System.nanoTime and a timed BlockingQueue.poll.
   */
  static final Clock SYSTEM_CLOCK = new Clock() {
    @Override
    public long nanoTime() {
      return System.nanoTime();
    }

    @Override
    public Object poll(BlockingQueue<Object> queue, long timeoutMs) throws InterruptedException {
      return queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }
  };

  /** Timestamps of the last callback, overall and per connection key. */
  static final class Liveness {
    // Newest callback on any connection of this transport.
    private final AtomicLong lastNanos = new AtomicLong();
    // Newest callback per connection key.
    private final ConcurrentHashMap<String, Long> connectionNanos = new ConcurrentHashMap<>();
    // Set once any callback has been stamped.
    private volatile boolean seen;
    /**
     * Every call sharing this Liveness also shares its clock, so stamps and deadlines use one time
     * base.
     */
    final Clock clock;

    Liveness() {
      this(SYSTEM_CLOCK);
    }

    // Package-private ctor with the clock seam, for unit tests.
    Liveness(Clock clock) {
      this.clock = clock;
    }

    /** Stamps the current time as the latest callback, overall and for {@code connection}. */
    void mark(String connection) {
      // Callers in this class call mark while holding this object's monitor.
      long now = clock.nanoTime();
      lastNanos.set(now);
      connectionNanos.put(connection, now);
      seen = true;
    }

    /**
     * Null when the connection key has never been stamped.
     */
    Long lastNanos(String connection) {
      return connectionNanos.get(connection);
    }

    boolean seen() {
      return seen;
    }

    /**
     * Returns 0 before the first mark, which is why callers check seen() first.
     */
    long lastNanos() {
      return lastNanos.get();
    }
  }
}
