/*
 * Sends a system prompt and chat history to Gemini's generateContent endpoint and returns the text
 * of the reply. generate checks the key, buildTextPayload maps the messages into a contents array,
 * and post serializes it and sends it through ProviderHttpTransport with the key in a header.
 * extractText then pulls the text from the first candidate, or raises the API's error message. The
 * base URL and model fall back to defaults when blank.
 */
package org.cytoscape.cychat.internal.provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.http.HttpClient;
import java.util.List;

/**
 * Google Gemini API implementation of {@link LLMClient}.
 */
public final class GeminiLlmClient implements LLMClient {
    private static final String DEFAULT_BASE_URL = "https://generativelanguage.googleapis.com/v1beta";
    private static final String DEFAULT_MODEL = "gemini-2.5-flash";

    private final HttpClient httpClient;
    private final ObjectMapper om;
    private final String apiKey;
    private final String baseUrl;
    private final String model;

    public GeminiLlmClient(String apiKey, String baseUrl, String model) {
        this.apiKey = apiKey;
        this.baseUrl = (baseUrl == null || baseUrl.trim().isEmpty()) ? DEFAULT_BASE_URL : baseUrl.trim();
        this.model = (model == null || model.trim().isEmpty()) ? DEFAULT_MODEL : model.trim();
        this.httpClient = ProviderHttpTransport.newHttpClient();
        this.om = new ObjectMapper();
    }

    @Override
    public LLMResponse generate(String systemPrompt, List<LLMMessage> messages) throws Exception {
        // The key is checked before any payload is built, so a missing key fails with
        // IllegalStateException without a network call.
        requireApiKey();

        ObjectNode payload = buildTextPayload(systemPrompt, messages);
        String body = post(payload);
        JsonNode root = om.readTree(body);
        return new LLMResponse(extractText(root));
    }

    private ObjectNode buildTextPayload(String systemPrompt, List<LLMMessage> messages) {
        ObjectNode payload = om.createObjectNode();
        // A blank system prompt is left out entirely rather than sent as an empty instruction.
        if (systemPrompt != null && !systemPrompt.trim().isEmpty()) {
            payload.set("systemInstruction", singlePartContent(systemPrompt.trim()));
        }

        ArrayNode contents = om.createArrayNode();
        if (messages != null) {
            for (LLMMessage msg : messages) {
                // Null messages are skipped. A null content becomes an empty text part, so each
                // turn keeps a parts array.
                if (msg == null) continue;
                // Any role other than "assistant" (case-insensitive), including "system", is sent
                // as "user", because Gemini calls the assistant side "model".
                String gRole = "assistant".equalsIgnoreCase(msg.role()) ? "model" : "user";
                ObjectNode cn = om.createObjectNode();
                cn.put("role", gRole);

                ArrayNode parts = om.createArrayNode();
                parts.add(textPart(msg.content() != null ? msg.content() : ""));
                cn.set("parts", parts);
                contents.add(cn);
            }
        }

        payload.set("contents", contents);
        return payload;
    }

    private String post(ObjectNode payload) throws Exception {
        String json = om.writeValueAsString(payload);
        // With the defaults this becomes DEFAULT_BASE_URL +
        // "/models/gemini-2.5-flash:generateContent".
        String endpoint = baseUrl + "/models/" + model + ":generateContent";
        return ProviderHttpTransport.postJson(httpClient,
            ProviderHttpTransport.RequestSpec.builder("Gemini", endpoint, endpoint, json)
                .header("x-goog-api-key", apiKey)
                .build()).body();
    }

    private void requireApiKey() {
        if (apiKey == null || apiKey.trim().isEmpty()) {
            throw new IllegalStateException("Gemini API key is missing.");
        }
    }

    private String extractText(JsonNode root) throws Exception {
        // An error object in the response body becomes an exception carrying the API's message
        // text.
        if (root.has("error")) {
            throw new Exception("Gemini API error: " + root.path("error").path("message").asText());
        }

        // path() returns missing nodes instead of null, so a reply without candidates falls
        // through to "" rather than throwing. Only the first candidate is read, and within it only
        // the first part that has a text field.
        JsonNode parts = root.path("candidates").path(0).path("content").path("parts");
        if (parts.isArray()) {
            for (JsonNode part : parts) {
                if (part.has("text")) return part.path("text").asText("");
            }
        }
        return "";
    }

    private ObjectNode singlePartContent(String text) {
        ObjectNode part = om.createObjectNode();
        part.put("text", text);
        ArrayNode parts = om.createArrayNode();
        parts.add(part);
        ObjectNode content = om.createObjectNode();
        content.set("parts", parts);
        return content;
    }

    private ObjectNode textPart(String text) {
        ObjectNode part = om.createObjectNode();
        part.put("text", text);
        return part;
    }
}
