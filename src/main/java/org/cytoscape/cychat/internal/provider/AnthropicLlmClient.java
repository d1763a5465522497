/*
 * Sends a system prompt and a list of messages to Anthropic's Messages endpoint in one POST that
 * is not streamed, and returns the reply text. The constructor settles the base URL and model
 * once. Each generate call checks the key, builds the JSON payload with a fixed token cap, posts
 * it through ProviderHttpTransport with the key and version headers, and turns an "error" object
 * in the reply into an exception.
 */
package org.cytoscape.cychat.internal.provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.http.HttpClient;
import java.util.List;

/**
 * Anthropic Messages API implementation of {@link LLMClient}.
 */
public final class AnthropicLlmClient implements LLMClient {
    private static final String DEFAULT_MODEL = "claude-sonnet-4-6";
    private static final String ANTHROPIC_VERSION = "2023-06-01";
    /**
     * Each reply is capped at this many output tokens.
     */
    private static final int MAX_TOKENS = 2048;

    private final HttpClient httpClient;
    private final ObjectMapper om;
    private final String apiKey;
    private final String baseUrl;
    private final String model;

    public AnthropicLlmClient(String apiKey, String baseUrl, String model) {
        this.apiKey = apiKey;
        // The base is the host root, without "/v1". The key is only checked in generate().
        String base = (baseUrl == null || baseUrl.trim().isEmpty()) ? LlmDefaults.ANTHROPIC_BASE_URL : baseUrl.trim();
        this.baseUrl = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        this.model = (model == null || model.trim().isEmpty()) ? DEFAULT_MODEL : model.trim();
        this.httpClient = ProviderHttpTransport.newHttpClient();
        this.om = new ObjectMapper();
    }

    @Override
    public LLMResponse generate(String systemPrompt, List<LLMMessage> messages) throws Exception {
        // A missing key fails here, before any payload is built or request is sent.
        if (apiKey == null || apiKey.trim().isEmpty()) {
            throw new IllegalStateException("Anthropic API key is missing.");
        }

        ObjectNode payload = om.createObjectNode();
        payload.put("model", model);
        payload.put("max_tokens", MAX_TOKENS);
        // A blank system prompt leaves "system" out.
        if (systemPrompt != null && !systemPrompt.trim().isEmpty()) {
            payload.put("system", systemPrompt.trim());
        }
        // Only "user" and "assistant" are accepted; any other role is sent as "user".
        OpenAiLlmClient.addMessages(payload.putArray("messages"), null, messages);

        String json = om.writeValueAsString(payload);
        String endpoint = baseUrl + "/v1/messages";
        String body = ProviderHttpTransport.postJson(httpClient,
            ProviderHttpTransport.RequestSpec.builder("Anthropic", endpoint, endpoint, json)
                .header("x-api-key", apiKey)
                .header("anthropic-version", ANTHROPIC_VERSION)
                .build()).body();

        JsonNode root = om.readTree(body);
        // An error body turns into an exception carrying its message; a reply without an "error"
        // field goes on to the content blocks.
        if (root.hasNonNull("error")) {
            throw new Exception("Anthropic API error: " + root.path("error").path("message").asText());
        }
        // The reply text is every text block joined; thinking and other blocks are skipped.
        StringBuilder text = new StringBuilder();
        for (JsonNode block : root.path("content")) {
            if ("text".equals(block.path("type").asText())) {
                // A text block without a "text" field adds nothing, so a reply with no text blocks
                // gives an empty response.
                text.append(block.path("text").asText(""));
            }
        }
        return new LLMResponse(text.toString());
    }
}
