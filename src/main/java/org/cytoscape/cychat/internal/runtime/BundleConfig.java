/*
 * Reads optional bundle settings from cychat-bundle.properties on the classpath, or from a
 * supplied Properties, into a private copy, and fixes the locked flag once when the object is
 * built. Blank values count as absent in every lookup; AppPreferences uses the lock to decide
 * whether bundle values override the stored preferences.
 */
package org.cytoscape.cychat.internal.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Optional software bundle metadata read from
 * `cychat-bundle.properties` on the classpath. When `bundle.locked=true`,
 * the bundle values are authoritative.
 */
public final class BundleConfig {
    private static final Logger LOG = Logger.getLogger(BundleConfig.class.getName());
    /**
     * Locked only when the value is "true" in any letter case after trimming; any other value, or
     * no value, means unlocked.
     */
    private static final String LOCKED_KEY = "bundle.locked";

    private final Properties bundle;
    private final boolean locked;

    private BundleConfig(Properties bundle, boolean locked) {
        this.bundle = bundle;
        this.locked = locked;
    }

    public static BundleConfig loadFromClasspath() {
        Properties bundle = new Properties();
        try (InputStream in = BundleConfig.class.getResourceAsStream("/cychat-bundle.properties")) {
            // getResourceAsStream returns null when the resource is missing, which leaves an empty
            // bundle that is unlocked and has no defaults.
            if (in != null) {
                bundle.load(in);
            }
        } catch (IOException e) {
            // Optional file — ignore.
            LOG.log(Level.FINE, "Optional cychat-bundle.properties not loaded", e);
        }
        return fromProperties(bundle);
    }

    /** Test/injection seam: builds a BundleConfig from an explicit Properties. */
    public static BundleConfig fromProperties(Properties src) {
        // Copying means later changes to the caller's Properties do not affect this object; a null
        // source gives an empty bundle.
        Properties copy = new Properties();
        if (src != null) {
            copy.putAll(src);
        }
        boolean isLocked = "true".equalsIgnoreCase(copy.getProperty(LOCKED_KEY, "false").trim());
        return new BundleConfig(copy, isLocked);
    }

    public boolean isLocked() {
        return locked;
    }

    public String get(String key) {
        String v = bundle.getProperty(key);
        return v == null || v.trim().isEmpty() ? null : v.trim();
    }

    public String getOrElse(String key, String fallback) {
        String v = get(key);
        return v == null ? fallback : v;
    }

    /** True if the bundle defines any agent default. */
    public boolean hasAgentDefaults() {
        // bundle.locked alone does not count; at least one non-blank agent value is needed.
        return get("bundle.provider") != null
                || get("bundle.apiKey") != null
                || get("bundle.model") != null
                || get("bundle.ollamaBaseUrl") != null;
    }
}
