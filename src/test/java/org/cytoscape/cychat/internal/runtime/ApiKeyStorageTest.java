/*
 * Checks where AppPreferences puts an API key when it saves, and that a second AppPreferences
 * opened on the same directory reads the key back. One test runs only when the platform store
 * reports itself unavailable and inspects the file text. One hands in a map-backed SecretStore.
 * One makes prefs.properties unreadable and checks that construction leaves its bytes alone.
 */
package org.cytoscape.cychat.internal.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * P4, Settings: the API key as SettingsDialog writes it (setXxxApiKey, then save) is kept in the
 * OS secret store, else encrypted in prefs.properties; a cleared field (null) removes it.
 */
class ApiKeyStorageTest {
    /**
     * Distinctive enough that a plain substring search proves the file never holds it in clear.
     */
    private static final String KEY = "sk-test-0123456789abcdef";

    @TempDir
    Path dir;

    /**
     * Reads the file as ISO-8859-1 text, so the assertions see the bytes exactly as written.
     */
    private String prefsText() throws Exception {
        return Files.readString(dir.resolve("prefs.properties"), StandardCharsets.ISO_8859_1);
    }

    @Test
    void withoutSecretStoreKeyIsEncryptedInPrefsAndBlankClearsIt() throws Exception {
        SecretStore store = PlatformSecretStore.createDefault();
        // Only where no OS store works (no secret-tool here), so the test never writes a real keyring.
        assumeFalse(store.isAvailable(), "an OS secret store is available");

        AppPreferences prefs = new AppPreferences(dir, store, new Properties());
        prefs.setOpenAiApiKey(KEY);
        prefs.save();

        assertFalse(prefsText().contains(KEY), "plaintext key on disk");
        // The Java literal yields the regex enc\\:v1\\:, which matches enc\:v1\: because
        // Properties escapes colons when it stores. (?s) lets the dots span lines, and (?m:^)
        // anchors apiKey= to the start of any line.
        assertTrue(prefsText().matches("(?s).*(?m:^)apiKey=enc\\\\:v1\\\\:.*"), prefsText());
        // A fresh instance has no cached value, so this passes only if the stored value turns back
        // into KEY.
        assertEquals(KEY, new AppPreferences(dir, store, new Properties()).getOpenAiApiKey());

        // SettingsDialog passes null for an emptied key field.
        prefs.setOpenAiApiKey(null);
        prefs.save();
        // No line may start with apiKey= at all, so the entry is removed rather than kept empty.
        assertFalse(prefsText().matches("(?s).*(?m:^)apiKey=.*"), prefsText());
        assertNull(new AppPreferences(dir, store, new Properties()).getOpenAiApiKey());
    }

    @Test
    void workingSecretStoreHoldsTheKeyAndPrefsDoNot() throws Exception {
        Map<String, String> kept = new HashMap<>();
        // Always reports itself available, so the preferences take the store path; put records and
        // succeeds, and delete reports whether an entry existed.
        SecretStore store = new SecretStore() {
            public String get(String id) { return kept.get(id); }
            public boolean put(String id, String v) { kept.put(id, v); return true; }
            public boolean delete(String id) { return kept.remove(id) != null; }
            public boolean isAvailable() { return true; }
            public String backendName() { return "in-memory"; }
            public String availabilityMessage() { return ""; }
        };

        AppPreferences prefs = new AppPreferences(dir, store, new Properties());
        prefs.setGeminiApiKey(KEY);
        prefs.save();

        // "gemini" is the id the preferences hand to the store for this key.
        assertEquals(KEY, kept.get("gemini"));
        assertFalse(prefsText().contains("geminiApiKey"), prefsText());
        assertEquals(KEY, new AppPreferences(dir, store, new Properties()).getGeminiApiKey());
    }

    @Test
    void unreadablePrefsFileIsNotOverwrittenAtStartup() throws Exception {
        Path file = dir.resolve("prefs.properties");
        Files.writeString(file, "agentProvider=ollama\napiKey=sk-kept\n", StandardCharsets.ISO_8859_1);
        // Write-only, so reading fails with an I/O error while a write would still succeed.
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("-w-------"));
        // A user who can still read the file, such as root, would not hit the read error, so the
        // test is skipped.
        assumeFalse(Files.isReadable(file), "file permissions do not bind this user (root)");

        // Construction alone is the startup step under test; nothing is saved explicitly.
        new AppPreferences(dir, null, new Properties());

        // Read permission comes back first so that prefsText can open the file.
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
        // Identical text shows the failed read did not lead to the file being rewritten.
        assertEquals("agentProvider=ollama\napiKey=sk-kept\n", prefsText());
    }
}
