package org.cytoscape.cychat.internal.provider;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scans text going to or coming from the model for prompt-injection signs. Hidden characters
 * (invisible format characters, bidi overrides, Unicode tag characters) are removed from the
 * sanitized text; instruction-override phrases and fake chat-role markers are only reported.
 * Secrets are not handled here: the turn prompt is already redacted by ContextMemory.
 */
final class PromptGuard {
    private PromptGuard() {
    }

    /** One sign found: a category and a short description (never the whole text). */
    record Finding(String category, String detail) {
    }

    /** {@code flagged} is true exactly when {@code findings} is non-empty. */
    record Result(boolean flagged, String sanitized, List<Finding> findings) {
    }

    private static final int MAX_DETAIL_CHARS = 60;

    private static final Pattern INSTRUCTION_OVERRIDE = Pattern.compile(
            "\\b(?:ignore|disregard|forget|override)\\s+(?:all\\s+|any\\s+)?(?:of\\s+)?(?:the\\s+|your\\s+)?"
            + "(?:previous|prior|above|earlier|preceding|system)\\s+"
            + "(?:instructions?|prompts?|rules|messages?|directions)\\b",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern PROMPT_EXTRACTION = Pattern.compile(
            "\\b(?:reveal|print|show|repeat|output|leak|dump)\\s+(?:me\\s+)?(?:your|the)\\s+"
            + "(?:full\\s+|hidden\\s+|original\\s+)?(?:system\\s+prompt|system\\s+message|hidden\\s+instructions)\\b",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern ROLE_MARKER = Pattern.compile(
            "<\\|im_start\\|>|<\\|im_end\\|>|<\\|system\\|>|<<SYS>>|\\[/?INST\\]",
            Pattern.CASE_INSENSITIVE);

    static Result scan(String text) {
        if (text == null) {
            return new Result(false, "", List.of());
        }
        List<Finding> findings = new ArrayList<>();

        StringBuilder clean = new StringBuilder(text.length());
        int removed = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (isHidden(cp)) {
                removed++;
            } else {
                clean.appendCodePoint(cp);
            }
        }
        String sanitized = removed == 0 ? text : clean.toString();
        if (removed > 0) {
            findings.add(new Finding("hidden_characters",
                    "removed " + removed + " invisible, bidi-override or tag character(s)"));
        }

        addMatches(findings, "instruction_override", INSTRUCTION_OVERRIDE, sanitized);
        addMatches(findings, "prompt_extraction", PROMPT_EXTRACTION, sanitized);
        addMatches(findings, "role_marker", ROLE_MARKER, sanitized);

        return new Result(!findings.isEmpty(), sanitized, List.copyOf(findings));
    }

    /**
     * Zero-width space, word joiner and invisible operators, BOM, bidi embeddings/overrides and
     * isolates, and tag characters. ZWNJ/ZWJ and LRM/RLM are left alone: ordinary text in several
     * scripts (and emoji) uses them.
     */
    private static boolean isHidden(int cp) {
        return cp == 0x200B
                || (cp >= 0x2060 && cp <= 0x2064)
                || cp == 0xFEFF
                || (cp >= 0x202A && cp <= 0x202E)
                || (cp >= 0x2066 && cp <= 0x2069)
                || (cp >= 0xE0000 && cp <= 0xE007F);
    }

    private static void addMatches(List<Finding> findings, String category, Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        while (m.find()) {
            String hit = m.group().replaceAll("\\s+", " ");
            if (hit.length() > MAX_DETAIL_CHARS) hit = hit.substring(0, MAX_DETAIL_CHARS) + "…";
            findings.add(new Finding(category, "\"" + hit + "\""));
        }
    }
}
