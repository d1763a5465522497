/*
 * Builds one prompt string from a fixed system section plus the caller's user request, recipe,
 * working, summary, pinned, variable and execution texts, each cut to its own token budget, and
 * reports estimated tokens per section. Tokens are estimated as characters divided by four,
 * rounded up. If the joined prompt exceeds TOTAL_CONTEXT_TOKENS, deterministicTrim rebuilds it
 * with halved budgets and a different order, then falls back to a minimal set. The returned
 * metrics describe the first-pass sections even when the trimmed prompt is used.
 */
package org.cytoscape.cychat.internal.context;

import java.util.ArrayList;
import java.util.List;

public final class ContextPromptAssembler {
    /**
     * Ceiling for the joined prompt; the section budgets below add up to 4580 tokens.
     */
    public static final int TOTAL_CONTEXT_TOKENS = 4800;

    static final int SYSTEM_TOKENS = 220;
    static final int USER_TOKENS = 320;
    static final int WORKING_TOKENS = 900;
    static final int SUMMARY_TOKENS = 1100;
    static final int PINNED_TOKENS = 240;
    static final int VARS_TOKENS = 700;
    static final int EXEC_TOKENS = 500;
    static final int RECIPE_TOKENS = 600;

    public PromptAssembly assemble(
            String userText,
            String workingText,
            String summaryText,
            String pinnedText,
            String varsText,
            String execText) {
        // The six-argument form passes an empty recipe, which joinSections then omits.
        return assemble(userText, workingText, summaryText, pinnedText, varsText, execText, "");
    }

    public PromptAssembly assemble(
            String userText,
            String workingText,
            String summaryText,
            String pinnedText,
            String varsText,
            String execText,
            String recipeText) {
        // A null request becomes empty, so the user section still carries its header line.
        String safeUser = userText == null ? "" : userText.trim();

        String system = trimToTokens(buildSystemSection(), SYSTEM_TOKENS);
        String user = trimToTokens("Current user request:\n" + safeUser, USER_TOKENS);
        String working = trimToTokens(workingText, WORKING_TOKENS);
        String summary = trimToTokens(summaryText, SUMMARY_TOKENS);
        String pinned = trimToTokens(pinnedText, PINNED_TOKENS);
        String vars = trimToTokens(varsText, VARS_TOKENS);
        String exec = trimToTokens(execText, EXEC_TOKENS);
        String recipe = trimToTokens(recipeText, RECIPE_TOKENS);

        // Recipes come right after the user request; null or blank sections are skipped during the
        // join.
        String prompt = joinSections(List.of(system, user, recipe, working, summary, pinned, vars, exec));
        if (estimateTokens(prompt) > TOTAL_CONTEXT_TOKENS) {
            prompt = deterministicTrim(safeUser, system, working, summary, pinned, vars, exec, recipe);
        }

        List<SectionMetric> metrics = List.of(
                new SectionMetric("system", estimateTokens(system)),
                new SectionMetric("user", estimateTokens(user)),
                new SectionMetric("working", estimateTokens(working)),
                new SectionMetric("summary", estimateTokens(summary)),
                new SectionMetric("pinned", estimateTokens(pinned)),
                new SectionMetric("vars", estimateTokens(vars)),
                new SectionMetric("exec", estimateTokens(exec)),
                new SectionMetric("recipes", estimateTokens(recipe)));

        return new PromptAssembly(prompt, metrics);
    }

    private String deterministicTrim(String userText, String system, String working, String summary, String pinned,
                                     String vars, String exec, String recipe) {
        // Math.max sets a floor for each budget; with the current constants the halves are larger
        // (250, 350, 450, 550, 300), so the halves apply.
        String trimmedExec = trimToTokens(exec, Math.max(80, EXEC_TOKENS / 2));
        String trimmedVars = trimToTokens(vars, Math.max(120, VARS_TOKENS / 2));
        String trimmedWorking = trimToTokens(working, Math.max(180, WORKING_TOKENS / 2));
        String trimmedSummary = trimToTokens(summary, Math.max(240, SUMMARY_TOKENS / 2));
        String trimmedRecipe = trimToTokens(recipe, Math.max(180, RECIPE_TOKENS / 2));
        String user = trimToTokens("Current user request:\n" + userText, USER_TOKENS);

        // Same sections as the first pass, but working text moves to the end.
        List<String> candidate = new ArrayList<>();
        candidate.add(system);
        candidate.add(user);
        candidate.add(trimmedRecipe);
        candidate.add(trimmedSummary);
        candidate.add(pinned);
        candidate.add(trimmedVars);
        candidate.add(trimmedExec);
        candidate.add(trimmedWorking);

        String out = joinSections(candidate);
        if (estimateTokens(out) <= TOTAL_CONTEXT_TOKENS) {
            return out;
        }

        // Last resort keeps system, user, summary cut to 220 tokens, pinned to 120 and vars to
        // 180, dropping recipe, exec and working text, then caps the whole at 4800 tokens (19200
        // characters).
        String minimal = joinSections(List.of(
                system,
                user,
                trimToTokens(trimmedSummary, 220),
                trimToTokens(pinned, 120),
                trimToTokens(trimmedVars, 180)));
        return trimToTokens(minimal, TOTAL_CONTEXT_TOKENS);
    }

    private String buildSystemSection() {
        return "System and mode instructions:\n"
                + "- You are a Cytoscape automation agent using run_python and memory helper tools.\n"
                + "- py4cytoscape (p4c) is installed and available. Always use it via run_python for Cytoscape operations.\n"
                + "- Only use direct CyREST API calls when py4cytoscape does not cover the required operation.\n"
                + "- Do not request full history. Use summary, pinned facts, and variable catalog.\n"
                + "- Prefer variable names and hashes over raw data dumps.\n"
                + "- Never include secrets in responses or memory.\n";
    }

    /**
     * Each kept section is trimmed and separated from the previous one by a blank line.
     */
    private String joinSections(List<String> sections) {
        StringBuilder sb = new StringBuilder();
        for (String section : sections) {
            if (section == null || section.trim().isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("\n\n");
            }
            sb.append(section.trim());
        }
        return sb.toString();
    }

    /**
     * Four characters per token, with budgets of 0 or less treated as 1; a cut section exceeds the
     * limit by the 13-character marker, so 1000 characters at 220 tokens become 880 characters
     * plus the marker.
     */
    private String trimToTokens(String text, int maxTokens) {
        if (text == null) {
            return "";
        }
        int maxChars = Math.max(1, maxTokens) * 4;
        if (text.length() <= maxChars) {
            return text;
        }
        return text.substring(0, maxChars) + "\n...[trimmed]";
    }

    /**
     * Character count over four, rounded up, with any non-empty text counting at least 1: 10
     * characters give 3.
     */
    private int estimateTokens(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        return Math.max(1, (int) Math.ceil(text.length() / 4.0));
    }

    record SectionMetric(String section, int tokens) {
    }

    public record PromptAssembly(String prompt, List<SectionMetric> metrics) {
    }
}
