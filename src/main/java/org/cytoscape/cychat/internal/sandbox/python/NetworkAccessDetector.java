package org.cytoscape.cychat.internal.sandbox.python;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scanner that flags Python snippets that touch external network resources
 * so the user can approve / decline with visibility into <b>which</b> hosts
 * the snippet wants to reach.
 */
public final class NetworkAccessDetector {
  /**
   * Per-line match record. {@code host} is the destination host when
   * the line carries a literal URL, otherwise null (e.g. a bare
   * {@code requests.get(var)} call where the host is unknown at scan
   * time). OS-escape signals also carry {@code host == null}.
   */
  public static record Signal(int lineIndex, String line, String kind, String host) {}

  /**
   * Aggregate per-snippet result. {@code hosts} is the set of literal
   * hosts in source order — it may be empty when the snippet makes calls
   * without literal URLs.
   */
  public static record Signals(List<Signal> entries, Set<String> hosts) {
    /**
     * Emptiness follows entries only; hosts is never filled without a matching entry.
     */
    public boolean isEmpty() { return entries.isEmpty(); }
    public Set<Integer> lineIndices() {
      Set<Integer> ix = new LinkedHashSet<>();
      for (Signal s : entries) ix.add(s.lineIndex);
      return ix;
    }
    /** True when any signal has no literal host (network call without a URL, or an OS-escape marker). */
    public boolean forcesReview() {
      // Unknown destinations cannot be covered by cached host approvals, so they must always go to
      // the user.
      for (Signal s : entries) if (s.host() == null) return true;
      return false;
    }
  }

  // Literal URL — captures everything after http[s]:// up to whitespace,
  // a quote, backtick, ')', '>' or ','. The host is split off afterwards.
  private static final Pattern URL_LITERAL = Pattern.compile(
    "https?://([^\\s'\"`)>,]+)", Pattern.CASE_INSENSITIVE);

  // A "network-call" sigil. Any snippet that makes a call through one
  // of these APIs (without literal URLs) is still flagged so the user
  // sees the intent even when the host is variable.
  private static final Pattern NETWORK_CALL = Pattern.compile(
    "\\b(requests\\.(?:get|post|put|delete|head|patch|request)|urllib\\.request\\.urlopen|urlopen)\\s*\\(",
    Pattern.CASE_INSENSITIVE);

  // OS-level escape tricks. Flagged even when there is no literal URL.
  private static final Pattern RISK_SIGNAL = Pattern.compile(
    "\\.os\\.|\\bctypes\\b|\\bsubprocess\\b|\\bsocket\\b|\\bpty\\b|\\bmarshal\\b|"
    + "\\.mro\\s*\\(|\\b__subclasses__\\b|\\b__globals__\\b");

  /** Convenience constant for the "nothing detected" result. */
  public static final Signals NONE = new Signals(List.of(), Set.of());

  /**
   * The constructor is private; all methods are static.
   */
  private NetworkAccessDetector() { /* utility */ }

  /** Loopback host aliases. */
  private static final Set<String> LOOPBACK_HOSTS = Set.of(
    "localhost", "127.0.0.1", "[::1]", "::1");

  /**
   * Returns true when {@code hostPort} ({@code host[:port]}) is the local CyREST
   * loopback endpoint: the host must be one of the loopback aliases AND the port
   * must match {@code cyrestBaseUrl}'s port. When {@code cyrestBaseUrl} is null
   * or carries no port, port {@code 1234} is expected.
   */
  static boolean isLocalCyRest(String hostPort, String cyrestBaseUrl) {
    if (hostPort == null || hostPort.isEmpty()) return false;
    String hp = hostPort.toLowerCase(Locale.ROOT);
    // Split host[:port] — IPv6 hosts come bracketed as "[::1]:1234", so the
    // host/port separator is the LAST colon outside any closing bracket.
    int colon = hp.lastIndexOf(':');
    int bracket = hp.lastIndexOf(']');
    String host = hp;
    String port = "";
    // With no colon, or a colon only inside brackets (as in "[::1]"), the whole string is the host
    // and the port stays empty.
    if (colon > bracket && colon >= 0) {
      host = hp.substring(0, colon);
      port = hp.substring(colon + 1);
    }
    if (!LOOPBACK_HOSTS.contains(host)) return false;
    // Loopback only counts as CyREST on the CyREST port.
    String wantPort = cyrestPort(cyrestBaseUrl);
    return port.equals(wantPort);
  }

  private static String cyrestPort(String cyrestBaseUrl) {
    if (cyrestBaseUrl == null) return "1234";
    // Take the LAST ":digits" group from the URL; that is the port.
    Matcher m = Pattern.compile(":(\\d+)").matcher(cyrestBaseUrl);
    String last = null;
    while (m.find()) last = m.group(1);
    return last != null ? last : "1234";
  }

  /**
   * Scan {@code code} and return the signals + the union of literal hosts.
   * Lines starting with {@code #} are ignored. The same host repeated
   * across lines is reported once in {@code hosts} (insertion order).
   * Same as {@link #scan(String, String)} with no CyREST base URL.
   */
  public static Signals scan(String code) {
    return scan(code, null);
  }

  /**
   * As {@link #scan(String)} but treats URLs pointing at the local CyREST
   * endpoint ({@code cyrestBaseUrl}, e.g. {@code http://127.0.0.1:1234/v1}) as
   * exempt: they never enter {@code entries} or {@code hosts}.
   */
  public static Signals scan(String code, String cyrestBaseUrl) {
    if (code == null || code.isEmpty()) return NONE;
    List<Signal> out = new ArrayList<>();
    Set<String> hosts = new LinkedHashSet<>();
    // The -1 limit keeps trailing empty lines, so lineIndex stays a 0-based line number into the
    // original code.
    String[] lines = code.split("\\n", -1);
    for (int i = 0; i < lines.length; i++) {
      String line = lines[i];
      String trimmed = line.trim();
      // Comment-only lines are skipped entirely, including URLs inside them.
      if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;

      // Literal URL → captures the host. CyREST loopback URLs are skipped
      // so they add to neither {@code hosts} nor {@code entries}.
      Matcher m = URL_LITERAL.matcher(line);
      while (m.find()) {
        String hostPart = m.group(1);
        // Strip path/query/fragment from the host segment.
        String host = hostPart.split("[/?#]", 2)[0];
        if (host.isEmpty()) continue;
        if (isLocalCyRest(host, cyrestBaseUrl)) continue;
        hosts.add(host);
        out.add(new Signal(i, line, "url", host));
      }

      // Known network-API call — host unknown.
      Matcher c = NETWORK_CALL.matcher(line);
      while (c.find()) out.add(new Signal(i, line, "call:" + c.group(1), null));

      // OS-escape risk markers — host unknown.
      Matcher r = RISK_SIGNAL.matcher(line);
      // Only the first escape marker per line is recorded; one is enough to force review. Unlike
      // the call pattern, this match is case-sensitive.
      if (r.find()) out.add(new Signal(i, line, "escape:" + r.group().trim(), null));
    }
    return new Signals(
        Collections.unmodifiableList(out),
        Collections.unmodifiableSet(hosts));
  }
}
