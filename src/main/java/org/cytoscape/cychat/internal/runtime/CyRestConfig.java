package org.cytoscape.cychat.internal.runtime;

/**
 * The CyREST base URL: its default and its normalized form.
 */
public final class CyRestConfig {

    /** CyREST on the local Cytoscape, its default port. */
    private static final String DEFAULT_BASE_URL = "http://127.0.0.1:1234/v1";

    private CyRestConfig() {}

    /** The base URL used when none is configured. */
    public static String baseUrl() {
        return DEFAULT_BASE_URL;
    }

    /**
     * Trims the URL and drops trailing slashes; null or blank gives {@link #baseUrl()}. Never
     * null, and normalizing twice gives the same text.
     */
    public static String normalizeBaseUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return baseUrl();
        }
        String normalized = url.trim().replaceAll("/+$", "");
        return normalized.isEmpty() ? baseUrl() : normalized;
    }
}
