package org.cytoscape.cychat.internal.provider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cytoscape.cychat.internal.session.CytoscapeCapabilityFetcher;

/**
 * Best-effort guard for Python snippets: when the snippet contains
 * {@code commands_post('<namespace> <command> ...')} calls with an unknown namespace or a
 * command not matching any prefix, an error message is returned instead of letting the
 * snippet run.
 *
 * <p>Uses only standard Java regex/string ops - no Python parser. Anything the pattern
 * doesn't recognize (exotic quoting, variables instead of a literal, etc.) simply doesn't
 * match and the snippet passes through unchanged.
 */
public final class CommandsPostValidator {

    private CommandsPostValidator() {}

    /**
     * Validates {@code commands_post("…")} literals in the snippet against the command
     * index from {@link CytoscapeCapabilityFetcher#loadCommandIndex}. If loading the index
     * fails or it is empty, the snippet is passed through. Returns {@code null} when there
     * is nothing to reject, or an actionable message for the first unknown namespace/command.
     */
    static String validate(String pythonCode, String cyrestBaseUrl) {
        // Cheap string checks come first, so snippets without commands_post never load the index.
        if (pythonCode == null || pythonCode.isEmpty()) return null;
        if (!pythonCode.contains("commands_post")) return null;

        Map<String, Set<String>> index;
        try {
            index = CytoscapeCapabilityFetcher.loadCommandIndex(cyrestBaseUrl);
        } catch (Exception e) {
            // Any index failure lets the snippet through; this guard never blocks on its own
            // errors.
            return null; // no command index → skip pre-validation
        }
        if (index == null || index.isEmpty()) return null;

        Matcher m = CALL_PATTERN.matcher(pythonCode);
        while (m.find()) {
            String arg = m.group(1).trim();
            if (arg.isEmpty()) continue;
            // "network create empty name=x" gives namespace "network" and words "create", "empty",
            // "name=x".
            String[] parts = arg.split("\\s+");
            // A namespace-only call such as "session" is not checked.
            if (parts.length < 2) continue; // no command part
            // Namespaces are lowercased, so index keys must be lowercase to match.
            String ns = parts[0].toLowerCase(Locale.ROOT);
            Set<String> commands = index.get(ns);
            if (commands == null) {
                return "Unknown command namespace '" + ns + "' in commands_post('" + arg
                    + "'). Call list_namespaces to see valid namespaces.";
            }

            // Collect every contiguous word-run from part 2 up to the first "key=value" pair,
            // so multi-word commands try each candidate command segment.
            List<String> candidates = new ArrayList<>();
            // For the example above the candidates are "create" and "create empty". The call
            // passes if any candidate is a known command.
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i < parts.length; i++) {
                if (parts[i].contains("=")) break;
                if (sb.length() > 0) sb.append(' ');
                sb.append(parts[i]);
                candidates.add(sb.toString().toLowerCase(Locale.ROOT));
            }
            if (candidates.isEmpty()) continue;

            boolean found = false;
            for (String c : candidates) {
                if (commands.contains(c)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // The longest candidate is reported, being closest to what was written.
                String displayCmd = candidates.get(candidates.size() - 1);
                return "Unknown command '" + displayCmd + "' in namespace '" + ns
                    + "'. Call get_namespace_commands(namespace='" + ns + "') to see valid commands.";
            }
        }
        // Only the first bad call is reported; later calls are not checked.
        return null;
    }

    /** Matches the string-literal inside a {@code commands_post("…")} call. */
    private static final Pattern CALL_PATTERN = Pattern.compile(
        "commands_post\\s*\\(\\s*(?:[A-Za-z_]\\w*\\s*=\\s*)?['\"]([^'\"]+)['\"]");
}
