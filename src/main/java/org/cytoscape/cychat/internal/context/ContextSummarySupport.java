/*
 * Decides when conversation turns need summarizing and builds a heuristic summary document from
 * them without calling any model. shouldUpdateSummary counts turns not older than the last summary
 * against turn and token thresholds. buildSummary takes the last ten turns as "role: text" lines,
 * fills schema fields by keyword and identifier matching, then hands the map to
 * validateOrRepairSummary, which rebuilds it with fixed keys and per-field limits. SummaryUpdate
 * carries the version and document and can extract pinned fact candidates as copied maps.
 */
package org.cytoscape.cychat.internal.context;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ContextSummarySupport {
    /**
     * Matches identifier-shaped words bounded by word breaks; feeds variable_refs.
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile("\\b([A-Za-z_][A-Za-z0-9_]*)\\b");

    /**
     * Turns strictly before lastSummarizedAt are skipped, turns exactly at it count, and a null
     * timestamp counts all; with a 2000-token threshold, three turns of 3000 characters (750
     * tokens each, 2250 total) return true.
     */
    public boolean shouldUpdateSummary(List<Turn> unsummarizedTurns, Instant lastSummarizedAt,
                                       int turnThreshold, int tokenThreshold) {
        if (unsummarizedTurns == null || unsummarizedTurns.isEmpty()) {
            return false;
        }

        int pendingTurns = 0;
        int pendingTokens = 0;
        for (Turn turn : unsummarizedTurns) {
            if (lastSummarizedAt != null && turn.createdAt().isBefore(lastSummarizedAt)) {
                continue;
            }
            pendingTurns++;
            pendingTokens += estimateTokens(turn.content());
        }

        return pendingTurns >= turnThreshold || pendingTokens >= tokenThreshold;
    }

    public SummaryUpdate buildSummary(String sessionId, int nextVersion, List<Turn> unsummarized, Instant now) {
        List<String> highSignal = new ArrayList<>();
        // Only the last ten turns are used, each content cut to 180 characters plus "..." before
        // the role prefix is added.
        for (int i = Math.max(0, unsummarized.size() - 10); i < unsummarized.size(); i++) {
            Turn t = unsummarized.get(i);
            String prefix = t.role() + ": ";
            highSignal.add(prefix + trimChars(t.content(), 180));
        }

        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("schema_version", "1.0");
        summary.put("session_id", sessionId);
        summary.put("summary_version", nextVersion);
        // Lines are joined with " | " and cut to 1000 characters, below the validator's 1200
        // limit, so this cap is the one that applies.
        summary.put("conversation_state", trimChars(String.join(" | ", highSignal), 1000));
        // Matching is a substring test on the lowercased line including its role prefix, so "plan"
        // also hits "planet" and "?" picks up any line with a question mark.
        summary.put("current_plan", extractListByKeyword(highSignal, "plan"));
        summary.put("decisions", extractListByKeyword(highSignal, "decide"));
        summary.put("constraints", extractConstraintCandidates(highSignal));
        summary.put("open_questions", extractListByKeyword(highSignal, "?"));
        summary.put("pending_actions", extractListByKeyword(highSignal, "todo"));
        summary.put("completed_actions", extractListByKeyword(highSignal, "done"));
        summary.put("variable_refs", extractVariableRefs(highSignal));
        // No corrections are derived here; the field is always an empty list.
        summary.put("corrections", Collections.emptyList());
        summary.put("pinned_fact_candidates", extractPinnedCandidates(highSignal));
        summary.put("updated_at", now.toString());

        Map<String, Object> valid = validateOrRepairSummary(summary, sessionId, now);
        return new SummaryUpdate(nextVersion, valid);
    }

    /**
     * Uses the same must/never/constraint test as extractConstraintCandidates, wrapping each hit
     * with category "constraint" and a fixed confidence of 0.8.
     */
    private List<Map<String, Object>> extractPinnedCandidates(List<String> lines) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String line : lines) {
            String l = line == null ? "" : line.toLowerCase(Locale.ROOT);
            if (l.contains("must") || l.contains("never") || l.contains("constraint")) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("fact", trimChars(line, 150));
                row.put("category", "constraint");
                row.put("confidence", 0.8);
                out.add(row);
            }
            // The cap is checked after each line, so at most 12 rows are returned.
            if (out.size() >= 12) {
                break;
            }
        }
        return out;
    }

    private List<String> extractConstraintCandidates(List<String> lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            String l = line == null ? "" : line.toLowerCase(Locale.ROOT);
            if (l.contains("must") || l.contains("never") || l.contains("constraint")) {
                out.add(trimChars(line, 150));
            }
            if (out.size() >= 12) {
                break;
            }
        }
        return out;
    }

    /**
     * Keeps words of at least three characters that start with a lowercase letter, in first-seen
     * order without duplicates, up to 30; "user: set net_id = 5" yields user, set and net_id,
     * since digits cannot start a match.
     */
    private List<String> extractVariableRefs(List<String> lines) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String line : lines) {
            Matcher m = TOKEN_PATTERN.matcher(line == null ? "" : line);
            while (m.find()) {
                String token = m.group(1);
                if (token.length() < 3) {
                    continue;
                }
                if (Character.isLowerCase(token.charAt(0))) {
                    out.add(token);
                }
                if (out.size() >= 30) {
                    break;
                }
            }
            if (out.size() >= 30) {
                break;
            }
        }
        return new ArrayList<>(out);
    }

    /**
     * Returns at most ten matching lines, each cut to 140 characters.
     */
    private List<String> extractListByKeyword(List<String> lines, String key) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            String l = line == null ? "" : line.toLowerCase(Locale.ROOT);
            if (l.contains(key)) {
                out.add(trimChars(line, 140));
            }
            if (out.size() >= 10) {
                break;
            }
        }
        return out;
    }

    /**
     * Rebuilds the document from scratch: schema_version and session_id are forced, updated_at is
     * reset to now, unknown keys are dropped, and list fields are capped by item count and length.
     */
    private Map<String, Object> validateOrRepairSummary(Map<String, Object> summary, String sessionId, Instant now) {
        Map<String, Object> fixed = new LinkedHashMap<>();
        fixed.put("schema_version", "1.0");
        fixed.put("session_id", sessionId);
        // Values below 1 or unparsable values become 1, so 0 or "abc" both give 1.
        fixed.put("summary_version", Math.max(1, asInt(summary.get("summary_version"), 1)));
        fixed.put("conversation_state", trimChars(String.valueOf(summary.getOrDefault("conversation_state", "")), 1200));
        fixed.put("current_plan", ensureStringList(summary.get("current_plan"), 10, 160));
        fixed.put("decisions", ensureStringList(summary.get("decisions"), 20, 160));
        fixed.put("constraints", ensureStringList(summary.get("constraints"), 20, 160));
        fixed.put("open_questions", ensureStringList(summary.get("open_questions"), 20, 160));
        fixed.put("pending_actions", ensureStringList(summary.get("pending_actions"), 20, 160));
        fixed.put("completed_actions", ensureStringList(summary.get("completed_actions"), 30, 160));
        fixed.put("variable_refs", ensureStringList(summary.get("variable_refs"), 50, 80));
        fixed.put("corrections", ensureMapList(summary.get("corrections"), 20));
        fixed.put("pinned_fact_candidates", ensureMapList(summary.get("pinned_fact_candidates"), 20));
        fixed.put("updated_at", now.toString());
        return fixed;
    }

    /**
     * A non-list yields an empty list; items are stringified (null becomes "null"), trimmed and
     * skipped when blank, and trimChars can leave them up to maxChars plus 3 characters long.
     */
    private List<String> ensureStringList(Object value, int maxItems, int maxChars) {
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> list) {
            for (Object item : list) {
                String s = trimChars(String.valueOf(item), maxChars).trim();
                if (s.isEmpty()) {
                    continue;
                }
                out.add(s);
                if (out.size() >= maxItems) {
                    return out;
                }
            }
            return out;
        }
        return out;
    }

    /**
     * Items that are not maps are skipped; keys are stringified, while values are put into the new
     * row as the same objects.
     */
    private List<Map<String, Object>> ensureMapList(Object value, int maxItems) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (value instanceof List<?> list) {
            for (Object item : list) {
                if (!(item instanceof Map<?, ?> map)) {
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    row.put(String.valueOf(e.getKey()), e.getValue());
                }
                out.add(row);
                if (out.size() >= maxItems) {
                    return out;
                }
            }
            return out;
        }
        return out;
    }

    /**
     * Numbers are truncated by intValue, so 2.9 gives 2; anything unparsable returns the fallback.
     */
    private int asInt(Object value, int fallback) {
        if (value == null) {
            return fallback;
        }
        if (value instanceof Number n) {
            return n.intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private int estimateTokens(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        return Math.max(1, (int) Math.ceil(text.length() / 4.0));
    }

    /**
     * Appends "..." after the cut, so output can reach maxChars plus 3 characters, and a negative
     * limit cuts to 0, returning just "...".
     */
    private static String trimChars(String text, int maxChars) {
        if (text == null) {
            return "";
        }
        if (text.length() <= maxChars) {
            return text;
        }
        return text.substring(0, Math.max(0, maxChars)) + "...";
    }

    public record Turn(String role, String content, Instant createdAt) {
    }

    public record SummaryUpdate(int version, Map<String, Object> summaryDocument) {
        /**
         * Returns a fresh map per row with stringified keys, skips non-map items, and gives an
         * empty list when the field is missing or not a list.
         */
        List<Map<String, Object>> pinnedFactCandidates() {
            Object value = summaryDocument.get("pinned_fact_candidates");
            if (value instanceof List<?> list) {
                List<Map<String, Object>> out = new ArrayList<>();
                for (Object item : list) {
                    if (item instanceof Map<?, ?> map) {
                        Map<String, Object> copy = new LinkedHashMap<>();
                        for (Map.Entry<?, ?> entry : map.entrySet()) {
                            copy.put(String.valueOf(entry.getKey()), entry.getValue());
                        }
                        out.add(copy);
                    }
                }
                return out;
            }
            return Collections.emptyList();
        }
    }
}
