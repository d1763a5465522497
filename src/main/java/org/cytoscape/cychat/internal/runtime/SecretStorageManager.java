/*
 * Stores API keys and other secrets in a secure SecretStore when one is available, and otherwise
 * in the given Properties, where values are device-key encrypted when a DeviceKeyStore is set.
 * Reads try the secure store first, then the properties, decrypting property values where
 * possible. Writes and deletes clear or mirror the property copies so the two places stay
 * consistent. The migration and re-encryption methods move plaintext property values into the
 * store or encrypt them in place, and report whether the properties changed. Persisting the
 * properties is left to saveCallback.
 */
package org.cytoscape.cychat.internal.runtime;

import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

final class SecretStorageManager {
  private static final Logger LOG = Logger.getLogger(SecretStorageManager.class.getName());

  static final String LEGACY_OLLAMA_PROP = "localApiKey";
  static final String OLLAMA_KEY_PROP = "ollamaApiKey";

  private final SecretStore store;
  private final Properties props;
  private final Runnable saveCallback;
  private final DeviceKeyStore deviceKeyStore;

  SecretStorageManager(SecretStore store, Properties props, Runnable saveCallback) {
    this(store, props, saveCallback, null);
  }

  SecretStorageManager(SecretStore store, Properties props, Runnable saveCallback,
                       DeviceKeyStore deviceKeyStore) {
    // A null store falls back to the platform default, so store is never null in the methods
    // below.
    this.store = store != null ? store : PlatformSecretStore.createDefault();
    this.props = props;
    // A no-op default lets the write paths run the callback without a null check.
    this.saveCallback = saveCallback != null ? saveCallback : () -> {};
    // May be null, which turns off encryption of stored property values and makes encrypted values
    // unreadable.
    this.deviceKeyStore = deviceKeyStore;
  }

  boolean isAvailable() {
    return store.isAvailable();
  }

  String backendName() {
    return store.backendName();
  }

  String availabilityMessage() {
    return store.availabilityMessage();
  }

  /**
   * The order is secure store, then the legacy Ollama property (for the Ollama key only), then
   * propertyKey; a blank or undecryptable value at one step falls through to the next.
   */
  String read(String propertyKey, String secretId) {
    String stored = null;
    if (store.isAvailable()) {
      stored = trimToNull(store.get(secretId));
    }
    if (stored != null) return stored;

    if (OLLAMA_KEY_PROP.equals(propertyKey)) {
      String legacy = decryptIfPossible(trimToNull(props.getProperty(LEGACY_OLLAMA_PROP)));
      if (legacy != null) return legacy;
    }

    return decryptIfPossible(trimToNull(props.getProperty(propertyKey)));
  }

  /**
   * Blank or null input deletes the secret everywhere; otherwise the secure store is tried before
   * the plaintext fallback.
   */
  void write(String propertyKey, String secretId, String value, boolean saveImmediately) {
    String trimmed = trimToNull(value);
    if (trimmed == null) {
      delete(secretId);
      setPlain(propertyKey, null);
      if (OLLAMA_KEY_PROP.equals(propertyKey))
        setPlain(LEGACY_OLLAMA_PROP, null);
      if (saveImmediately) saveCallback.run();
      return;
    }

    // On success, the property copies are removed so no copy of the secret remains in props.
    if (store.isAvailable() && store.put(secretId, trimmed)) {
      setPlain(propertyKey, null);
      if (OLLAMA_KEY_PROP.equals(propertyKey))
        setPlain(LEGACY_OLLAMA_PROP, null);
      if (saveImmediately) saveCallback.run();
      return;
    }

    LOG.warning("Falling back to plaintext secret storage for " + propertyKey + ": " + store.availabilityMessage());
    setPlain(propertyKey, trimmed);
    // The legacy property is mirrored because read checks it before OLLAMA_KEY_PROP, so an older
    // legacy value would otherwise win.
    if (OLLAMA_KEY_PROP.equals(propertyKey))
      setPlain(LEGACY_OLLAMA_PROP, trimmed);
    if (saveImmediately) saveCallback.run();
  }

  void delete(String secretId) {
    if (store.isAvailable()) {
      store.delete(secretId);
    }
  }

  /**
   * Returns true only when a property was removed; nothing is saved here, and the method returns
   * false at once if the store is unavailable.
   */
  boolean migrateExistingPlaintextSecretsIntoStore(Map<String, String> mappings, String ollamaSecretId) {
    if (!store.isAvailable()) return false;

    boolean changed = false;
    for (Map.Entry<String, String> entry : mappings.entrySet()) {
      changed |= migrateOnePlaintextSecret(entry.getKey(), entry.getValue());
    }

    String legacyOllama = decryptIfPossible(trimToNull(props.getProperty(LEGACY_OLLAMA_PROP)));
    // The legacy Ollama value goes under ollamaSecretId, and both Ollama properties are removed.
    if (legacyOllama != null && store.put(ollamaSecretId, legacyOllama)) {
      props.remove(LEGACY_OLLAMA_PROP);
      props.remove(OLLAMA_KEY_PROP);
      changed = true;
    }

    return changed;
  }

  private boolean migrateOnePlaintextSecret(String propertyKey, String secretId) {
    String value = decryptIfPossible(trimToNull(props.getProperty(propertyKey)));
    if (value == null) return false;
    // If put fails, the property is kept so the value is not lost.
    if (!store.put(secretId, value)) return false;
    props.remove(propertyKey);
    return true;
  }

  boolean reencryptLegacyPlaintextSecrets(Map<String, String> mappings) {
    // Without a device key this does nothing; LEGACY_OLLAMA_PROP is always processed in addition
    // to the mapped keys.
    if (deviceKeyStore == null) return false;
    boolean changed = false;
    for (String propertyKey : mappings.keySet()) {
      changed |= reencryptOne(propertyKey);
    }
    changed |= reencryptOne(LEGACY_OLLAMA_PROP);
    return changed;
  }

  private boolean reencryptOne(String propertyKey) {
    String raw = trimToNull(props.getProperty(propertyKey));
    if (raw == null) return false;
    // Already-encrypted values are skipped so they are not encrypted twice.
    if (DeviceKeyStore.isEncrypted(raw)) return false;
    // If encryption yields nothing, the plaintext value stays and the key counts as unchanged.
    return deviceKeyStore.encrypt(raw).map(encoded -> {
      props.setProperty(propertyKey, encoded);
      return true;
    }).orElse(false);
  }

  // ---- plaintext storage helpers (both store-available-but-failed and store-unavailable cases) ----

  private void setPlain(String key, String value) {
    // Blank values remove the key rather than storing an empty entry.
    if (value == null || value.trim().isEmpty()) {
      props.remove(key);
      return;
    }
    String trimmed = value.trim();
    props.setProperty(key, encryptIfPossible(trimmed));
  }

  private String encryptIfPossible(String value) {
    if (deviceKeyStore == null) return value;
    // If encryption is unavailable, the plaintext value is stored, with a warning.
    return deviceKeyStore.encrypt(value).orElseGet(() -> {
      LOG.warning("Device-key encryption unavailable — storing secret unencrypted in prefs.properties");
      return value;
    });
  }

  private String decryptIfPossible(String value) {
    if (value == null) return null;
    if (deviceKeyStore == null) {
      // No decryption capability: honour only legacy plaintext values.
      return DeviceKeyStore.isEncrypted(value) ? null : value;
    }
    // A failed decrypt gives null, so read moves on to the next source.
    return deviceKeyStore.tryDecrypt(value).orElse(null);
  }

  /**
   * For example, "  k  " becomes "k" and "   " becomes null.
   */
  private static String trimToNull(String value) {
    if (value == null) return null;
    String trimmed = value.trim();
    return trimmed.isEmpty() ? null : trimmed;
  }
}
