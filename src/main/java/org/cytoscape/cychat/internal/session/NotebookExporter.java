package org.cytoscape.cychat.internal.session;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.cytoscape.cychat.internal.provider.AgentOrchestrator;
import org.cytoscape.cychat.internal.provider.AgentOrchestrator.RunPythonExecution;
import org.cytoscape.cychat.internal.runtime.FilePermissionSupport;

/**
 * Converts persisted {@link RunPythonExecution} entries into a Jupyter notebook
 * and writes the {@code .ipynb}.
 *
 * <p><strong>Only state changes</strong> are exported: steps whose
 * {@link AgentOrchestrator.RunPythonExecution#isWorkflow()} is true, plus steps
 * tagged as exploration that {@link MutationTaxonomy} reads as state-changing.
 * Those are annotated so the notebook says why they are there. Other exploratory
 * calls are not emitted as cells.</p>
 *
 * <p>Failed steps are kept with a note, and are wrapped in {@code try}/{@code except}
 * where indenting them is safe.</p>
 *
 * <p>Top-level imports are hoisted into one preamble cell, together with the
 * imports the sandbox pre-binds that the code uses without importing, because
 * Jupyter starts each kernel from an empty namespace.</p>
 */
public final class NotebookExporter {

    /**
     * The names the Cytoscape sandbox pre-binds in every run_python snippet.
     * {@code p4c} and {@code py4cytoscape} are the same module bound twice.
     * Key = the binding {@link NotebookCellSupport#boundNames} reports, value = the line emitted.
     */
    private static final Map<String, String> SANDBOX_PREBOUND_IMPORTS;

    static {
        // Insertion order is the order in which the preamble lines appear.
        Map<String, String> prebound = new LinkedHashMap<>();
        prebound.put("p4c", "import py4cytoscape as p4c");
        prebound.put("py4cytoscape", "import py4cytoscape");
        prebound.put("pd", "import pandas as pd");
        prebound.put("np", "import numpy as np");
        SANDBOX_PREBOUND_IMPORTS = Collections.unmodifiableMap(prebound);
    }

    private NotebookExporter() {}

    public static void generate(List<RunPythonExecution> executions, Path notebookOut, ObjectMapper om) throws IOException {
        generate(executions, notebookOut, om, null, null, Collections.<Integer, String>emptyMap());
    }

    public static void generate(List<RunPythonExecution> executions, Path notebookOut, ObjectMapper om,
            String title, String sessionId) throws IOException {
        generate(executions, notebookOut, om, title, sessionId, Collections.<Integer, String>emptyMap());
    }

    /**
     * User messages number the turns from 0. Assistant text before the first user message is
     * dropped, and several replies in one turn are joined by a blank line. Blank or role-less
     * entries are skipped and never advance the count. The array is a mutable holder the lambda
     * can update.
     */
    public static Map<Integer, String> collectAssistantTextByTurn(SessionService sessionService, String sessionId) {
        final Map<Integer, StringBuilder> buckets = new HashMap<>();
        final int[] turnCounter = new int[]{-1};
        sessionService.replayChatHistory(sessionId, (role, text) -> {
            if (role == null || text == null || text.isBlank()) return;
            String normalized = role.toLowerCase(Locale.ROOT).trim();
            if ("user".equals(normalized)) {
                turnCounter[0]++;
            } else if ("assistant".equals(normalized) && turnCounter[0] >= 0) {
                StringBuilder sb = buckets.computeIfAbsent(turnCounter[0], k -> new StringBuilder());
                if (sb.length() > 0) sb.append("\n\n");
                sb.append(text.trim());
            }
        });
        Map<Integer, String> out = new HashMap<>();
        buckets.forEach((k, v) -> out.put(k, v.toString()));
        return out;
    }

    /**
     * Skips exactly what collectAssistantTextByTurn skips, so both maps use the same turn numbers.
     */
    public static Map<Integer, String> collectUserTextByTurn(SessionService sessionService, String sessionId) {
        final Map<Integer, String> out = new HashMap<>();
        final int[] turnCounter = new int[]{-1};
        sessionService.replayChatHistory(sessionId, (role, text) -> {
            if (role == null || text == null || text.isBlank()) return;
            String normalized = role.toLowerCase(Locale.ROOT).trim();
            if ("user".equals(normalized)) {
                turnCounter[0]++;
                out.put(turnCounter[0], text.trim());
            }
        });
        return out;
    }

    /**
     * Export the run_python log for a session to a .ipynb at the given path.
     * Layers the replayed user prompts and assistant prose over the recorded code.
     * Falls back to a fresh read of the on-disk execution log when
     * {@code liveLog} is null or empty.
     *
     * @return true when the execution log used for the export was empty
     */
    public static boolean exportSession(SessionService sessionService, String sessionId,
                                        Path notebookOut, ObjectMapper om,
                                        List<RunPythonExecution> liveLog) throws IOException {
        // An empty live log counts as no live log.
        List<RunPythonExecution> log = (liveLog != null && !liveLog.isEmpty())
                ? liveLog
                : AgentOrchestrator.readPersistedExecutionLog(sessionService, sessionId);
        Path parent = notebookOut.getParent();
        // getParent is null for a bare file name, and then no directory is created.
        if (parent != null) Files.createDirectories(parent);
        generate(log, notebookOut, om,
                sessionService.getSessionTitle(sessionId), sessionId,
                collectUserTextByTurn(sessionService, sessionId),
                collectAssistantTextByTurn(sessionService, sessionId),
                AgentOrchestrator.readPersistedStartState(sessionService, sessionId));
        // Reflects the log actually exported, so an empty live log backed by a non-empty persisted
        // log returns false.
        return log.isEmpty();
    }

    public static void generate(List<RunPythonExecution> executions, Path notebookOut, ObjectMapper om,
            String title, String sessionId, Map<Integer, String> assistantTextByTurn) throws IOException {
        // This overload fills in assistant prose only, and the user prompts stay empty.
        generate(executions, notebookOut, om, title, sessionId, Collections.<Integer, String>emptyMap(), assistantTextByTurn);
    }

    public static void generate(List<RunPythonExecution> executions, Path notebookOut, ObjectMapper om,
            String title, String sessionId, Map<Integer, String> userTextByTurn,
            Map<Integer, String> assistantTextByTurn) throws IOException {
        generate(executions, notebookOut, om, title, sessionId, userTextByTurn, assistantTextByTurn, null);
    }

    public static void generate(List<RunPythonExecution> executions, Path notebookOut, ObjectMapper om,
            String title, String sessionId, Map<Integer, String> userTextByTurn,
            Map<Integer, String> assistantTextByTurn,
            Map<String, Object> startState) throws IOException {
        // Keep the state changes, including steps tagged as exploration that
        // MutationTaxonomy reads as mutating; those are remembered for a note.
        List<RunPythonExecution> workflow = new ArrayList<>();
        Set<RunPythonExecution> reclassified = new java.util.LinkedHashSet<>();
        for (RunPythonExecution exec : executions) {
            if (exec.isWorkflow()) {
                workflow.add(exec);
            } else if (MutationTaxonomy.mutates(exec.code)) {
                workflow.add(exec);
                reclassified.add(exec);
            }
        }

        // One merged preamble: the names the sandbox pre-binds that the code uses,
        // then every top-level import the steps carry, deduplicated. Jupyter starts
        // the kernel with an empty namespace, so these have to run once, up front.
        List<String> importLines = new ArrayList<>();
        // Explicit imports are collected first so that a sandbox name they already bind is not
        // emitted a second time. The sandbox lines are then placed ahead of them.
        List<String> collected = collectDedupedImports(workflow);
        importLines.addAll(deriveSandboxImports(workflow, collected));
        importLines.addAll(collected);

        Map<Integer, List<RunPythonExecution>> byTurn = alignToConversationTurns(workflow, userTextByTurn);
        List<Object> cells = new ArrayList<>();
        // Without a title there is no header cell, so neither the prerequisites nor the
        // starting-point note is written.
        if (title != null && !title.isBlank()) {
            StringBuilder header = new StringBuilder("# ").append(title).append("\n\n");
            header.append("- Prerequisites: Cytoscape \u2265 3.9\n");
            // The timestamp makes two exports of the same session differ.
            header.append("- Exported: ").append(Instant.now()).append("\n");
            header.append(formatStartingPoint(startState));
            cells.add(NotebookCellSupport.markdownCell(header.toString()));
        }

        if (!importLines.isEmpty()) {
            // The trailing newline makes toSourceArray end every import line with one.
            cells.add(NotebookCellSupport.codeCell(String.join("\n", importLines) + "\n"));
        }

        // Interleave per conversation turn: the user's prompt, then the assistant's
        // reply (both verbatim), then the code that realized it. A turn with code
        // but no saved prompt falls back to the step's recorded message, or a placeholder.
        Map<Integer, String> userByTurn = userTextByTurn != null ? userTextByTurn : Collections.<Integer, String>emptyMap();
        Map<Integer, String> assistantByTurn = assistantTextByTurn != null ? assistantTextByTurn : Collections.<Integer, String>emptyMap();
        // This is the sorted union of all three sources, so a turn with prose but no code still
        // gets its cells, in turn order.
        TreeSet<Integer> allTurns = new TreeSet<>();
        allTurns.addAll(byTurn.keySet());
        allTurns.addAll(userByTurn.keySet());
        allTurns.addAll(assistantByTurn.keySet());
        for (Integer turn : allTurns) {
            List<RunPythonExecution> turnExecs = byTurn.get(turn);
            String userMsg = userByTurn.get(turn);
            // Only the first step's recorded message serves as the fallback.
            if ((userMsg == null || userMsg.isBlank()) && turnExecs != null) {
                userMsg = turnExecs.get(0).userMessage;
            }
            if (userMsg != null && !userMsg.isBlank()) {
                cells.add(NotebookCellSupport.markdownCell(userMsg));
            } else if (turnExecs != null) {
                cells.add(NotebookCellSupport.markdownCell("(no user message captured)"));
            }
            String assistantText = assistantByTurn.get(turn);
            if (assistantText != null && !assistantText.isBlank()) {
                cells.add(NotebookCellSupport.markdownCell(formatAssistantReply(assistantText)));
            }
            if (turnExecs != null) {
                for (RunPythonExecution exec : turnExecs) {
                    String stripped = NotebookCellSupport.stripImportLines(exec.code);
                    // Guarding is judged on the stripped code because that is what the cell will
                    // hold.
                    boolean guarded = exec.failed && canGuard(stripped);
                    if (reclassified.contains(exec)) {
                        // The note is built from the full code, imports included.
                        cells.add(NotebookCellSupport.markdownCell(formatReclassifiedNote(exec.code)));
                    }
                    if (exec.failed) {
                        cells.add(NotebookCellSupport.markdownCell(formatFailedNote(exec.errorInfo, guarded)));
                    }
                    String source = guarded ? guardFailedStep(stripped) : stripped;
                    // A step with null or empty code still gets a cell, holding one blank line.
                    cells.add(NotebookCellSupport.codeCell(source.isEmpty() ? "\n" : source));
                }
            }
        }
        Map<String, Object> nb = new LinkedHashMap<>();
        nb.put("cells", cells);
        Map<String, Object> meta = new LinkedHashMap<>();
        Map<String, Object> lang = new LinkedHashMap<>();
        lang.put("name", "python");
        meta.put("language_info", lang);
        nb.put("metadata", meta);
        nb.put("nbformat", 4);
        nb.put("nbformat_minor", 5);
        String nbJson = om.writerWithDefaultPrettyPrinter().writeValueAsString(nb);
        // CREATE together with TRUNCATE_EXISTING replaces any file already at the path.
        FilePermissionSupport.writeStringPrivate(
                notebookOut, nbJson, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Assign each step to the conversation turn whose saved prompt matches the
     * step's recorded message, walking the saved turns in order. A step that starts
     * a new recorded turn searches only after the previous match; further steps of
     * the same recorded turn may match it again. A step whose message matches
     * nothing, or any step when there is nothing to align against, keeps its
     * recorded index.
     */
    private static Map<Integer, List<RunPythonExecution>> alignToConversationTurns(
            List<RunPythonExecution> workflow, Map<Integer, String> userTextByTurn) {
        List<Integer> turnIndexes = new ArrayList<>();
        List<String> turnTexts = new ArrayList<>();
        if (userTextByTurn != null) {
            List<Integer> keys = new ArrayList<>(userTextByTurn.keySet());
            Collections.sort(keys);
            for (Integer key : keys) {
                String text = userTextByTurn.get(key);
                if (text == null || text.isBlank()) continue;
                turnIndexes.add(key);
                turnTexts.add(text.trim());
            }
        }
        Map<Integer, List<RunPythonExecution>> byTurn = new LinkedHashMap<>();
        // -1 means nothing has matched yet. turnTexts skips blank prompts, so the cursor indexes
        // turnTexts, not conversation keys.
        int cursor = -1;
        int previousRecordedIndex = Integer.MIN_VALUE;
        for (RunPythonExecution exec : workflow) {
            int turn = exec.userTurnIndex;
            String message = exec.userMessage == null ? "" : exec.userMessage.trim();
            if (!message.isEmpty() && !turnTexts.isEmpty()) {
                // A step that begins a new recorded turn searches past the last
                // match; the rest of that recorded turn may match the same entry.
                boolean startedANewTurn = exec.userTurnIndex > previousRecordedIndex
                        && previousRecordedIndex != Integer.MIN_VALUE;
                // Example with saved prompts ["a", "b", "a"]. A step with recorded turn 0 and
                // message "a" matches index 0, and another step of turn 0 matches index 0 again. A
                // step of recorded turn 1 with message "a" searches from 1 and lands on index 2.
                int from = startedANewTurn ? cursor + 1 : Math.max(cursor, 0);
                for (int i = Math.max(from, 0); i < turnTexts.size(); i++) {
                    if (turnTexts.get(i).equals(message)) {
                        cursor = i;
                        // The key is the conversation turn number, not the position in turnTexts.
                        turn = turnIndexes.get(i);
                        break;
                    }
                }
            }
            // Updated whether or not a match was found.
            previousRecordedIndex = exec.userTurnIndex;
            byTurn.computeIfAbsent(turn, k -> new ArrayList<>()).add(exec);
        }
        return byTurn;
    }

    /**
     * Describe the Cytoscape state the chat started from, as far as the recorded
     * start state tells it, and a generic note when there is none.
     */
    private static String formatStartingPoint(Map<String, Object> startState) {
        String generic = "- Starting point: these cells are the steps CyChat ran in this chat, in order. "
                + "They do NOT recreate whatever was already open in Cytoscape when the chat began. "
                + "If the chat started from a saved session, open that session first; otherwise start "
                + "from an empty one.\n";
        if (startState == null || startState.isEmpty()) return generic;

        List<String> networks = new ArrayList<>();
        Object raw = startState.get("networks");
        // Anything other than a list is ignored and read as no networks.
        if (raw instanceof List) {
            for (Object o : (List<?>) raw) {
                if (o != null && !String.valueOf(o).isBlank()) networks.add(String.valueOf(o));
            }
        }
        StringBuilder sb = new StringBuilder("- Starting point: ");
        // A start state with no usable network names is reported as Cytoscape having nothing open.
        if (networks.isEmpty()) {
            sb.append("when this chat began, Cytoscape had no network open. These cells therefore build "
                    + "everything they use, and running them against an empty session reproduces the chat.\n");
            return sb.toString();
        }
        sb.append("when this chat began, Cytoscape ALREADY had ")
                .append(networks.size() == 1 ? "1 network" : networks.size() + " networks")
                .append(" open: ").append(String.join(", ", networks));
        Object current = startState.get("currentNetwork");
        if (current != null && !String.valueOf(current).isBlank()) {
            sb.append(". Current network: ").append(current);
            Object nodes = startState.get("nodeCount");
            Object edges = startState.get("edgeCount");
            // Counts are shown only with a current network and only when both are numbers.
            if (nodes instanceof Number && edges instanceof Number) {
                sb.append(" (").append(((Number) nodes).longValue()).append(" nodes, ")
                        .append(((Number) edges).longValue()).append(" edges)");
            }
        }
        sb.append(". These cells do NOT recreate it \u2014 they are the steps CyChat ran on top of it. "
                + "Open that same session first, or the steps below will act on whatever you happen to have open instead.\n");
        return sb.toString();
    }

    /**
     * Render the assistant's reply as a markdown block quote. Every line, including
     * blanks, is prefixed with {@code >} so the block renders as one quote
     * (paragraph breaks become a bare {@code >}).
     */
    private static String formatAssistantReply(String text) {
        StringBuilder sb = new StringBuilder("**CyChat:**\n\n");
        // A final newline leaves an empty last piece, which becomes a trailing bare ">".
        for (String line : text.split("\\r?\\n", -1)) {
            if (line.isEmpty()) {
                sb.append(">\n");
            } else {
                sb.append("> ").append(line).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * The step was tagged exploration but read as a state change, so it is
     * replayed anyway. The note says so and lists up to six of the changes found.
     */
    private static String formatReclassifiedNote(String code) {
        // Calls are listed before commands, with no deduplication between the two.
        List<String> why = new ArrayList<>(MutationTaxonomy.mutatingCalls(code));
        why.addAll(MutationTaxonomy.mutatingCommands(code));
        StringBuilder sb = new StringBuilder(
                "> \u2139\ufe0f **The agent tagged this step as exploration, and it changed the session.** "
                        + "It is included because the notebook has to contain every step the final "
                        + "session was built on; a state change left out here would make the notebook "
                        + "rebuild something else, or fail on a network it never created.\n");
        if (!why.isEmpty()) {
            sb.append(">\n> What it changed, `");
            // At most six are listed. With eight, the first six are followed by an ellipsis.
            sb.append(String.join("`, `",
                    why.subList(0, Math.min(why.size(), 6))));
            sb.append(why.size() > 6 ? "`, \u2026\n" : "`\n");
        }
        return sb.toString();
    }

    /**
     * Note for a step that failed in the original run: whether the cell is guarded,
     * and the reported error on one line, cut to 500 characters.
     */
    private static String formatFailedNote(String errorInfo, boolean guarded) {
        StringBuilder sb = new StringBuilder(
                "> \u26a0\ufe0f **This step reported an error during the original run.** "
                        + "It is kept for reproducibility because earlier lines in the cell "
                        + "can already have changed the Cytoscape session before the failure occurred.\n");
        sb.append(guarded
                ? ">\n> The cell is wrapped in `try` / `except` so it behaves here the way it did there: "
                        + "the statements before the failure run, the failure is reported, and the notebook "
                        + "carries on to the next step, exactly as the agent did.\n"
                : ">\n> It is NOT wrapped in `try` / `except`: the code contains a triple-quoted string "
                        + "that indenting would alter. If it raises, a Run All stops here.\n");
        if (errorInfo != null && !errorInfo.isBlank()) {
            // Line breaks become spaces and backticks become quotes, so the error stays inside one
            // inline code span on one quoted line.
            String trimmed = errorInfo.strip().replace("\r", " ").replace("\n", " ");
            if (trimmed.length() > 500) {
                // The text is cut at 500 characters, and then " …" is appended.
                trimmed = trimmed.substring(0, 500) + " \u2026";
            }
            sb.append(">\n> Reported error, `")
                    .append(trimmed.replace("`", "'"))
                    .append("`\n");
        }
        return sb.toString();
    }

    /**
     * Derive the pre-bound imports this notebook's code needs, from the code itself.
     *
     * A name is emitted when the code, with its top-level imports removed, uses it
     * and no collected import already binds it. So a notebook whose code never
     * reaches for {@code pd} gets no {@code import pandas as pd} line.
     */
    private static List<String> deriveSandboxImports(List<RunPythonExecution> workflow,
            List<String> collectedImports) {
        Set<String> alreadyBound = new LinkedHashSet<>();
        for (String line : collectedImports) {
            alreadyBound.addAll(NotebookCellSupport.boundNames(line));
        }
        StringBuilder emitted = new StringBuilder();
        for (RunPythonExecution exec : workflow) {
            // Scanning the stripped code means a name that appears only in an import line, such as
            // "import pandas as pd", does not count as a use.
            emitted.append(NotebookCellSupport.stripImportLines(exec.code)).append('\n');
        }
        String code = emitted.toString();
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, String> e : SANDBOX_PREBOUND_IMPORTS.entrySet()) {
            // Example: a step with "import pandas as pd" puts pd in alreadyBound, so the sandbox
            // pandas line is not added.
            if (alreadyBound.contains(e.getKey())) continue;
            if (!NotebookCellSupport.usesName(code, e.getKey())) continue;
            out.add(e.getValue());
        }
        return out;
    }

    /**
     * A step can be guarded only if indenting its lines leaves it what it was.
     * Indenting a triple-quoted string would change the string itself, so such
     * steps, and empty ones, run bare.
     */
    private static boolean canGuard(String code) {
        // An empty body would leave "try:" with nothing under it, which Python rejects.
        return !code.isEmpty() && !code.contains("\"\"\"") && !code.contains("'''");
    }

    /**
     * Wrap a failed step's code in try/except that prints the error, so a Run All
     * carries on past it as the agent did. Blank lines are left unindented.
     */
    private static String guardFailedStep(String code) {
        StringBuilder sb = new StringBuilder("try:\n");
        for (String line : NotebookCellSupport.splitCodeLines(code)) {
            // Blank lines need no indentation inside the try block.
            sb.append(line.isBlank() ? "" : "    " + line).append('\n');
        }
        sb.append("except Exception as _cychat_step_error:\n");
        sb.append("    # This step reported an error during the recorded run too. The agent read\n");
        sb.append("    # the error and carried on, so the notebook does the same.\n");
        // The error is printed and not raised again, so later cells still run.
        sb.append("    print('step failed during the original run too:', repr(_cychat_step_error))\n");
        return sb.toString();
    }

    /**
     * The top-level imports every step carries, once each, in source order.
     */
    private static List<String> collectDedupedImports(List<RunPythonExecution> executions) {
        List<String> imports = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (RunPythonExecution exec : executions) {
            for (String rawLine : NotebookCellSupport.splitCodeLines(exec.code)) {
                if (!NotebookCellSupport.isHoistableImport(rawLine)) {
                    continue;
                }
                // Deduplication is on exact text after trimming trailing space, so "import os,
                // sys" and "import os" are both kept.
                String imp = rawLine.trim();
                if (seen.add(imp)) {
                    imports.add(imp);
                }
            }
        }
        return Collections.unmodifiableList(imports);
    }

}
