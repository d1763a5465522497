/*
 * Holds one catalog entry, as built by VariableCatalogStore.mapRow, and replaces null strings with
 * fixed defaults at construction so readers never see null text.
 */
package org.cytoscape.cychat.internal.context;

/** One row of {@code variable_catalog}. */
public final class VariableRow {
    final String name;
    final String pythonType;
    final String shapeJson;
    final int rowCount;
    final int colCount;
    final String columnsJson;
    final String previewText;
    final String contentHash;
    final int latestVersion;
    final String storageUri;

    /**
     * Default values: name, preview, hash and storage URI become "", the type becomes "unknown",
     * the shape becomes "{}" and the columns become "[]". The counts and the version are copied
     * unchanged.
     */
    public VariableRow(String name, String pythonType, String shapeJson,
                       int rowCount, int colCount, String columnsJson,
                       String previewText, String contentHash, int latestVersion,
                       String storageUri) {
        this.name = name == null ? "" : name;
        this.pythonType = pythonType == null ? "unknown" : pythonType;
        this.shapeJson = shapeJson == null ? "{}" : shapeJson;
        this.rowCount = rowCount;
        this.colCount = colCount;
        this.columnsJson = columnsJson == null ? "[]" : columnsJson;
        this.previewText = previewText == null ? "" : previewText;
        this.contentHash = contentHash == null ? "" : contentHash;
        this.latestVersion = latestVersion;
        this.storageUri = storageUri == null ? "" : storageUri;
    }
}
