/*
 * Holds the trimmed, defaulted agent configuration and works out which stored preference supplies
 * the API key for a provider. fromPrefs reads the provider, asks resolveApiKeySelection for its
 * key, then hands everything to the constructor, which trims each string and fills a blank
 * provider with the Anthropic id and a blank server URL with a local default.
 * resolveApiKeySelection returns an ApiKeySelection that also names the preference field used and
 * a display label. Anthropic and OpenRouter fall back to the shared legacy key when their own key
 * is blank, while the other providers read only their own field.
 */
package org.cytoscape.cychat.internal.provider;

import org.cytoscape.cychat.internal.runtime.AppPreferences;

/**
 * Configuration settings for the agent runtime. Immutable.
 */
public final class AgentSettings {
    /** API key for the selected provider (may be empty for keyless endpoints). */
    public final String apiKey;
    /** Stable {@link Provider} id (see {@link Provider#id()}). */
    public final String provider;
    public final String model;
    /** Ollama-compatible server base URL; defaults to the local Ollama server. */
    public final String ollamaBaseUrl;

    public AgentSettings(String apiKey, String provider, String model, String ollamaBaseUrl) {
        // A null key becomes "" rather than staying null, so callers can test isEmpty without a
        // null check.
        this.apiKey = (apiKey != null) ? apiKey.trim() : "";
        // A whitespace-only provider such as "  " counts as missing and becomes the Anthropic id,
        // just like null.
        this.provider = (provider == null || provider.trim().isEmpty())
            ? Provider.ANTHROPIC.id() : provider.trim();
        this.model = (model != null) ? model.trim() : "";
        this.ollamaBaseUrl = (ollamaBaseUrl == null || ollamaBaseUrl.trim().isEmpty())
            ? "http://127.0.0.1:11434" : ollamaBaseUrl.trim();
    }

    /** Builds settings from app preferences (never null, defaults applied). */
    public static AgentSettings fromPrefs(AppPreferences prefs) {
        String provider = prefs.getAgentProvider();
        String apiKey = resolveApiKey(prefs, provider);
        return new AgentSettings(apiKey, provider, prefs.getAgentModel(), prefs.getAgentOllamaBaseUrl());
    }

    /**
     * Preference API key for the provider, with the legacy
     * {@code agentApiKey} only providing compatibility for Anthropic and OpenRouter.
     */
    public static String resolveApiKey(AppPreferences prefs, String provider) {
        return resolveApiKeySelection(prefs, provider).apiKey;
    }

    /**
     * A null prefs yields an empty selection labelled "None". Otherwise sourceId names the
     * preference field the key came from, or would come from, even when the key itself is empty.
     */
    public static ApiKeySelection resolveApiKeySelection(AppPreferences prefs, String provider) {
        if (prefs == null) {
            return new ApiKeySelection("", "", "None", false);
        }

        return switch (Provider.fromId(provider)) {
            case ANTHROPIC -> {
                String dedicated = normalizedOrEmpty(prefs.getAnthropicApiKey());
                // The dedicated key wins, and the legacy key is consulted only when the dedicated
                // one is blank after trimming.
                if (!dedicated.isEmpty()) {
                    yield new ApiKeySelection(dedicated, "anthropicApiKey", "Anthropic key", false);
                }
                String legacy = normalizedOrEmpty(prefs.getAgentApiKey());
                // With neither key set, the result still names the dedicated field so the user can
                // be pointed to it. The legacy flag is true only when the shared key was actually
                // used.
                yield !legacy.isEmpty()
                    ? new ApiKeySelection(legacy, "agentApiKey", "Legacy agent key", true)
                    : new ApiKeySelection("", "anthropicApiKey", "Anthropic key", false);
            }
            case DEEPSEEK -> directSelection(prefs.getDeepSeekApiKey(), "deepseekApiKey", "DeepSeek key");
            case GEMINI -> directSelection(prefs.getGeminiApiKey(), "geminiApiKey", "Gemini key");
            case MISTRAL -> directSelection(prefs.getMistralApiKey(), "mistralApiKey", "Mistral key");
            // OpenAI's key is read from the field named apiKey, not from a provider-specific name.
            case OPENAI -> directSelection(prefs.getOpenAiApiKey(), "apiKey", "OpenAI key");
            case OPENROUTER -> {
                String dedicated = normalizedOrEmpty(prefs.getOpenRouterApiKey());
                if (!dedicated.isEmpty()) {
                    yield new ApiKeySelection(dedicated, "openrouterApiKey", "OpenRouter key", false);
                }
                String legacy = normalizedOrEmpty(prefs.getAgentApiKey());
                yield !legacy.isEmpty()
                    ? new ApiKeySelection(legacy, "agentApiKey", "Legacy agent key", true)
                    : new ApiKeySelection("", "openrouterApiKey", "OpenRouter key", false);
            }
            case OLLAMA -> directSelection(prefs.getOllamaApiKey(), "ollamaApiKey", "Ollama key");
        };
    }

    private static ApiKeySelection directSelection(
        String value, String sourceId, String displayName) {
        return new ApiKeySelection(normalizedOrEmpty(value), sourceId, displayName, false);
    }

    private static String normalizedOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    public static final class ApiKeySelection {
        public final String apiKey;
        public final String sourceId;
        public final String displayName;
        public final boolean legacy;

        /**
         * Trimming again here means hasKey treats a whitespace-only key as no key at all.
         */
        ApiKeySelection(String apiKey, String sourceId, String displayName, boolean legacy) {
            this.apiKey = apiKey != null ? apiKey.trim() : "";
            this.sourceId = sourceId != null ? sourceId : "";
            this.displayName = displayName != null ? displayName : "";
            this.legacy = legacy;
        }

        public boolean hasKey() {
            return !apiKey.isEmpty();
        }
    }
}
