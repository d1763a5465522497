/*
 * Holds the text of one model reply, fixed when the object is built.
 */
package org.cytoscape.cychat.internal.provider;

public final class LLMResponse {
    private final String content;

    public LLMResponse(String content) {
        this.content = content;
    }

    public String content() {
        return content;
    }
}
