/*
 * Carries a normalized CyREST base URL for one request, taken from a non-blank override or
 * otherwise from the preferences.
 */
package org.cytoscape.cychat.internal.runtime;

public record RequestRuntimeConfig(String cyrestBaseUrl) {
    public RequestRuntimeConfig {
        cyrestBaseUrl = CyRestConfig.normalizeBaseUrl(cyrestBaseUrl);
    }

    public static RequestRuntimeConfig fromPreferences(AppPreferences prefs) {
        return new RequestRuntimeConfig(prefs != null ? prefs.getCyrestBaseUrl() : null);
    }

    public static RequestRuntimeConfig fromPreferences(AppPreferences prefs, String cyrestBaseUrlOverride) {
        // A blank override such as "  " falls through to the preferences; null preferences pass
        // null to the normalizer.
        if (cyrestBaseUrlOverride != null && !cyrestBaseUrlOverride.trim().isEmpty()) {
            return new RequestRuntimeConfig(cyrestBaseUrlOverride);
        }
        return fromPreferences(prefs);
    }
}
