/*
 * Checks that normalizeBaseUrl maps null or blank input to the default local URL, trims
 * surrounding spaces, strips every trailing slash, and leaves its own output unchanged.
 */
package org.cytoscape.cychat.internal.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CyRestConfigTest {

    @Test
    void normalizeBaseUrlDefaultsAndDropsTrailingSlashes() {
        assertEquals("http://127.0.0.1:1234/v1", CyRestConfig.normalizeBaseUrl(null));
        assertEquals("http://127.0.0.1:1234/v1", CyRestConfig.normalizeBaseUrl("  "));
        assertEquals("http://localhost:5678/v1", CyRestConfig.normalizeBaseUrl(" http://localhost:5678/v1// "));
        assertEquals("http://localhost:5678/v1",
            CyRestConfig.normalizeBaseUrl(CyRestConfig.normalizeBaseUrl("http://localhost:5678/v1/")));
    }
}
