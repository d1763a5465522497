/*
 * A secret backend keyed by secret id; put and delete report success as booleans.
 */
package org.cytoscape.cychat.internal.runtime;

public interface SecretStore {
  String get(String secretId);
  boolean put(String secretId, String value);
  boolean delete(String secretId);
  boolean isAvailable();
  String backendName();
  String availabilityMessage();
}
