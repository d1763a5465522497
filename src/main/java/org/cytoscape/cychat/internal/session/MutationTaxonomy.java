package org.cytoscape.cychat.internal.session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classifies code as mutating, driven by {@code /notebook/mutating_operations.txt}.
 *
 * <p>Two classifiers read it: {@link #mutatingCalls(String)} for {@code p4c} call names
 * ({@code call} entries) and {@link #mutatingCommands(String)} for command endpoints passed
 * to a post/put/delete client call, where any verb not listed as a {@code read-verb}
 * counts as mutating.</p>
 */
public final class MutationTaxonomy {

    private static final Logger LOG = Logger.getLogger(MutationTaxonomy.class.getName());
    /**
     * The resource holds "call <name>" and "read-verb <verb>" lines; blank lines and lines
     * starting with '#' are ignored.
     */
    static final String RESOURCE = "/notebook/mutating_operations.txt";

    /** Matches {@code p4c.<name>(} or {@code p4c.<submodule>.<name>(} for a catalogued call name. */
    private static Pattern mutatingCall;

    /**
     * {@code commands_post(...)/cyrest_post(...)/cyrest_put(...)/cyrest_delete(...)} whose first
     * string literal is the endpoint, e.g. {@code "view create"}.
     */
    private static final Pattern POST_CALL = Pattern.compile(
        "\\b(?:commands_post|cyrest_post|cyrest_put|cyrest_delete)\\s*\\(\\s*[\"']([^\"']{1,120})");

    /**
     * Read-only command verbs. An endpoint is treated as a mutation unless its second word
     * is in this set.
     */
    private static Set<String> readVerbs;

    private MutationTaxonomy() {}

    /** True when ANY mutating operation of either kind appears in {@code code}. */
    public static boolean mutates(String code) {
        // Blank code returns false without loading the resource.
        if (code == null || code.isBlank()) return false;
        load();
        // Calls are matched with string contents and comments blanked out; endpoints are
        // matched inside their string literals, so only comments are dropped for them.
        if (mutatingCall != null
                && mutatingCall.matcher(withoutStringsAndComments(code)).find()) return true;
        return !mutatingCommands(code).isEmpty();
    }

    /** Mutating endpoints used in {@code code} as their first two words, e.g. {@code ["view create"]}. */
    public static List<String> mutatingCommands(String code) {
        List<String> found = new ArrayList<>();
        if (code == null || code.isEmpty()) return found;
        load();
        // Only comments are removed, because the endpoint is itself a string literal. The capture
        // stops at the first quote, up to 120 chars.
        Matcher m = POST_CALL.matcher(withoutComments(code));
        while (m.find()) {
            String command = m.group(1).trim();
            // For example "view create name=x" splits into [view, create, name=x], and the head
            // becomes "view create".
            String[] words = command.split("\\s+");
            // Single-word endpoints are skipped. The verb is compared in lowercase, but the head
            // keeps its original case. With no read-verbs loaded, every two-word endpoint counts
            // as mutating.
            if (words.length < 2 || readVerbs.contains(words[1].toLowerCase(Locale.ROOT))) continue;
            String head = words.length >= 2 ? words[0] + " " + words[1] : command;
            // Duplicates are dropped; first-seen order is kept.
            if (!found.contains(head)) found.add(head);
        }
        return found;
    }

    /** Mutating p4c call names appearing in {@code code}, e.g. {@code ["layout_network"]}. */
    public static List<String> mutatingCalls(String code) {
        List<String> found = new ArrayList<>();
        if (code == null || code.isEmpty()) return found;
        load();
        // Matched against the source with strings and comments blanked out, so text inside
        // docstrings or comments is never taken for a call.
        if (mutatingCall == null) return found;
        // mutatingCall stays null when the resource has no call entries, so the result is empty.
        Matcher m = mutatingCall.matcher(withoutStringsAndComments(code));
        while (m.find()) {
            // Group 1 is the catalogued name only, without "p4c." or the submodule.
            String name = m.group(1);
            if (!found.contains(name)) found.add(name);
        }
        return found;
    }

    /**
     * Drops {@code #} comments (keeping the newline) and replaces each string literal,
     * including triple-quoted ones, with a single space. Escape-aware; an unterminated
     * string runs to the end of the code.
     */
    static String withoutStringsAndComments(String code) {
        // Output offsets do not line up with the input. Each literal becomes one space so the
        // tokens on either side stay apart.
        StringBuilder out = new StringBuilder(code.length());
        int i = 0;
        while (i < code.length()) {
            char c = code.charAt(i);
            if (c == '#') {
                while (i < code.length() && code.charAt(i) != '\n') i++;
                continue;
            }
            if (c == '"' || c == '\'') {
                String triple = String.valueOf(c).repeat(3);
                if (code.startsWith(triple, i)) {
                    int end = code.indexOf(triple, i + 3);
                    // An unterminated triple-quoted string runs to the end of the code.
                    i = end < 0 ? code.length() : end + 3;
                } else {
                    i++;
                    while (i < code.length() && code.charAt(i) != c) {
                        // A backslash skips the next char, so an escaped quote does not end the
                        // string.
                        if (code.charAt(i) == '\\') { i++; }
                        i++;
                    }
                    // May step past the end on an unterminated string; the outer loop then stops.
                    i++;
                }
                out.append(' ');
                continue;
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /**
     * Drops {@code #} comments but keeps string literals verbatim, so a {@code #} inside a
     * string is not taken for a comment.
     */
    static String withoutComments(String code) {
        StringBuilder out = new StringBuilder(code.length());
        int i = 0;
        while (i < code.length()) {
            char c = code.charAt(i);
            if (c == '#') {
                while (i < code.length() && code.charAt(i) != '\n') i++;
                continue;
            }
            if (c == '"' || c == '\'') {
                // Copy the literal through verbatim.
                String triple = String.valueOf(c).repeat(3);
                if (code.startsWith(triple, i)) {
                    int end = code.indexOf(triple, i + 3);
                    int stop = end < 0 ? code.length() : end + 3;
                    out.append(code, i, stop);
                    i = stop;
                } else {
                    int start = i++;
                    while (i < code.length() && code.charAt(i) != c) {
                        if (code.charAt(i) == '\\') i++;
                        i++;
                    }
                    // After an unterminated string or a trailing backslash, i can reach length +
                    // 1; Math.min keeps the substring in range.
                    i = Math.min(i + 1, code.length());
                    out.append(code, start, i);
                }
                continue;
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    private static synchronized void load() {
        // load always sets readVerbs, even when the resource is missing or unreadable, so loading
        // runs once until clearCache.
        if (mutatingCall != null || readVerbs != null) return;
        Set<String> verbs = new LinkedHashSet<>();
        List<String> calls = new ArrayList<>();
        try (InputStream in = MutationTaxonomy.class.getResourceAsStream(RESOURCE)) {
            // With no resource there are no read-verbs and no call pattern, so only endpoint
            // checks apply, and they treat every verb as mutating.
            if (in == null) { LOG.log(Level.WARNING, "taxonomy resource missing: {0}", RESOURCE); readVerbs = verbs; return; }
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = r.readLine()) != null) {
                String t = line.trim();
                if (t.isEmpty() || t.startsWith("#")) continue;
                if (t.startsWith("call ")) {
                    // "call " is 5 chars and "read-verb " is 10.
                    calls.add(t.substring(5).trim());
                } else if (t.startsWith("read-verb ")) {
                    verbs.add(t.substring(10).trim().toLowerCase(Locale.ROOT));
                }
            }
        } catch (IOException e) {
            // Entries read before the error are kept.
            LOG.log(Level.WARNING, "taxonomy resource unreadable", e);
        }
        readVerbs = verbs;
        if (calls.isEmpty()) return;

        // Each catalogue entry becomes a regex alternative. '*' is the only wildcard and
        // matches any run of word characters.
        StringBuilder alt = new StringBuilder();
        for (String name : calls) {
            if (alt.length() > 0) alt.append('|');
            // The -1 limit keeps a trailing empty part, so "layout_*" yields ["layout_", ""] and
            // ends as \Qlayout_\E\w*\Q\E. The names form group 1 of a pattern that needs "p4c.",
            // at most one submodule, and an opening parenthesis.
            for (String part : name.split("\\*", -1)) {
                alt.append(Pattern.quote(part)).append("\\w*");
            }
            // "\\w*" is 3 chars in the builder.
            alt.setLength(alt.length() - 3); // drop one trailing \w*
        }
        // Prefix-anchored: the name must be called on p4c or on one submodule of it.
        mutatingCall = Pattern.compile("\\bp4c\\.(?:\\w+\\.)?(" + alt + ")\\s*\\(");
    }

    /** Test hook: drop the cache after editing the taxonomy resource. */
    static synchronized void clearCache() {
        // Clearing both fields makes the next call reload the resource.
        mutatingCall = null;
        readVerbs = null;
    }

}
