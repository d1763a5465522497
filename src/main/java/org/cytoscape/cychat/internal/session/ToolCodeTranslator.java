package org.cytoscape.cychat.internal.session;

/**
 * Holder of {@link Translation}, the Python form of a tool call logged with the call.
 */
public final class ToolCodeTranslator {

    private ToolCodeTranslator() {}

    /**
     * Where a tool call came from and its Python equivalent. Any field may be null; null fields
     * are left out of the logged event.
     */
    public static final class Translation {
        public final String toolOrigin;
        public final String pyTool;
        public final String pyCall;

        public Translation(String toolOrigin, String pyTool, String pyCall) {
            this.toolOrigin = toolOrigin;
            this.pyTool = pyTool;
            this.pyCall = pyCall;
        }
    }
}
