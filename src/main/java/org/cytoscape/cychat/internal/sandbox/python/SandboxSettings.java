/*
 * Immutable value carrying a single boolean sandbox flag, autoApprovePython.
 */
package org.cytoscape.cychat.internal.sandbox.python;

/**
 * As a record, equality and hashing depend only on this flag.
 */
public record SandboxSettings(boolean autoApprovePython) {}
