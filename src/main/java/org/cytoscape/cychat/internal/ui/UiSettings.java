/*
 * Immutable holder of three UI preference flags, compared and hashed by value.
 */
package org.cytoscape.cychat.internal.ui;

public record UiSettings(boolean showDeveloperDetailsByDefault,
                         boolean privacyNoticeAcknowledged,
                         boolean shouldNotifyPlaintextSecretFallback) {}
