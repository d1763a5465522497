/*
 * Checks that Provider.fromId accepts every provider's id with surrounding spaces and in upper
 * case, and that null, blank or unknown ids give OPENAI.
 */
package org.cytoscape.cychat.internal.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ProviderTest {
    @Test
    void fromIdMatchesTrimmedAnyCaseAndFallsBackToOpenAi() {
        for (Provider p : Provider.values()) {
            // Each id is padded and upper-cased, so matching must trim and ignore case.
            assertEquals(p, Provider.fromId(" " + p.id().toUpperCase() + " "));
        }
        // The preferences' default provider; never null, since callers switch on the result.
        assertEquals(Provider.OPENAI, Provider.fromId(null));
        assertEquals(Provider.OPENAI, Provider.fromId("   "));
        assertEquals(Provider.OPENAI, Provider.fromId("no-such-provider"));
    }
}
