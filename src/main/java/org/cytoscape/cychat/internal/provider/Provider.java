package org.cytoscape.cychat.internal.provider;

import java.util.Locale;

/**
 * The LLM providers CyChat can talk to. {@link #id()} is the lowercase string stored in
 * preferences and session metadata and shown in the provider combo boxes.
 */
public enum Provider {
    ANTHROPIC("anthropic", "Anthropic", "https://console.anthropic.com/settings/keys"),
    OPENAI("openai", "OpenAI", "https://platform.openai.com/api-keys"),
    GEMINI("gemini", "Google Gemini", "https://aistudio.google.com/app/apikey"),
    MISTRAL("mistral", "Mistral", "https://console.mistral.ai/api-keys"),
    DEEPSEEK("deepseek", "DeepSeek", "https://platform.deepseek.com/api_keys"),
    OPENROUTER("openrouter", "OpenRouter", "https://openrouter.ai/keys"),
    /** Local server: no key console. */
    OLLAMA("ollama", "Ollama", null);

    private final String id;
    private final String displayName;
    private final String apiKeyConsoleUrl;

    Provider(String id, String displayName, String apiKeyConsoleUrl) {
        this.id = id;
        this.displayName = displayName;
        this.apiKeyConsoleUrl = apiKeyConsoleUrl;
    }

    /** Lowercase id, e.g. "openai". */
    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    /** Page where the user creates an API key, or null when the provider needs none (Ollama). */
    public String apiKeyConsoleUrl() {
        return apiKeyConsoleUrl;
    }

    /**
     * Never returns null. The id is trimmed and compared ignoring case, so " OpenAI" gives OPENAI.
     * Null, blank and unknown ids give OPENAI, the default provider of the preferences (and the
     * provider whose model is the final fallback of NewSessionDialog.defaultModelForProvider).
     */
    public static Provider fromId(String id) {
        if (id == null) return OPENAI;
        String normalized = id.trim().toLowerCase(Locale.ROOT);
        for (Provider p : values()) {
            if (p.id.equals(normalized)) return p;
        }
        return OPENAI;
    }
}
