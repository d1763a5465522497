package org.cytoscape.cychat.internal.provider;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Flow;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

/**
 * JSON POSTs to LLM providers. Every call goes through {@link LlmCassette} first (replay) and
 * after (record). A non-2xx answer throws {@link ProviderHttpException}; an I/O failure throws it
 * with status -1; an interrupt propagates as {@link InterruptedException} so Stop works.
 */
public final class ProviderHttpTransport {
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(20);
    /** Time allowed until the response headers arrive; long LLM rounds and local model loads need it. */
    private static final Duration REQUEST_TIMEOUT = Duration.ofMinutes(5);

    private ProviderHttpTransport() {
    }

    /** A client with a connect timeout; redirects are not followed. */
    public static HttpClient newHttpClient() {
        return HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .build();
    }

    /** The URL without any user:password@ part, for a {@link RequestSpec}'s safeEndpoint. */
    static String withoutUserInfo(String url) {
        return url.replaceFirst("^([A-Za-z][A-Za-z0-9+.-]*://)[^/@]*@", "$1");
    }

    /** POSTs the spec's body and returns the whole answer. */
    public static HttpResult postJson(HttpClient client, RequestSpec spec) throws Exception {
        HttpResult replayed = LlmCassette.replay(spec);
        if (replayed != null) {
            return requireSuccess(spec, replayed);
        }
        HttpResponse<String> response;
        try {
            response = client.send(buildRequest(spec),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException | IllegalArgumentException e) {
            throw ProviderHttpException.unreachable(spec.providerLabel, spec.safeEndpoint, e);
        }
        HttpResult result = new HttpResult(spec.requestUri, response.statusCode(),
                response.body() != null ? response.body() : "", response.headers());
        LlmCassette.record(spec, result);
        return requireSuccess(spec, result);
    }

    /**
     * POSTs the spec's body and hands every raw response line (SSE "data:" and "event:" lines,
     * blank lines, or NDJSON lines) to {@code lineHandler} as it arrives. A non-2xx answer throws
     * before any line reaches the handler. The returned result holds the lines joined with "\n".
     */
    public static HttpResult postJsonStreaming(HttpClient client, RequestSpec spec,
                                               Consumer<String> lineHandler) throws Exception {
        HttpResult replayed = LlmCassette.replay(spec);
        if (replayed != null) {
            requireSuccess(spec, replayed);
            for (String line : replayed.body().split("\n", -1)) {
                if (Thread.interrupted()) throw new InterruptedException();
                lineHandler.accept(line);
            }
            return replayed;
        }
        HttpResponse<Flow.Publisher<List<ByteBuffer>>> response;
        try {
            response = client.send(buildRequest(spec), HttpResponse.BodyHandlers.ofPublisher());
        } catch (IOException | IllegalArgumentException e) {
            throw ProviderHttpException.unreachable(spec.providerLabel, spec.safeEndpoint, e);
        }
        int status = response.statusCode();
        boolean success = status >= 200 && status <= 299;
        // Lines are taken from a queue rather than read from a blocking stream, because a blocked
        // stream read ignores interrupts and Stop must end the turn at once.
        LineQueue lines = new LineQueue();
        response.body().subscribe(HttpResponse.BodySubscribers.fromLineSubscriber(lines));
        StringBuilder all = new StringBuilder();
        boolean ended = false;
        try {
            boolean first = true;
            String line;
            while ((line = lines.take()) != null) {
                if (!first) all.append('\n');
                all.append(line);
                first = false;
                // A failed request's body is only collected: no line reaches the handler.
                if (success) lineHandler.accept(line);
                if (Thread.interrupted()) throw new InterruptedException();
            }
            ended = true;
        } catch (IOException e) {
            ended = true;
            throw ProviderHttpException.unreachable(spec.providerLabel, spec.safeEndpoint, e);
        } finally {
            // On an interrupt or a failing handler, drop the rest of the response.
            if (!ended) lines.cancel();
        }
        HttpResult result = new HttpResult(spec.requestUri, status, all.toString(), response.headers());
        LlmCassette.record(spec, result);
        return requireSuccess(spec, result);
    }

    private static HttpRequest buildRequest(RequestSpec spec) {
        HttpRequest.Builder b = HttpRequest.newBuilder()
                .uri(URI.create(spec.requestUri))
                .timeout(REQUEST_TIMEOUT)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(spec.body != null ? spec.body : "",
                        StandardCharsets.UTF_8));
        for (Map.Entry<String, String> h : spec.headers.entrySet()) {
            b.header(h.getKey(), h.getValue());
        }
        return b.build();
    }

    private static HttpResult requireSuccess(RequestSpec spec, HttpResult result) throws ProviderHttpException {
        int status = result.statusCode();
        if (status < 200 || status > 299) {
            throw ProviderHttpException.fromResponse(spec.providerLabel, spec.safeEndpoint,
                    status, result.body(), result.headers);
        }
        return result;
    }

    /** Receives response lines on the client's threads and hands them to the calling thread. */
    private static final class LineQueue implements Flow.Subscriber<String> {
        private static final Object END = new Object();
        private final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();
        private volatile Flow.Subscription subscription;

        @Override
        public void onSubscribe(Flow.Subscription s) {
            subscription = s;
            s.request(Long.MAX_VALUE);
        }

        @Override
        public void onNext(String line) {
            queue.add(line);
        }

        @Override
        public void onError(Throwable t) {
            queue.add(t);
        }

        @Override
        public void onComplete() {
            queue.add(END);
        }

        /** Next line, or null at the end of the body; waits interruptibly. */
        String take() throws InterruptedException, IOException {
            Object next = queue.take();
            if (next == END) return null;
            if (next instanceof Throwable t) {
                throw t instanceof IOException io ? io : new IOException(t);
            }
            return (String) next;
        }

        void cancel() {
            Flow.Subscription s = subscription;
            if (s != null) s.cancel();
        }
    }

    /**
     * One request. {@code requestUri} is where it goes; {@code safeEndpoint} is the same address
     * without secrets, used in cassette keys and messages. Keys travel only in headers.
     */
    public static final class RequestSpec {
        public final String providerLabel;
        public final String requestUri;
        public final String safeEndpoint;
        public final String body;
        final Map<String, String> headers;

        private RequestSpec(Builder b) {
            this.providerLabel = b.providerLabel;
            this.requestUri = b.requestUri;
            this.safeEndpoint = b.safeEndpoint;
            this.body = b.body;
            this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(b.headers));
        }

        public static Builder builder(String providerLabel, String requestUri, String safeEndpoint, String body) {
            return new Builder(providerLabel, requestUri, safeEndpoint, body);
        }

        public static final class Builder {
            private final String providerLabel;
            private final String requestUri;
            private final String safeEndpoint;
            private final String body;
            private final Map<String, String> headers = new LinkedHashMap<>();

            private Builder(String providerLabel, String requestUri, String safeEndpoint, String body) {
                this.providerLabel = providerLabel;
                this.requestUri = requestUri;
                this.safeEndpoint = safeEndpoint;
                this.body = body;
            }

            public Builder header(String name, String value) {
                headers.put(name, value);
                return this;
            }

            public RequestSpec build() {
                return new RequestSpec(this);
            }
        }
    }

    /** Status and body of an answer, live or replayed. */
    public static final class HttpResult {
        private final String requestUri;
        private final int statusCode;
        private final String body;
        final HttpHeaders headers;

        private HttpResult(String requestUri, int statusCode, String body, HttpHeaders headers) {
            this.requestUri = requestUri;
            this.statusCode = statusCode;
            this.body = body != null ? body : "";
            this.headers = headers != null ? headers : HttpHeaders.of(Map.of(), (a, b) -> true);
        }

        /** A result read from a cassette: no headers. */
        public static HttpResult forReplay(String requestUri, int statusCode, String body) {
            return new HttpResult(requestUri, statusCode, body, null);
        }

        public String requestUri() {
            return requestUri;
        }

        public int statusCode() {
            return statusCode;
        }

        public String body() {
            return body;
        }
    }
}
