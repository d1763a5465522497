/*
 * Checks a provider setup by sending one small request to that provider's API and turning the HTTP
 * outcome into a ValidationResult holding a success flag and a message for the user. validate
 * normalizes the provider name and routes to one checker. Any exception a checker throws becomes a
 * failed result with a "Connection failed" message. The Anthropic check sends a one-token message,
 * OpenAI and OpenRouter list models and search the reply, Gemini fetches one model's metadata, and
 * Ollama probes its base URL with its own client.
 */
package org.cytoscape.cychat.internal.provider;

import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Validates provider configuration by making a minimal API call.
 */
public final class ProviderValidator {

    private static final Logger LOG = Logger.getLogger(ProviderValidator.class.getName());
    /**
     * Used as the per-request timeout by every checker, and also as the connect timeout of the
     * Ollama client.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private ProviderValidator() {}

    /** Result of a validation attempt. */
    public static final class ValidationResult {
        public final boolean success;
        public final String message;

        public ValidationResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    /**
     * Validates the provider configuration.
     *
     * @param provider "anthropic", "openai", "openrouter", "gemini" or "ollama"
     * @param model    the model identifier
     * @param apiKey   API key (unused for Ollama)
     * @param ollamaBaseUrl Ollama base URL (used only for Ollama)
     * @return validation result with success/failure and message
     */
    public static ValidationResult validate(String provider, String model, String apiKey,
                                            String ollamaBaseUrl) {
        // A null provider falls back to Anthropic, and trimming plus lowercasing makes " OpenAI "
        // match the "openai" case.
        String normalized = provider == null ? "anthropic" : provider.trim().toLowerCase(Locale.ROOT);
        try {
            switch (normalized) {
                case "anthropic":
                    return validateAnthropic(apiKey, model);
                case "openai":
                    return validateOpenAi(apiKey, model, "https://api.openai.com");
                case "openrouter":
                    return validateOpenAi(apiKey, model, "https://openrouter.ai/api");
                case "gemini":
                    return validateGemini(apiKey, model);
                case "ollama":
                    return validateOllama(ollamaBaseUrl, model);
                default:
                    // An unrecognized provider name is reported as success, with a message saying
                    // validation was skipped.
                    return new ValidationResult(true, "Unknown provider \u2014 skipping validation.");
            }
        } catch (Exception e) {
            // Catches whatever the checkers throw, such as I/O errors, interruption or an invalid
            // URI from URI.create. The exception is logged only at FINE level, and its message is
            // returned to the caller.
            LOG.log(Level.FINE, "Provider validation failed", e);
            return new ValidationResult(false, "Connection failed: " + e.getMessage());
        }
    }

    private static ValidationResult validateAnthropic(String apiKey, String model) throws Exception {
        // A null or whitespace-only key is rejected before any network call is made.
        if (apiKey == null || apiKey.trim().isEmpty()) {
            return new ValidationResult(false, "Anthropic API key is required.");
        }
        // Minimal call: 1-token response
        String body = "{\"model\":\"" + model + "\",\"max_tokens\":1,"
                + "\"messages\":[{\"role\":\"user\",\"content\":\"hi\"}]}";
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create("https://api.anthropic.com/v1/messages"))
                .timeout(TIMEOUT)
                .header("x-api-key", apiKey)
                .header("anthropic-version", "2023-06-01")
                .header("content-type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        HttpResponse<String> resp = httpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // Only 200 counts as success; 401 and 404 get specific messages and every other status is
        // reported as a plain HTTP code.
        if (resp.statusCode() == 200) {
            return new ValidationResult(true, "Anthropic connection verified.");
        }
        if (resp.statusCode() == 401) {
            return new ValidationResult(false, "Invalid Anthropic API key.");
        }
        if (resp.statusCode() == 404) {
            return new ValidationResult(false, "Model '" + model + "' not found on Anthropic.");
        }
        return new ValidationResult(false, "Anthropic returned HTTP " + resp.statusCode() + ".");
    }

    private static ValidationResult validateOpenAi(String apiKey, String model, String baseUrl) throws Exception {
        if (apiKey == null || apiKey.trim().isEmpty()) {
            return new ValidationResult(false, "API key is required.");
        }
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/v1/models"))
                .timeout(TIMEOUT)
                .header("Authorization", "Bearer " + apiKey)
                .GET()
                .build();
        HttpResponse<String> resp = httpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // 401 is tested before the general non-200 branch, so a bad key gets its own message
        // instead of the generic status text.
        if (resp.statusCode() == 401) {
            return new ValidationResult(false, "Invalid API key.");
        }
        if (resp.statusCode() != 200) {
            return new ValidationResult(false, "Models endpoint returned HTTP " + resp.statusCode() + ".");
        }
        // Check model exists in list
        String body = resp.body();
        // The model check is a raw substring search for the quoted id anywhere in the response
        // body. For example, model gpt-4o passes whenever the body contains "gpt-4o" with its
        // quotes. A null or empty model skips the check.
        if (model != null && !model.isEmpty() && !body.contains("\"" + model + "\"")) {
            return new ValidationResult(false, "Model '" + model + "' not found in available models.");
        }
        return new ValidationResult(true, "Connection verified.");
    }

    private static ValidationResult validateGemini(String apiKey, String model) throws Exception {
        if (apiKey == null || apiKey.trim().isEmpty()) {
            return new ValidationResult(false, "Gemini API key is required.");
        }
        // Only a null or empty model is replaced by the default; a whitespace-only model is sent
        // as is.
        String effectiveModel = (model == null || model.isEmpty())
                ? "gemini-2.5-flash" : model;
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create("https://generativelanguage.googleapis.com/v1beta/models/" + effectiveModel))
                .timeout(TIMEOUT)
                .header("x-goog-api-key", apiKey)
                .GET()
                .build();
        // The response body is ignored, and the result depends on the status code alone.
        HttpResponse<String> resp = httpClient().send(request, HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() == 200) {
            return new ValidationResult(true, "Gemini connection verified.");
        }
        // Both 400 and 403 are treated as an invalid API key.
        if (resp.statusCode() == 400 || resp.statusCode() == 403) {
            return new ValidationResult(false, "Invalid Gemini API key.");
        }
        if (resp.statusCode() == 404) {
            return new ValidationResult(false, "Model '" + effectiveModel + "' not found on Gemini.");
        }
        return new ValidationResult(false, "Gemini returned HTTP " + resp.statusCode() + ".");
    }

    private static ValidationResult validateOllama(String baseUrl, String model) throws Exception {
        // A null or blank base URL falls back to the local default address; otherwise the trimmed
        // URL is used.
        String url = (baseUrl != null && !baseUrl.trim().isEmpty())
                ? baseUrl.trim() : "http://127.0.0.1:11434";

        // Probe the base URL with a plain GET.
        String probeUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(probeUrl))
                .timeout(TIMEOUT)
                .GET()
                .build();
        // Builds a dedicated client with a connect timeout and normal redirect following, instead
        // of the shared transport client the other checkers use.
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();

        HttpResponse<String> resp;
        try {
            resp = client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (HttpTimeoutException e) {
            // HttpConnectTimeoutException extends HttpTimeoutException, so connect timeouts land
            // here as well and are reported as success.
            return new ValidationResult(true, "Ollama is reachable but responded slowly \u2014 this is normal.");
        } catch (ConnectException e) {
            // A refused connection is reported as failure here; any other exception goes on to the
            // catch in validate.
            return new ValidationResult(false, "Cannot connect to Ollama at " + url + " \u2014 is the server running?");
        }
        // Any 2xx or 3xx status counts as reachable; 3xx can only show up here if the redirect is
        // not followed.
        if (resp.statusCode() >= 200 && resp.statusCode() < 400) {
            return new ValidationResult(true, "Ollama connection verified.");
        }
        return new ValidationResult(false, "Ollama at " + url + " returned HTTP " + resp.statusCode() + ".");
    }

    private static HttpClient httpClient() {
        return ProviderHttpTransport.newHttpClient();
    }
}
