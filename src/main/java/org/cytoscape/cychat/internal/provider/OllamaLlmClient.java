package org.cytoscape.cychat.internal.provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.http.HttpClient;
import java.util.List;

/**
 * Ollama native chat API ({@code /api/chat}, not streamed) implementation of {@link LLMClient}.
 * The base URL may be the server root ("http://127.0.0.1:11434") or the full chat endpoint.
 */
public final class OllamaLlmClient implements LLMClient {
    private static final String DEFAULT_MODEL = "gemma4:31b";

    private final HttpClient httpClient;
    private final ObjectMapper om;
    private final String apiKey;
    private final String endpoint;
    private final String safeEndpoint;
    private final String model;

    public OllamaLlmClient(String apiKey, String baseUrl, String model) {
        this.apiKey = apiKey;
        this.endpoint = chatEndpoint(baseUrl);
        // Any user:password@ part stays out of messages and cassette keys.
        this.safeEndpoint = ProviderHttpTransport.withoutUserInfo(endpoint);
        this.model = (model == null || model.trim().isEmpty()) ? DEFAULT_MODEL : model.trim();
        this.httpClient = ProviderHttpTransport.newHttpClient();
        this.om = new ObjectMapper();
    }

    /** Root, ".../api" or ".../api/chat" all give ".../api/chat"; OllamaLoop uses it too. */
    static String chatEndpoint(String baseUrl) {
        String url = (baseUrl == null || baseUrl.trim().isEmpty()) ? LlmDefaults.OLLAMA_BASE_URL : baseUrl.trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        if (url.endsWith("/api/chat")) return url;
        if (url.endsWith("/api")) return url + "/chat";
        return url + "/api/chat";
    }

    @Override
    public LLMResponse generate(String systemPrompt, List<LLMMessage> messages) throws Exception {
        ObjectNode payload = om.createObjectNode();
        payload.put("model", model);
        OpenAiLlmClient.addMessages(payload.putArray("messages"), systemPrompt, messages);
        payload.put("stream", false);

        ProviderHttpTransport.RequestSpec.Builder spec = ProviderHttpTransport.RequestSpec
                .builder("Ollama", endpoint, safeEndpoint, om.writeValueAsString(payload));
        // A local server needs no key; a hosted or proxied one may take a bearer token.
        if (apiKey != null && !apiKey.trim().isEmpty()) {
            spec.header("Authorization", "Bearer " + apiKey.trim());
        }
        String body = ProviderHttpTransport.postJson(httpClient, spec.build()).body();

        JsonNode root = om.readTree(body);
        // Ollama reports errors as {"error": "<text>"}.
        if (root.hasNonNull("error")) {
            JsonNode error = root.path("error");
            throw new Exception("Ollama API error: "
                    + (error.isTextual() ? error.asText() : error.path("message").asText()));
        }
        return new LLMResponse(root.path("message").path("content").asText(""));
    }
}
