/*
 * Default endpoint URLs for each provider, plus a lookup that picks one from a free-form provider
 * name.
 */
package org.cytoscape.cychat.internal.provider;

import java.util.Locale;

public final class LlmDefaults {
    private LlmDefaults() {
    }

    static final String OPENAI_BASE_URL = "https://api.openai.com/v1";
    static final String GEMINI_BASE_URL = "https://generativelanguage.googleapis.com/v1beta";
    static final String ANTHROPIC_BASE_URL = "https://api.anthropic.com";
    static final String MISTRAL_BASE_URL = "https://api.mistral.ai/v1";
    static final String DEEPSEEK_BASE_URL = "https://api.deepseek.com/v1";
    /**
     * Unlike the others, this default is a full chat path on the local machine, not a bare base
     * URL.
     */
    static final String OLLAMA_BASE_URL = "http://127.0.0.1:11434/api/chat";

    /**
     * Matches substrings of the trimmed, lower-cased name, checked in the order Gemini, Anthropic,
     * Mistral, DeepSeek, Ollama. For example, " My-Gemini-Pro " gives GEMINI_BASE_URL. A null name
     * or one with no match gives OPENAI_BASE_URL.
     */
    static String baseUrlForProvider(String provider) {
        if (provider == null) {
            return OPENAI_BASE_URL;
        }
        String normalized = provider.trim().toLowerCase(Locale.ROOT);
        if (normalized.contains("gemini")) {
            return GEMINI_BASE_URL;
        }
        if (normalized.contains("anthropic")) {
            return ANTHROPIC_BASE_URL;
        }
        if (normalized.contains("mistral")) {
            return MISTRAL_BASE_URL;
        }
        if (normalized.contains("deepseek")) {
            return DEEPSEEK_BASE_URL;
        }
        if (normalized.contains("ollama")) {
            return OLLAMA_BASE_URL;
        }
        return OPENAI_BASE_URL;
    }
}
