package org.cytoscape.cychat.internal.provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpHeaders;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Optional;

/**
 * A provider call that got a non-2xx answer, or no answer at all (status -1). The message holds
 * the response body, so callers can search it for provider error text.
 */
public final class ProviderHttpException extends Exception {
    private static final ObjectMapper OM = new ObjectMapper();
    private static final int MAX_BODY_CHARS = 2000;

    private final int statusCode;
    private final long retryAfterMs;
    private final String correlationId;
    private final String providerErrorType;

    private ProviderHttpException(String message, int statusCode, long retryAfterMs,
                                  String correlationId, String providerErrorType, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
        this.retryAfterMs = retryAfterMs;
        this.correlationId = correlationId != null ? correlationId : "";
        this.providerErrorType = providerErrorType != null ? providerErrorType : "";
    }

    /** Built from a non-2xx response; headers may be empty (replayed responses have none). */
    static ProviderHttpException fromResponse(String providerLabel, String safeEndpoint,
                                              int status, String body, HttpHeaders headers) {
        String text = body != null ? body : "";
        JsonNode error = parseError(text);
        String shown = text.length() > MAX_BODY_CHARS ? text.substring(0, MAX_BODY_CHARS) + "…" : text;
        return new ProviderHttpException(
                providerLabel + " HTTP " + status + " from " + safeEndpoint + ": " + shown,
                status,
                retryAfterMs(headers, error),
                correlationId(headers),
                errorType(error),
                null);
    }

    /** No HTTP answer (connection refused, DNS, timeout, bad URL): status -1. */
    static ProviderHttpException unreachable(String providerLabel, String safeEndpoint, Exception cause) {
        return new ProviderHttpException(
                providerLabel + " request to " + safeEndpoint + " failed: " + cause,
                -1, 0L, "", "", cause);
    }

    /** HTTP status, or -1 when no response arrived. */
    public int statusCode() {
        return statusCode;
    }

    /**
     * True for HTTP 429, except OpenAI's {@code insufficient_quota}, which also comes as 429 but
     * does not clear by waiting.
     */
    public boolean isRateLimited() {
        return statusCode == 429 && !"insufficient_quota".equals(providerErrorType);
    }

    /** Delay the server asked for in milliseconds, or 0 when it named none. */
    public long retryAfterMs() {
        return retryAfterMs;
    }

    /** Request id from the response headers, or "" (never null). */
    public String correlationId() {
        return correlationId;
    }

    /**
     * Error kind named in the body, e.g. "rate_limit_error" (Anthropic), "insufficient_quota"
     * (OpenAI) or "RESOURCE_EXHAUSTED" (Gemini); "" when none (never null).
     */
    public String providerErrorType() {
        return providerErrorType;
    }

    private static JsonNode parseError(String body) {
        try {
            JsonNode root = OM.readTree(body);
            return root != null ? root.path("error") : OM.missingNode();
        } catch (Exception e) {
            return OM.missingNode();
        }
    }

    private static String errorType(JsonNode error) {
        // OpenAI puts the specific kind in code, Gemini in status (its code is the HTTP number),
        // Anthropic in type.
        if (error.path("code").isTextual() && !error.path("code").asText().isBlank()) {
            return error.path("code").asText();
        }
        if (error.path("status").isTextual() && !error.path("status").asText().isBlank()) {
            return error.path("status").asText();
        }
        return error.path("type").asText("");
    }

    private static String correlationId(HttpHeaders headers) {
        if (headers == null) return "";
        return headers.firstValue("request-id")
                .or(() -> headers.firstValue("x-request-id"))
                .orElse("");
    }

    private static long retryAfterMs(HttpHeaders headers, JsonNode error) {
        if (headers != null) {
            Optional<String> ms = headers.firstValue("retry-after-ms");
            if (ms.isPresent()) {
                try {
                    return Math.max(0L, (long) Double.parseDouble(ms.get().trim()));
                } catch (NumberFormatException ignored) {
                    // Fall through to retry-after.
                }
            }
            Optional<String> ra = headers.firstValue("retry-after");
            if (ra.isPresent()) {
                String v = ra.get().trim();
                try {
                    return Math.max(0L, (long) (Double.parseDouble(v) * 1000));
                } catch (NumberFormatException notSeconds) {
                    try {
                        ZonedDateTime at = ZonedDateTime.parse(v, DateTimeFormatter.RFC_1123_DATE_TIME);
                        return Math.max(0L, at.toInstant().toEpochMilli() - System.currentTimeMillis());
                    } catch (Exception ignored) {
                        // Unreadable header: fall through to the body.
                    }
                }
            }
        }
        // Gemini: error.details[].retryDelay such as "37s".
        for (JsonNode detail : error.path("details")) {
            String delay = detail.path("retryDelay").asText("").trim().toLowerCase(Locale.ROOT);
            if (delay.endsWith("s")) {
                try {
                    return Math.max(0L, (long) (Double.parseDouble(delay.substring(0, delay.length() - 1)) * 1000));
                } catch (NumberFormatException ignored) {
                    // Not a number of seconds.
                }
            }
        }
        return 0L;
    }
}
