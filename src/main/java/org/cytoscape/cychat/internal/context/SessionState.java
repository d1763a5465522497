/*
 * Turns the raw output of a discovery probe (a JSON object) and a command-namespace listing (plain
 * text, or an error) into one immutable snapshot of the session, then renders that snapshot as
 * labelled text lines. fromDiscoveryProbe is the only way to build an instance: it parses the JSON
 * with the static field helpers, and it reads the namespace text with parseNamespaces and
 * parseNamespaceError. Those two are public and also work on their own. The namespace text is read
 * in both branches, so namespaces and their error survive even when the discovery JSON is
 * unusable. toDiscoveryCacheText then reads the stored fields and caps each list at PREVIEW_LIMIT
 * items through appendPreview.
 */
package org.cytoscape.cychat.internal.context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public final class SessionState {
  private static final ObjectMapper OM = new ObjectMapper();
  /**
   * No list renders more than this many items. For example, 15 node columns print as "Node Columns
   * (15): " followed by the first 12 and ", ...".
   */
  private static final int PREVIEW_LIMIT = 12;

  private final String sessionId;
  private final String capturedAt;
  private final String currentNetworkName;
  private final Long currentNetworkSuid;
  private final List<Long> currentViewSuids;
  private final List<String> networkNames;
  private final Map<String, Long> networkSuids;
  private final int nodeCount;
  private final int edgeCount;
  private final List<String> nodeColumns;
  private final List<String> layouts;
  private final List<String> styles;
  private final List<String> installedApps;
  private final List<String> commandNamespaces;
  private final String discoveryError;
  private final String commandNamespaceError;

  /**
   * Strings are trimmed and null becomes "", and negative counts are clamped to 0. List.copyOf and
   * Map.copyOf throw on a null collection or a null element, so callers pass empty collections
   * instead of null.
   */
  private SessionState(
      String sessionId,
      String capturedAt,
      String currentNetworkName,
      Long currentNetworkSuid,
      List<Long> currentViewSuids,
      List<String> networkNames,
      Map<String, Long> networkSuids,
      int nodeCount,
      int edgeCount,
      List<String> nodeColumns,
      List<String> layouts,
      List<String> styles,
      List<String> installedApps,
      List<String> commandNamespaces,
      String discoveryError,
      String commandNamespaceError) {
    this.sessionId = safe(sessionId);
    this.capturedAt = safe(capturedAt);
    this.currentNetworkName = safe(currentNetworkName);
    // Left nullable: null means the probe gave no SUID, and toDiscoveryCacheText then omits the
    // "(SUID ...)" suffix.
    this.currentNetworkSuid = currentNetworkSuid;
    this.currentViewSuids = List.copyOf(currentViewSuids);
    this.networkNames = List.copyOf(networkNames);
    this.networkSuids = Map.copyOf(networkSuids);
    this.nodeCount = Math.max(0, nodeCount);
    this.edgeCount = Math.max(0, edgeCount);
    this.nodeColumns = List.copyOf(nodeColumns);
    this.layouts = List.copyOf(layouts);
    this.styles = List.copyOf(styles);
    this.installedApps = List.copyOf(installedApps);
    this.commandNamespaces = List.copyOf(commandNamespaces);
    this.discoveryError = safe(discoveryError);
    this.commandNamespaceError = safe(commandNamespaceError);
  }

  /**
   * Missing JSON fields fall back to empty lists, 0 counts, "" text, or the current time for
   * captured_at. So a partial probe still yields a usable snapshot.
   */
  public static SessionState fromDiscoveryProbe(String sessionId, String discoveryJson, String namespacesSummary) {
    JsonNode root = parseJson(discoveryJson);
    // Input that is blank or unparseable, or that parses to something other than an object (such
    // as an array), gives an empty snapshot carrying a fixed discovery error.
    if (root == null || !root.isObject()) {
      return new SessionState(
          sessionId,
          Instant.now().toString(),
          "",
          null,
          List.of(),
          List.of(),
          Map.of(),
          0,
          0,
          List.of(),
          List.of(),
          List.of(),
          List.of(),
          parseNamespaces(namespacesSummary),
          "Failed to parse discovery probe output.",
          parseNamespaceError(namespacesSummary));
    }
    return new SessionState(
        sessionId,
        text(root, "captured_at", Instant.now().toString()),
        text(root, "current_network", ""),
        longValue(root.get("current_network_suid")),
        longList(root.get("current_view_suids")),
        stringList(root.get("networks")),
        longMap(root.get("network_suids")),
        intValue(root.get("node_count")),
        intValue(root.get("edge_count")),
        stringList(root.get("node_columns")),
        stringList(root.get("layouts")),
        stringList(root.get("styles")),
        stringList(root.get("installed_apps")),
        parseNamespaces(namespacesSummary),
        text(root, "error", ""),
        parseNamespaceError(namespacesSummary));
  }

  /**
   * Emits one "Label: value" line per field. The error lines and the view-SUID line appear only
   * when they are non-empty, and each list becomes a line of up to PREVIEW_LIMIT items, or "none".
   */
  public String toDiscoveryCacheText() {
    StringBuilder sb = new StringBuilder();
    sb.append("Session ID: ").append(sessionId).append("\n");
    sb.append("Captured At: ").append(capturedAt).append("\n");
    if (!discoveryError.isEmpty()) {
      sb.append("Discovery Error: ").append(discoveryError).append("\n");
    }
    if (!commandNamespaceError.isEmpty()) {
      sb.append("Command Namespace Error: ").append(commandNamespaceError).append("\n");
    }
    if (currentNetworkName.isEmpty()) {
      sb.append("Current Network: none\n");
    } else {
      sb.append("Current Network: ").append(currentNetworkName);
      if (currentNetworkSuid != null) {
        sb.append(" (SUID ").append(currentNetworkSuid).append(")");
      }
      sb.append("\n");
    }
    if (!currentViewSuids.isEmpty()) {
      sb.append("Current View SUIDs: ").append(joinLongs(currentViewSuids)).append("\n");
    }
    sb.append("Current Network Counts: ")
        .append(nodeCount)
        .append(" nodes, ")
        .append(edgeCount)
        .append(" edges\n");
    // The total comes from networkNames, and formatNetworks yields exactly one entry per name, so
    // the count matches the items shown.
    appendPreview(sb, "Networks", formatNetworks(), networkNames.size());
    appendPreview(sb, "Node Columns", nodeColumns, nodeColumns.size());
    appendPreview(sb, "Styles", styles, styles.size());
    appendPreview(sb, "Layouts", layouts, layouts.size());
    appendPreview(sb, "Installed Apps", installedApps, installedApps.size());
    appendPreview(sb, "Command Namespaces", commandNamespaces, commandNamespaces.size());
    // The trim drops the trailing newline left by the last appended line.
    return sb.toString().trim();
  }

  /**
   * Pairs each name with its SUID from networkSuids. For example, "Net1" with SUID 52 becomes
   * "Net1 [SUID 52]", and a name with no map entry is shown bare.
   */
  private List<String> formatNetworks() {
    List<String> out = new ArrayList<>();
    for (String name : networkNames) {
      Long suid = networkSuids.get(name);
      out.add(suid == null ? name : name + " [SUID " + suid + "]");
    }
    return out;
  }

  private static void appendPreview(
      StringBuilder sb, String label, List<String> items, int totalSize) {
    if (items == null || items.isEmpty()) {
      sb.append(label).append(": none\n");
      return;
    }
    int limit = Math.min(PREVIEW_LIMIT, items.size());
    String joined = String.join(", ", items.subList(0, limit));
    // ", ..." marks that items were cut off. The true total is still shown in the parentheses.
    if (items.size() > limit) {
      joined = joined + ", ...";
    }
    sb.append(label).append(" (").append(totalSize).append("): ").append(joined).append("\n");
  }

  private static String joinLongs(List<Long> values) {
    List<String> out = new ArrayList<>();
    for (Long value : values) {
      out.add(String.valueOf(value));
    }
    return String.join(", ", out);
  }

  /**
   * Returns null both for blank input and for any parse failure, so callers treat malformed JSON
   * the same as absent JSON.
   */
  private static JsonNode parseJson(String text) {
    if (text == null || text.trim().isEmpty()) {
      return null;
    }
    try {
      return OM.readTree(text);
    } catch (Exception e) {
      return null;
    }
  }

  private static String text(JsonNode root, String field, String fallback) {
    if (root == null) {
      return fallback;
    }
    JsonNode node = root.get(field);
    // The fallback applies both when the field is absent and when it is JSON null. Any text found
    // is trimmed.
    return node == null || node.isNull() ? fallback : safe(node.asText(fallback));
  }

  private static int intValue(JsonNode node) {
    // An absent or null field counts as 0, as does a value that asInt(0) cannot convert.
    return node == null || node.isNull() ? 0 : node.asInt(0);
  }

  private static Long longValue(JsonNode node) {
    // Returns null rather than 0 for an absent or null field, so "no SUID" stays distinct from
    // SUID 0.
    return node == null || node.isNull() ? null : node.asLong();
  }

  /**
   * Trims each item, drops blank and null items, and removes duplicates while keeping first-seen
   * order. For example, ["a", " a ", "", null, "b"] gives ["a", "b"].
   */
  private static List<String> stringList(JsonNode node) {
    if (node == null || !node.isArray()) {
      return List.of();
    }
    LinkedHashSet<String> out = new LinkedHashSet<>();
    for (JsonNode item : node) {
      String value = item == null || item.isNull() ? "" : item.asText("");
      value = safe(value);
      if (!value.isEmpty()) {
        out.add(value);
      }
    }
    return new ArrayList<>(out);
  }

  /**
   * Skips null items, but unlike stringList it keeps duplicates and original order.
   */
  private static List<Long> longList(JsonNode node) {
    if (node == null || !node.isArray()) {
      return List.of();
    }
    List<Long> out = new ArrayList<>();
    for (JsonNode item : node) {
      if (item == null || item.isNull()) {
        continue;
      }
      out.add(item.asLong());
    }
    return out;
  }

  /**
   * Drops entries whose trimmed key is empty or whose value is null. Used only for name-to-SUID
   * lookups in formatNetworks.
   */
  private static Map<String, Long> longMap(JsonNode node) {
    if (node == null || !node.isObject()) {
      return Map.of();
    }
    Map<String, Long> out = new LinkedHashMap<>();
    node.fields()
        .forEachRemaining(
            entry -> {
              String key = safe(entry.getKey());
              JsonNode value = entry.getValue();
              if (key.isEmpty() || value == null || value.isNull()) {
                return;
              }
              out.put(key, value.asLong());
            });
    return out;
  }

  /**
   * Splits the text on any line break and keeps one trimmed namespace per line. For example,
   * "Available namespaces:\nnetwork\nlayout" gives ["network", "layout"].
   */
  public static List<String> parseNamespaces(String namespacesSummary) {
    if (namespacesSummary == null || namespacesSummary.trim().isEmpty()) {
      return List.of();
    }
    JsonNode maybeError = parseJson(namespacesSummary);
    // A JSON reply whose status is "error" (in any case) holds no namespaces; parseNamespaceError
    // reports its message instead.
    if (maybeError != null && "error".equalsIgnoreCase(text(maybeError, "status", ""))) {
      return List.of();
    }
    List<String> out = new ArrayList<>();
    for (String raw : namespacesSummary.split("\\R")) {
      String line = safe(raw);
      if (line.isEmpty()) continue;
      if (line.startsWith("Available namespaces")) continue;
      // Bracketed lines are skipped here because parseNamespaceError reads a fully bracketed reply
      // as an error message.
      if (line.startsWith("[") && line.endsWith("]")) continue;
      out.add(line);
    }
    return out;
  }

  /**
   * Reads an error from one of two forms. A JSON reply with status "error" gives its "message"
   * field. Text wrapped wholly in brackets gives its inner text, so "[No commands]" gives "No
   * commands". Anything else gives "".
   */
  public static String parseNamespaceError(String namespacesSummary) {
    if (namespacesSummary == null || namespacesSummary.trim().isEmpty()) {
      return "";
    }
    JsonNode maybeError = parseJson(namespacesSummary);
    if (maybeError != null && "error".equalsIgnoreCase(text(maybeError, "status", ""))) {
      return text(maybeError, "message", "");
    }
    String trimmed = namespacesSummary.trim();
    if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
      return trimmed.substring(1, trimmed.length() - 1).trim();
    }
    return "";
  }

  /**
   * Every string field and list item passes through here, so stored text is never null and never
   * has outer whitespace.
   */
  private static String safe(String value) {
    return value == null ? "" : value.trim();
  }
}
