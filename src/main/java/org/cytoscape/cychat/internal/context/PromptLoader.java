package org.cytoscape.cychat.internal.context;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Loads prompt templates and API references from classpath resources.
 *
 * <p>The system template has its {@code {{PY4CYTOSCAPE_REFERENCE}}} placeholder replaced with the
 * API reference. System prompts are built with {{DISCOVERY_CONTEXT}},
 * {{ERROR_PATTERNS}}, and {{SESSION_MEMORY}} injected at runtime.
 */
public final class PromptLoader {

    /**
     * volatile lets the unlocked null check in the getters see only fully assigned strings.
     */
    private static volatile String cachedSystemTemplate;
    private static volatile String cachedApiReference;

    private PromptLoader() {
    }

    /**
     * Load a classpath resource as UTF-8 text.
     *
     * @param resourcePath absolute classpath path (e.g. /prompts/system_prompt.md)
     * @return resource contents, never null
     */
    public static String loadResource(final String resourcePath) {
        // A missing resource gives a null stream, which is turned into an UncheckedIOException, so
        // callers handle no checked exception.
        try (InputStream is = PromptLoader.class.getResourceAsStream(resourcePath)) {
            if (is == null) {
                throw new IOException("Resource not found: " + resourcePath);
            }
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Load and cache the system prompt template with reference inlined.
     *
     * @return system prompt template with {{PY4CYTOSCAPE_REFERENCE}} replaced
     */
    static String getSystemTemplate() {
        if (cachedSystemTemplate == null) {
            synchronized (PromptLoader.class) {
                if (cachedSystemTemplate == null) {
                    final String template = loadResource("/prompts/system_prompt.md");
                    // getApiReference takes the same class lock; the lock is re-entrant, so this
                    // nested call cannot deadlock.
                    final String apiRef = getApiReference();
                    // This is a literal, all-occurrences replace. Runtime placeholders are filled
                    // later, so any that appear inside the reference text are filled too.
                    cachedSystemTemplate = template.replace("{{PY4CYTOSCAPE_REFERENCE}}", apiRef);
                }
            }
        }
        return cachedSystemTemplate;
    }

    /**
     * Load and cache the py4cytoscape API reference.
     *
     * @return API reference markdown text
     */
    static String getApiReference() {
        if (cachedApiReference == null) {
            synchronized (PromptLoader.class) {
                if (cachedApiReference == null) {
                    cachedApiReference = loadResource("/references/py4cytoscape_api.md");
                }
            }
        }
        return cachedApiReference;
    }

    /**
     * Assemble the full system prompt with runtime context injected.
     *
     * @param discoveryContext live app/network discovery summary, may be empty
     * @param errorPatterns error pattern context text, may be empty
     * @param sessionMemory session memory text, may be empty
     * @return fully composed system prompt
     */
    public static String buildSystemPrompt(
            final String discoveryContext,
            final String errorPatterns,
            final String sessionMemory) {
        final String template = getSystemTemplate();
        // Each placeholder is replaced literally everywhere it occurs; null context becomes "" and
        // other values are trimmed.
        return template
                .replace("{{DISCOVERY_CONTEXT}}", safe(discoveryContext))
                .replace("{{ERROR_PATTERNS}}", safe(errorPatterns))
                .replace("{{SESSION_MEMORY}}", safe(sessionMemory));
    }

    /** Return non-null trimmed text. */
    private static String safe(final String value) {
        return value == null ? "" : value.trim();
    }

    /** Drop cached resources so the next access reloads from classpath. */
    static void clearCache() {
        // Both caches are cleared under the lock, so the next getSystemTemplate reloads the
        // template and the reference together.
        synchronized (PromptLoader.class) {
            cachedSystemTemplate = null;
            cachedApiReference = null;
        }
    }
}
