package org.cytoscape.cychat.internal.sandbox.python;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Detects stderr signatures from Python networking failures and, if matched,
 * prepends a hint so the LLM can recognize the failure and retry through
 * {@code run_python} with the URL inline.
 *
 * <p>Signature families:
 * <ul>
 *   <li>urllib3: {@code MaxRetryError}, {@code NewConnectionError},
 *       {@code ProtocolError}</li>
 *   <li>requests: {@code ConnectionError}, {@code SSLError}, {@code Timeout},
 *       {@code ProxyError}</li>
 *   <li>socket-level: {@code socket.gaierror}, {@code socket.timeout},
 *       {@code ConnectionRefusedError}, {@code ConnectionResetError},
 *       errno 101/111/113 and the matching messages</li>
 *   <li>stdlib: {@code urllib.error.URLError}</li>
 * </ul>
 */
public final class NetworkErrorHinter {
  private NetworkErrorHinter() { /* utility */ }

  // Common error message forms produced by the Python networking stack.
  // Exception class names match case-sensitively; the plain-text error
  // messages match case-insensitively.
  private static final List<Pattern> SIGNATURES = List.of(
    // urllib3
    Pattern.compile("urllib3\\.exceptions\\.(MaxRetryError|NewConnectionError|ProtocolError)"),
    // requests
    Pattern.compile("requests\\.exceptions\\.(ConnectionError|SSLError|Timeout|ProxyError)"),
    // socket-level families
    Pattern.compile("\\bsocket\\.(gaierror|timeout)\\b"),
    Pattern.compile("\\bConnectionRefusedError\\b"),
    Pattern.compile("\\bConnectionResetError\\b"),
    Pattern.compile("urllib\\.error\\.URLError"),
    // error messages Python prints for the common cases
    Pattern.compile("Network is unreachable", Pattern.CASE_INSENSITIVE),
    Pattern.compile("Connection refused", Pattern.CASE_INSENSITIVE),
    Pattern.compile("Name or service not known", Pattern.CASE_INSENSITIVE),
    Pattern.compile("Temporary failure in name resolution", Pattern.CASE_INSENSITIVE),
    // errno values
    Pattern.compile("\\[Errno (101|111|113)\\]")
  );

  /**
   * The hint comes before the original stderr, with a separator line, so the error text is kept
   * intact after it.
   */
  private static final String HINT =
      "[CyChat sandbox notice] The previous run_python call could not reach the external host.\n"
      + "Retry the same request through run_python with the URL inline — the chat\n"
      + "panel surfaces a one-time per-host approval bubble for outbound traffic, e.g.:\n"
      + "    import pandas as pd\n"
      + "    df = pd.read_csv(\"https://example.com/data.csv\")\n"
      + "py4cytoscape calls (which go through CyREST on localhost) work normally.\n"
      + "\n— Original error follows —\n";

  /** True when {@code stderr} shows a networking exception signature. */
  public static boolean looksLikeBlockedNetwork(String stderr) {
    if (stderr == null || stderr.isEmpty()) return false;
    for (Pattern p : SIGNATURES) {
      // Any single signature found anywhere in stderr is enough. find() matches substrings, not
      // the whole text.
      if (p.matcher(stderr).find()) return true;
    }
    return false;
  }

  /**
   * Conditionally prepend {@link #HINT} to {@code stderr}. Returns the
   * original input unchanged when no signature matches; null input
   * returns null.
   */
  public static String injectHint(String stderr) {
    // Null, empty and unmatched input are returned as they are, so callers can pass every stderr
    // through this.
    if (!looksLikeBlockedNetwork(stderr)) return stderr;
    return HINT + (stderr == null ? "" : stderr);
  }
}
