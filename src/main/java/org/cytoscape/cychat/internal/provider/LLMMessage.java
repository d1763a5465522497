package org.cytoscape.cychat.internal.provider;

/**
 * One message for {@link LLMClient#generate}: role "user", "assistant" or "system", and its text.
 */
public record LLMMessage(String role, String content) {
}
