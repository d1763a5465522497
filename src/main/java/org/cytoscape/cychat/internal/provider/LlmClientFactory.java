/*
 * Builds an LLMClient from the saved agent settings and checks that an API key is set.
 */
package org.cytoscape.cychat.internal.provider;

import org.cytoscape.cychat.internal.runtime.AppPreferences;

public final class LlmClientFactory {
    private LlmClientFactory() {
    }

    public static LLMClient fromAgentPreferences(AppPreferences prefs) {
        AgentSettings s = AgentSettings.fromPrefs(prefs);
        // A blank model is passed on as null rather than as an empty string.
        String model = s.model.isEmpty() ? null : s.model;
        // The switch covers every Provider constant. Mistral, DeepSeek and OpenRouter reuse the
        // OpenAI-style client with their own base URL. Ollama takes its URL from settings.
        return switch (Provider.fromId(s.provider)) {
            case ANTHROPIC -> new AnthropicLlmClient(s.apiKey, null, model);
            case OPENAI -> new OpenAiLlmClient(s.apiKey, null, model);
            case GEMINI -> new GeminiLlmClient(s.apiKey, null, model);
            case MISTRAL -> new OpenAiLlmClient(s.apiKey, LlmDefaults.MISTRAL_BASE_URL, model);
            case DEEPSEEK -> new OpenAiLlmClient(s.apiKey, LlmDefaults.DEEPSEEK_BASE_URL, model);
            case OPENROUTER -> new OpenAiLlmClient(s.apiKey, "https://openrouter.ai/api/v1", model);
            case OLLAMA -> new OllamaLlmClient(s.apiKey, s.ollamaBaseUrl, model);
        };
    }

    public static String validateAgent(AppPreferences prefs) {
        AgentSettings s = AgentSettings.fromPrefs(prefs);
        // Returns null when a non-blank key exists, otherwise a message naming the provider; the
        // check is the same for every provider.
        return hasKey(s.apiKey) ? null : s.provider + " API key is missing.";
    }

    private static boolean hasKey(String key) {
        return key != null && !key.trim().isEmpty();
    }
}
