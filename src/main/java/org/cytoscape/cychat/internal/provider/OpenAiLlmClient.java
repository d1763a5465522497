package org.cytoscape.cychat.internal.provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.http.HttpClient;
import java.util.List;
import java.util.Locale;

/**
 * OpenAI chat-completions implementation of {@link LLMClient}, also used for the compatible
 * APIs of Mistral, DeepSeek and OpenRouter. The base URL ends in "/v1" (or "/api/v1").
 */
public final class OpenAiLlmClient implements LLMClient {
    private final HttpClient httpClient;
    private final ObjectMapper om;
    private final String apiKey;
    private final String baseUrl;
    private final String model;
    private final String label;

    public OpenAiLlmClient(String apiKey, String baseUrl, String model) {
        this.apiKey = apiKey;
        // A blank base URL means OpenAI itself. The key is kept as given and only checked in
        // generate().
        String base = (baseUrl == null || baseUrl.trim().isEmpty()) ? LlmDefaults.OPENAI_BASE_URL : baseUrl.trim();
        this.baseUrl = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        this.label = labelFor(this.baseUrl);
        // The default model depends on the host: an OpenAI model name would fail on Mistral.
        this.model = (model == null || model.trim().isEmpty()) ? defaultModelFor(label) : model.trim();
        this.httpClient = ProviderHttpTransport.newHttpClient();
        this.om = new ObjectMapper();
    }

    @Override
    public LLMResponse generate(String systemPrompt, List<LLMMessage> messages) throws Exception {
        requireApiKey();

        ObjectNode payload = om.createObjectNode();
        payload.put("model", model);
        addMessages(payload.putArray("messages"), systemPrompt, messages);

        String json = om.writeValueAsString(payload);
        String endpoint = baseUrl + "/chat/completions";
        // The key goes in the Authorization header, not in the endpoint string.
        String body = ProviderHttpTransport.postJson(httpClient,
            ProviderHttpTransport.RequestSpec.builder(label, endpoint, endpoint, json)
                .header("Authorization", "Bearer " + apiKey)
                .build()).body();

        JsonNode root = om.readTree(body);
        // OpenRouter can answer 200 with an error object.
        if (root.hasNonNull("error")) {
            throw new Exception(label + " API error: " + root.path("error").path("message").asText());
        }
        return new LLMResponse(root.path("choices").path(0).path("message").path("content").asText(""));
    }

    /**
     * Adds a system message unless the prompt is null or blank, then each message with the role
     * "assistant" or, for any other role, "user". Also used by the Ollama and Anthropic clients
     * (Anthropic passes no system prompt: it sends it apart from the messages).
     */
    static void addMessages(ArrayNode msgs, String systemPrompt, List<LLMMessage> messages) {
        if (systemPrompt != null && !systemPrompt.trim().isEmpty()) {
            ObjectNode sys = msgs.addObject();
            sys.put("role", "system");
            sys.put("content", systemPrompt.trim());
        }
        if (messages != null) {
            for (LLMMessage msg : messages) {
                if (msg == null) continue;
                ObjectNode m = msgs.addObject();
                m.put("role", "assistant".equalsIgnoreCase(msg.role()) ? "assistant" : "user");
                m.put("content", msg.content() != null ? msg.content() : "");
            }
        }
    }

    private void requireApiKey() {
        if (apiKey == null || apiKey.trim().isEmpty()) {
            throw new IllegalStateException(label + " API key is missing.");
        }
    }

    private static String labelFor(String baseUrl) {
        String lower = baseUrl.toLowerCase(Locale.ROOT);
        if (lower.contains("mistral.ai")) return "Mistral";
        if (lower.contains("deepseek.com")) return "DeepSeek";
        if (lower.contains("openrouter.ai")) return "OpenRouter";
        return "OpenAI";
    }

    private static String defaultModelFor(String label) {
        switch (label) {
            case "Mistral":
                return "mistral-large-latest";
            case "DeepSeek":
                return "deepseek-pro";
            case "OpenRouter":
                return "google/gemini-2.5-flash";
            default:
                return "gpt-5.5";
        }
    }
}
