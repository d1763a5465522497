package org.cytoscape.cychat.internal.session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Builds nbformat cell maps and the line helpers used to hoist imports. It has static members
 * only.
 */
final class NotebookCellSupport {

    private NotebookCellSupport() {}

    static Map<String, Object> markdownCell(String text) {
        Map<String, Object> cell = new LinkedHashMap<>();
        cell.put("cell_type", "markdown");
        cell.put("metadata", Collections.emptyMap());
        cell.put("source", toSourceArray(text));
        return cell;
    }

    static Map<String, Object> codeCell(String code) {
        Map<String, Object> cell = new LinkedHashMap<>();
        cell.put("cell_type", "code");
        cell.put("metadata", Collections.emptyMap());
        cell.put("execution_count", null);
        cell.put("outputs", Collections.emptyList());
        cell.put("source", toSourceArray(code));
        return cell;
    }

    /**
     * nbformat stores source as lines that keep their newline, except possibly the last. "a\nb\n"
     * gives ["a\n", "b\n"] and "a\nb" gives ["a\n", "b"]. Null or empty input gives an empty list.
     */
    static List<String> toSourceArray(String src) {
        if (src == null || src.isEmpty()) return Collections.emptyList();
        // A limit of -1 keeps the trailing empty piece, which is dropped below rather than
        // swallowing the final newline.
        String[] parts = src.split("\n", -1);
        List<String> lines = new ArrayList<>(parts.length);
        for (int i = 0; i < parts.length; i++) {
            if (i < parts.length - 1) {
                lines.add(parts[i] + "\n");
            } else if (!parts[i].isEmpty()) {
                lines.add(parts[i]);
            }
        }
        return lines;
    }

    static List<String> splitCodeLines(String code) {
        // Accepts both \n and \r\n and keeps a trailing empty piece, so "x\n" yields ["x", ""].
        // The returned list is fixed-size.
        return (code == null || code.isEmpty()) ? Collections.emptyList() : Arrays.asList(code.split("\\r?\\n", -1));
    }

    static boolean isHoistableImport(String line) {
        if (line == null || line.isEmpty()) return false;
        // An indented import sits inside a block, and moving it to the preamble would change what
        // the code does.
        if (Character.isWhitespace(line.charAt(0))) return false;
        // An import continued on later lines (open parenthesis or trailing backslash) stays whole
        // in its step, since only single lines are hoisted.
        if (line.stripTrailing().endsWith("\\") || (line.contains("(") && !line.contains(")"))) return false;
        return line.startsWith("import ") || line.startsWith("from ");
    }

    /**
     * Remove every import line (top-level, single-line only — an indented or continued import is left alone)
     * from a step's code. Imports are hoisted to one cell of their own.
     */
    static String stripImportLines(String code) {
        if (code == null || code.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (String line : splitCodeLines(code)) {
            if (isHoistableImport(line)) continue;
            // Every kept line gets a newline, so "import os\nx = 1\n" becomes "x = 1\n\n".
            sb.append(line).append("\n");
        }
        return sb.toString();
    }

    /**
     * The names an import line binds in the namespace: the part after {@code as} if
     * there is one, otherwise the top-level package, which is what {@code import a.b}
     * binds in Python.
     */
    static Set<String> boundNames(String importLine) {
        Set<String> out = new LinkedHashSet<>();
        if (importLine == null) return out;
        String line = importLine.trim();
        int hash = line.indexOf('#');
        // Drops a trailing comment, so "import os  # paths" binds only os.
        if (hash >= 0) line = line.substring(0, hash).trim();
        if (line.startsWith("from ")) {
            int idx = line.indexOf(" import ");
            if (idx < 0) return out;
            line = line.substring(idx + " import ".length());
        } else if (line.startsWith("import ")) {
            line = line.substring("import ".length());
        } else {
            return out;
        }
        // Lets a parenthesised list such as "from x import (a, b)" parse, as long as it is on one
        // line.
        line = line.replace("(", " ").replace(")", " ");
        for (String part : line.split(",")) {
            String p = part.trim();
            if (p.isEmpty()) continue;
            String[] as = p.split("\\s+as\\s+");
            String name = as.length > 1 ? as[as.length - 1].trim() : as[0].trim();
            if (as.length == 1) {
                int dot = name.indexOf('.');
                // Only an unaliased dotted name is cut. "import os.path" binds os, while "import
                // os.path as p" binds p.
                if (dot > 0) name = name.substring(0, dot);
            }
            if (!name.isEmpty()) {
                out.add(name);
            }
        }
        return out;
    }

    /** Whole-identifier use of {@code name} in code, so {@code p4c} does not match {@code p4c2}. */
    static boolean usesName(String code, String name) {
        if (code == null || code.isEmpty() || name == null || name.isEmpty()) return false;
        // The lookbehind rejects a preceding dot, so "obj.pd" is not a use of pd. The lookahead
        // allows a following dot, so "p4c.get_network_list()" is a use of p4c.
        Pattern word = Pattern.compile("(?<![A-Za-z0-9_.])" + Pattern.quote(name) + "(?![A-Za-z0-9_])");
        return word.matcher(code).find();
    }
}
