package org.cytoscape.cychat.internal.provider;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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
        HttpResponse<Stream<String>> response;
        try {
            response = client.send(buildRequest(spec),
                    HttpResponse.BodyHandlers.ofLines());
        } catch (IOException | IllegalArgumentException e) {
            throw ProviderHttpException.unreachable(spec.providerLabel, spec.safeEndpoint, e);
        }
        int status = response.statusCode();
        StringBuilder all = new StringBuilder();
        try (Stream<String> lines = response.body()) {
            if (status < 200 || status > 299) {
                all.append(lines.collect(Collectors.joining("\n")));
            } else {
                Iterator<String> it = lines.iterator();
                boolean first = true;
                while (it.hasNext()) {
                    if (Thread.interrupted()) throw new InterruptedException();
                    String line = it.next();
                    if (!first) all.append('\n');
                    all.append(line);
                    first = false;
                    lineHandler.accept(line);
                }
            }
        } catch (UncheckedIOException e) {
            // A Stop while blocked on the next line surfaces as an I/O error with the flag set.
            if (Thread.interrupted()) {
                InterruptedException ie = new InterruptedException();
                ie.initCause(e);
                throw ie;
            }
            throw ProviderHttpException.unreachable(spec.providerLabel, spec.safeEndpoint, e.getCause());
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
