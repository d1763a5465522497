/*
 * Contract for one blocking model call: a system prompt plus messages give one response.
 */
package org.cytoscape.cychat.internal.provider;

import java.util.List;

public interface LLMClient {
    LLMResponse generate(String systemPrompt, List<LLMMessage> messages)
            throws Exception;
}
