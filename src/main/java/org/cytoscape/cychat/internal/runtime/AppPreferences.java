/*
 * Keeps CyChat settings in one Properties map loaded from prefs.properties under a config
 * directory, and routes API keys through a SecretStorageManager that shares that same map and gets
 * save as its persistence callback. The constructor runs in a fixed order: resolve the file path,
 * create the directory, load, read the bundle, build the secret manager, migrate the schema, then
 * move plaintext keys into the store and re-encrypt legacy plaintext keys, saving after each step
 * that reports a change. Agent getters ask BundleConfig first when it is locked and only fall back
 * to it otherwise. Plain setters change memory only, so callers must call save() to persist.
 */
package org.cytoscape.cychat.internal.runtime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Logger;

import org.cytoscape.cychat.internal.context.MemoryService;
import org.cytoscape.cychat.internal.provider.Provider;
import org.cytoscape.cychat.internal.sandbox.python.SandboxSettings;
import org.cytoscape.cychat.internal.ui.UiSettings;

/**
 * Production preferences/config seam for secrets, endpoint configuration, provider
 * selection, memory, and sandbox settings.
 */
public class AppPreferences {
    private static final Logger LOG = Logger.getLogger(AppPreferences.class.getName());
    /**
     * Target schema version for migratePreferencesIfNeeded; raising it without adding a matching
     * branch to applyPrefsMigration makes the constructor throw IllegalStateException.
     */
    public static final int PREFS_SCHEMA_VERSION = 1;
    private static final String PREFS_SCHEMA_VERSION_PROP = "prefsSchemaVersion";
    private static final String PRIVACY_NOTICE_ACK_PROP = "privacyNoticeAcknowledged";
    private static final String SECRET_PLAINTEXT_ACK_PROP = "secretPlaintextAcknowledged";

    /**
     * Used only by the no-argument constructor; tests and other callers pass their own directory.
     */
    private static final Path DEFAULT_CONFIG_DIR = Paths.get(
            System.getProperty("user.home"),
            "CytoscapeConfiguration",
            "3",
            "apps",
            "cychat"
    );

    /**
     * Property names under which each key may sit as plaintext in props; each one is paired with
     * the secret id below in allPlaintextSecretMappings.
     */
    private static final String OPENAI_KEY_PROP = "apiKey";
    private static final String GEMINI_KEY_PROP = "geminiApiKey";
    private static final String ANTHROPIC_KEY_PROP = "anthropicApiKey";
    private static final String OPENROUTER_KEY_PROP = "openrouterApiKey";
    private static final String MISTRAL_KEY_PROP = "mistralApiKey";
    private static final String DEEPSEEK_KEY_PROP = "deepseekApiKey";
    private static final String OLLAMA_KEY_PROP = "ollamaApiKey";
    private static final String AGENT_KEY_PROP = "agentApiKey";

    private static final String OPENAI_SECRET_ID = "openai";
    private static final String GEMINI_SECRET_ID = "gemini";
    private static final String ANTHROPIC_SECRET_ID = "anthropic";
    private static final String OPENROUTER_SECRET_ID = "openrouter";
    private static final String MISTRAL_SECRET_ID = "mistral";
    private static final String DEEPSEEK_SECRET_ID = "deepseek";
    private static final String OLLAMA_SECRET_ID = "ollama";
    private static final String AGENT_SECRET_ID = "agent";
    /**
     * Shared by reference with SecretStorageManager, so key writes made through it land in this
     * same map and are persisted by save().
     */
    private final Properties props = new Properties();
    private final Path prefsPath;
    private final SecretStorageManager secrets;
    private final BundleConfig bundle;
    /** Set when prefs.properties exists but could not be read; save() then leaves the file alone. */
    private boolean loadFailed;

    public AppPreferences() {
        this(DEFAULT_CONFIG_DIR, PlatformSecretStore.createDefault(), null);
    }

    /**
     * If a private directory cannot be created, a plain mkdirs is tried so that load and save can
     * still reach the file.
     */
    public AppPreferences(Path configDir, SecretStore secretStore, Properties bundleOverride) {
        this.prefsPath = configDir.resolve("prefs.properties");
        try {
            FilePermissionSupport.ensurePrivateDirectory(configDir);
        } catch (IOException ignoredCreate) {
            new File(configDir.toString()).mkdirs();
        }
        // Must run before the migrations below, which read and rewrite the loaded values.
        load();
        this.bundle = bundleOverride != null
                ? BundleConfig.fromProperties(bundleOverride)
                : BundleConfig.loadFromClasspath();
        // The device key file sits next to prefs.properties in the same config directory.
        DeviceKeyStore devKey = new DeviceKeyStore(configDir.resolve(".devkey"));
        this.secrets = new SecretStorageManager(secretStore, props, this::save, devKey);
        migratePreferencesIfNeeded();
        // The secret store migration runs after the schema migration, and each later step saves
        // only when it reports that it changed props.
        if (secrets.migrateExistingPlaintextSecretsIntoStore(
                allPlaintextSecretMappings(), OLLAMA_SECRET_ID)) {
            save();
        }
        if (secrets.reencryptLegacyPlaintextSecrets(allPlaintextSecretMappings())) {
            save();
        }
    }

    /** True when preferences are locked by a bundle. */
    public boolean isBundleLocked() { return bundle.isLocked(); }

    private void load() {
        // A missing or unreadable file leaves props empty, so every getter returns its default. An
        // existing file that cannot be read is kept from being overwritten by save().
        try (FileInputStream in = new FileInputStream(prefsPath.toFile())) {
            props.load(in);
        } catch (IOException ignored) {
            // Files.exists separates a first run (no file, so saving is allowed) from an existing
            // file that could not be read (saving is blocked for the life of this object).
            loadFailed = Files.exists(prefsPath);
        }
    }

    /**
     * Props are serialised in memory first so the file is written in a single call. A failed write
     * is only logged, and the in-memory values keep the change. Nothing is written when the
     * existing file could not be read at load, so its stored settings are not lost.
     */
    public void save() {
        if (loadFailed) {
            return;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            props.store(out, "CyChat Preferences");
            // TRUNCATE_EXISTING keeps a shorter new file from leaving the tail of the old content
            // behind.
            FilePermissionSupport.writeBytesPrivate(
                    prefsPath,
                    out.toByteArray(),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE
            );
        } catch (IOException e) {
            LOG.warning("Failed to save preferences: " + e.getMessage());
        }
    }

    public String getOpenAiApiKey() {
        return secrets.read(OPENAI_KEY_PROP, OPENAI_SECRET_ID);
    }

    public void setOpenAiApiKey(String apiKey) {
        secrets.write(OPENAI_KEY_PROP, OPENAI_SECRET_ID, apiKey, true);
    }

    /** Returns a stable per-installation UUID (generated once, persisted). */
    public String getUuid() {
        // A getter with a side effect: the first call creates and saves the id. If loadFailed is
        // set, save does nothing, so the id lives only in memory and a new one is made on the next
        // run.
        String uuid = props.getProperty("uuid");
        if (uuid == null || uuid.trim().isEmpty()) {
            uuid = UUID.randomUUID().toString();
            props.setProperty("uuid", uuid);
            save();
        }
        return uuid;
    }

    public void setOpenAiCompatibleBaseUrl(String baseUrl) {
        setPlain("baseUrlOpenAiCompatible", normalizeUrl(baseUrl));
    }

    public String getOpenAiCompatibleBaseUrl() {
        String value = props.getProperty("baseUrlOpenAiCompatible");
        if (value == null || value.trim().isEmpty()) {
            // Falls back to the legacy shared "baseUrl", returned untrimmed and possibly null;
            // getOllamaBaseUrl does the same.
            return props.getProperty("baseUrl");
        }
        return value.trim();
    }

    public void setOllamaBaseUrl(String baseUrl) {
        setPlain("baseUrlOllama", normalizeUrl(baseUrl));
    }

    public String getOllamaBaseUrl() {
        String value = props.getProperty("baseUrlOllama");
        if (value == null || value.trim().isEmpty()) {
            return props.getProperty("baseUrl");
        }
        return value.trim();
    }

    public void setCyrestBaseUrl(String baseUrl) {
        setPlain("cyrestBaseUrl", normalizeUrl(baseUrl));
    }

    public String getCyrestBaseUrl() {
        String value = props.getProperty("cyrestBaseUrl");
        if (value == null || value.trim().isEmpty()) {
            // Default used whenever the key is missing or blank.
            return "http://127.0.0.1:1234/v1";
        }
        return value.trim();
    }

    public void setBundledMcpExecutablePath(String executablePath) {
        setPlain("bundledMcpExecutablePath", executablePath);
    }

    public String getBundledMcpExecutablePath() {
        String value = props.getProperty("bundledMcpExecutablePath");
        // Returns an empty string rather than null when unset.
        return value == null ? "" : value.trim();
    }

    public String getGeminiApiKey() {
        return secrets.read(GEMINI_KEY_PROP, GEMINI_SECRET_ID);
    }

    public void setGeminiApiKey(String apiKey) {
        secrets.write(GEMINI_KEY_PROP, GEMINI_SECRET_ID, apiKey, true);
    }

    public String getAnthropicApiKey() {
        return secrets.read(ANTHROPIC_KEY_PROP, ANTHROPIC_SECRET_ID);
    }

    public void setAnthropicApiKey(String apiKey) {
        secrets.write(ANTHROPIC_KEY_PROP, ANTHROPIC_SECRET_ID, apiKey, true);
    }

    public String getOpenRouterApiKey() {
        return secrets.read(OPENROUTER_KEY_PROP, OPENROUTER_SECRET_ID);
    }

    public void setOpenRouterApiKey(String apiKey) {
        secrets.write(OPENROUTER_KEY_PROP, OPENROUTER_SECRET_ID, apiKey, true);
    }

    public String getMistralApiKey() {
        return secrets.read(MISTRAL_KEY_PROP, MISTRAL_SECRET_ID);
    }

    public void setMistralApiKey(String apiKey) {
        secrets.write(MISTRAL_KEY_PROP, MISTRAL_SECRET_ID, apiKey, true);
    }

    public String getDeepSeekApiKey() {
        return secrets.read(DEEPSEEK_KEY_PROP, DEEPSEEK_SECRET_ID);
    }

    public void setDeepSeekApiKey(String apiKey) {
        secrets.write(DEEPSEEK_KEY_PROP, DEEPSEEK_SECRET_ID, apiKey, true);
    }

    public String getOllamaApiKey() {
        return secrets.read(OLLAMA_KEY_PROP, OLLAMA_SECRET_ID);
    }

    public void setOllamaApiKey(String apiKey) {
        secrets.write(OLLAMA_KEY_PROP, OLLAMA_SECRET_ID, apiKey, true);
    }

    /**
     * Same value as the Ollama key; both read and write the same property and secret id.
     */
    public String getLocalApiKey() {
        return getOllamaApiKey();
    }

    public void setLocalApiKey(String apiKey) {
        setOllamaApiKey(apiKey);
    }

    public String getApiProvider() {
        return props.getProperty("apiProvider", "OpenAI");
    }

    public void setApiProvider(String apiProvider) {
        // Null removes the key so the getter returns "OpenAI" again; unlike setAgentProvider, a
        // blank string is stored as it is.
        if (apiProvider == null) {
            props.remove("apiProvider");
        } else {
            props.setProperty("apiProvider", apiProvider);
        }
    }

    public boolean getExecuteMode() {
        // Execute mode is disabled; always reports false.
        return false;
    }

    public void setExecuteMode(boolean executeMode) {
        // Execute mode is disabled; writes are ignored.
    }


    /**
     * Locked: a non-blank bundle.apiKey wins over the stored secret. Unlocked: a non-blank stored
     * secret wins, otherwise bundle.apiKey, which may be null.
     */
    public String getAgentApiKey() {
        if (bundle.isLocked()) return bundle.getOrElse("bundle.apiKey", secrets.read(AGENT_KEY_PROP, AGENT_SECRET_ID));
        String v = secrets.read(AGENT_KEY_PROP, AGENT_SECRET_ID);
        return (v != null && !v.trim().isEmpty()) ? v : bundle.get("bundle.apiKey");
    }

    public void setAgentApiKey(String apiKey) {
        // Writes are dropped silently while the bundle is locked; the agent setters below follow
        // the same rule.
        if (bundle.isLocked()) return;
        secrets.write(AGENT_KEY_PROP, AGENT_SECRET_ID, apiKey, true);
    }

    public String getAgentProvider() {
        if (bundle.isLocked()) return bundle.getOrElse("bundle.provider", props.getProperty("agentProvider", Provider.OPENAI.id()));
        String v = props.getProperty("agentProvider");
        // A blank stored provider falls back to bundle.provider, then to the OPENAI provider id.
        return (v != null && !v.trim().isEmpty()) ? v : bundle.getOrElse("bundle.provider", Provider.OPENAI.id());
    }

    public void setAgentProvider(String provider) {
        if (bundle.isLocked()) return;
        if (provider == null || provider.trim().isEmpty()) {
            props.remove("agentProvider");
        } else {
            props.setProperty("agentProvider", provider.trim());
        }
    }

    public String getAgentModel() {
        // A per-provider model is checked first and wins even when the bundle is locked, so
        // bundle.model only applies when no model is stored for the active provider.
        String providerSpecific = getAgentModelForProvider(getAgentProvider());
        if (providerSpecific != null && !providerSpecific.trim().isEmpty()) {
            return providerSpecific.trim();
        }
        if (bundle.isLocked()) return bundle.getOrElse("bundle.model", props.getProperty("agentModel", ""));
        String v = props.getProperty("agentModel");
        return (v != null && !v.trim().isEmpty()) ? v : bundle.getOrElse("bundle.model", "");
    }

    public void setAgentModel(String model) {
        if (bundle.isLocked()) return;
        if (model == null || model.trim().isEmpty()) {
            props.remove("agentModel");
        } else {
            props.setProperty("agentModel", model.trim());
        }
        // Writes both the legacy "agentModel" key and the per-provider key for the current
        // provider, so either lookup path in getAgentModelForProvider finds the value.
        setAgentModelForProvider(getAgentProvider(), model);
    }

    public String getAgentModelForProvider(String provider) {
        String key = agentModelPropertyKey(provider);
        String value = props.getProperty(key);
        if (value != null && !value.trim().isEmpty()) {
            return value.trim();
        }
        // The legacy "agentModel" value is used only for the active provider, so switching
        // providers does not carry that model over to a provider that has no model of its own.
        String normalized = normalizeProviderKey(provider);
        String activeProvider = normalizeProviderKey(getAgentProvider());
        if (normalized.equals(activeProvider)) {
            String legacy = props.getProperty("agentModel");
            if (legacy != null && !legacy.trim().isEmpty()) {
                return legacy.trim();
            }
        }
        return "";
    }

    public void setAgentModelForProvider(String provider, String model) {
        if (bundle.isLocked()) return;
        String key = agentModelPropertyKey(provider);
        if (model == null || model.trim().isEmpty()) {
            props.remove(key);
        } else {
            props.setProperty(key, model.trim());
        }
    }

    public String getAgentOllamaBaseUrl() {
        // Same lock precedence as the other agent getters, with the local Ollama URL as the final
        // default.
        if (bundle.isLocked()) return bundle.getOrElse("bundle.ollamaBaseUrl", props.getProperty("agentOllamaBaseUrl", "http://127.0.0.1:11434"));
        String v = props.getProperty("agentOllamaBaseUrl");
        return (v != null && !v.trim().isEmpty()) ? v : bundle.getOrElse("bundle.ollamaBaseUrl", "http://127.0.0.1:11434");
    }

    public void setAgentOllamaBaseUrl(String url) {
        if (bundle.isLocked()) return;
        if (url == null || url.trim().isEmpty()) {
            props.remove("agentOllamaBaseUrl");
        } else {
            props.setProperty("agentOllamaBaseUrl", url.trim());
        }
    }

    /** True when bundle defaults are present. */
    public boolean hasBundleDefaults() { return bundle.hasAgentDefaults(); }

    /** Clears prefs-stored agent values so getters fall back to bundle defaults. */
    public void resetToBundle() {
        // Clears the plaintext property and the secret store entry for the agent key, plus every
        // per-provider model key, then saves. The lock is not checked here.
        props.remove("agentApiKey");
        secrets.delete(AGENT_SECRET_ID);
        props.remove("agentProvider");
        props.remove("agentModel");
        // Properties keys are Objects, so the instanceof guard comes before the prefix test;
        // removeIf deletes entries directly from the backing map.
        props.keySet().removeIf(k -> k instanceof String && ((String) k).startsWith("agentModel."));
        props.remove("agentOllamaBaseUrl");
        save();
    }


    public SandboxSettings sandboxSettings() {
        // Python auto-approval defaults to true when the key is absent.
        return new SandboxSettings(
                readBool("autoApprovePython", true)
        );
    }

    public UiSettings uiSettings() {
        return new UiSettings(
                readBool("showDeveloperDetailsByDefault"),
                readBool(PRIVACY_NOTICE_ACK_PROP),
                isUsingPlaintextSecretFallback() && !hasAcknowledgedPlaintextSecretFallback()
        );
    }

    public void setShowDeveloperDetailsByDefault(boolean show) {
        // Memory only; nothing is saved until some later call to save().
        props.setProperty("showDeveloperDetailsByDefault", String.valueOf(show));
    }


    public void setAutoApprovePython(boolean autoApprove) {
        if (bundle.isLocked()) return;
        props.setProperty("autoApprovePython", String.valueOf(autoApprove));
    }

    private boolean readBool(String key) {
        return readBool(key, false);
    }

    private boolean readBool(String key, boolean defaultValue) {
        String v = props.getProperty(key, String.valueOf(defaultValue));
        // Only "true" in any letter case, ignoring surrounding spaces, counts as true, so "yes" or
        // "1" read as false; a missing key uses defaultValue.
        return "true".equalsIgnoreCase(v.trim());
    }

    public void acknowledgePrivacyNotice() {
        this.props.setProperty(PRIVACY_NOTICE_ACK_PROP, "true");
        // Saves at once so the acknowledgement survives a restart.
        save();
    }

    public Path getMemoryDbPath() {
        return AppPaths.getMemoryDbPath();
    }

    public MemoryService createMemoryService() throws Exception {
        // The database path comes from AppPaths under the user's home and does not depend on the
        // configDir passed to the constructor.
        return MemoryService.sqlite(getMemoryDbPath());
    }

    public boolean isSecretStoreAvailable() {
        return this.secrets.isAvailable();
    }

    public boolean isUsingPlaintextSecretFallback() {
        return !this.secrets.isAvailable();
    }

    public String getSecretStorageSummary() {
        if (this.secrets.isAvailable()) {
            return "API keys are stored in " + this.secrets.backendName() + ".";
        }
        return "OS secret storage unavailable; API keys fall back to local plaintext preferences.";
    }

    public String getSecretStorageDetail() {
        return this.secrets.availabilityMessage();
    }

    public boolean hasAcknowledgedPlaintextSecretFallback() {
        return "true".equalsIgnoreCase(this.props.getProperty(SECRET_PLAINTEXT_ACK_PROP, "false"));
    }

    public void markPlaintextSecretFallbackAcknowledged() {
        // Skipping the work when the flag is already set avoids rewriting the file on every call.
        if (hasAcknowledgedPlaintextSecretFallback()) {
            return;
        }
        this.props.setProperty(SECRET_PLAINTEXT_ACK_PROP, "true");
        save();
    }

    public boolean shouldNotifyPlaintextSecretFallback() {
        if (isUsingPlaintextSecretFallback() && !hasAcknowledgedPlaintextSecretFallback()) {
            return true;
        }
        return false;
    }

    public String getPrefsSchemaVersionForTest() {
        return props.getProperty(PREFS_SCHEMA_VERSION_PROP);
    }

    public String getRawPreferenceForTest(String key) {
        return props.getProperty(key);
    }

    /**
     * Write a non-secret key as plain text; blank values remove the key.
     */
    private void setPlain(String key, String value) {
        if (value == null || value.trim().isEmpty()) {
            props.remove(key);
        } else {
            props.setProperty(key, value.trim());
        }
    }

    private String normalizeUrl(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return value.trim().replaceAll("/+$", "");
    }

private void migratePreferencesIfNeeded() {
        // Example: a file with no schema property reads as 0, so the loop calls
        // applyPrefsMigration(1), version becomes 1, and the result is saved. At version 1 the
        // loop is skipped and nothing is written.
        int current = readPrefsSchemaVersion();
        // A newer file is left untouched so that its unknown values are not downgraded or
        // overwritten.
        if (current > PREFS_SCHEMA_VERSION) {
            LOG.warning("Preferences schema version " + current
                    + " is newer than supported version " + PREFS_SCHEMA_VERSION
                    + "; continuing in compatibility mode.");
            return;
        }

        boolean changed = false;
        int version = current;
        while (version < PREFS_SCHEMA_VERSION) {
            int next = version + 1;
            changed |= applyPrefsMigration(next);
            version = next;
        }
        // Reads the property again so the stored version is written even if a migration step did
        // not set it.
        if (version != readPrefsSchemaVersion()) {
            props.setProperty(PREFS_SCHEMA_VERSION_PROP, Integer.toString(version));
            changed = true;
        }
        if (changed) {
            save();
        }
    }

    private int readPrefsSchemaVersion() {
        // A missing, blank or non-numeric value counts as 0, so every migration runs again and the
        // bad value is replaced.
        String raw = trimToNull(props.getProperty(PREFS_SCHEMA_VERSION_PROP));
        if (raw == null) {
            return 0;
        }
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException invalid) {
            LOG.warning("Invalid preferences schema version '" + raw + "'; resetting to version 0");
            return 0;
        }
    }

    private boolean applyPrefsMigration(int targetVersion) {
        if (targetVersion == 1) {
            removeLegacyBaseUrlAliasIfRedundant();
            props.setProperty(PREFS_SCHEMA_VERSION_PROP, Integer.toString(targetVersion));
            return true;
        }
        throw new IllegalStateException("Missing preferences migration for version " + targetVersion);
    }

    /**
     * "baseUrl" is dropped only when both specific URLs equal it after trimming. The URL getters
     * fall back to "baseUrl" when their own key is blank, so removing it in any other case would
     * change what one of them returns.
     */
    private boolean removeLegacyBaseUrlAliasIfRedundant() {
        String legacy = trimToNull(props.getProperty("baseUrl"));
        String openAi = trimToNull(props.getProperty("baseUrlOpenAiCompatible"));
        String ollama = trimToNull(props.getProperty("baseUrlOllama"));
        if (legacy == null) {
            return false;
        }
        boolean matchesOpenAi = legacy.equals(openAi);
        boolean matchesOllama = legacy.equals(ollama);
        if (matchesOpenAi && matchesOllama) {
            props.remove("baseUrl");
            return true;
        }
        return false;
    }

/**
 * The LinkedHashMap keeps the eight property-to-id pairs in insertion order, and a new map is
 * built on every call.
 */
private static Map<String, String> allPlaintextSecretMappings() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put(OPENAI_KEY_PROP, OPENAI_SECRET_ID);
        m.put(GEMINI_KEY_PROP, GEMINI_SECRET_ID);
        m.put(ANTHROPIC_KEY_PROP, ANTHROPIC_SECRET_ID);
        m.put(OPENROUTER_KEY_PROP, OPENROUTER_SECRET_ID);
        m.put(MISTRAL_KEY_PROP, MISTRAL_SECRET_ID);
        m.put(DEEPSEEK_KEY_PROP, DEEPSEEK_SECRET_ID);
        m.put(AGENT_KEY_PROP, AGENT_SECRET_ID);
        m.put(OLLAMA_KEY_PROP, OLLAMA_SECRET_ID);
        return m;
    }

    private String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private String agentModelPropertyKey(String provider) {
        // resetToBundle finds these keys by their "agentModel." prefix.
        return "agentModel." + normalizeProviderKey(provider);
    }

    private String normalizeProviderKey(String provider) {
        // Provider strings that Provider.fromId maps to the same Provider share one key and one
        // active-provider match.
        return Provider.fromId(provider).id();
    }
}
