/*
 * Keeps per-session agent memory in a SQLite database plus per-variable JSON blob files, and turns
 * it back into prompt text. After each exchange, recordTurn stores redacted turns and executed
 * Python snippets, infers variables from assignments, and prunes old variable versions. Before the
 * next request, buildTurnPrompt reads recent turns, the rolling summary, pinned facts, the
 * variable catalog and scored snippets through one connection, and hands them to
 * ContextPromptAssembler. Every database access opens its own connection through withConnection or
 * withConnectionReturn, which never throw. A failure instead sets the shared databaseWarning,
 * which the JSON tool responses echo until the next successful operation clears it.
 */
package org.cytoscape.cychat.internal.context;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.cytoscape.cychat.internal.runtime.AppPaths;
import org.cytoscape.cychat.internal.runtime.FilePermissionSupport;
import org.cytoscape.cychat.internal.runtime.SqliteSchemaSupport;

public final class ContextMemory {
    /**
     * JDBC driver class that the default provider loads by name before each connection is opened.
     */
    private static final String DB_DRIVER = "org.sqlite.JDBC";
    private static final Logger LOG = Logger.getLogger(ContextMemory.class.getName());
    /**
     * Equals the number of schema steps passed to SqliteSchemaSupport.migrate in ensureSchema, so
     * a new applySchemaVersionN step must come with an increment here.
     */
    public static final int SCHEMA_VERSION = 3;

    /**
     * Opens a fresh SQLite connection on the absolute database path; the driver class is loaded by
     * name on every call, not just once.
     */
    private static final ContextMemory.ConnectionProvider DEFAULT_CONNECTION_PROVIDER = path -> {
        Class.forName(DB_DRIVER);
        return DriverManager.getConnection("jdbc:sqlite:" + path.toAbsolutePath());
    };
    /**
     * Static and volatile, so one provider is shared by every ContextMemory instance and a swap
     * made by a test is seen by all threads.
     */
    private static volatile ContextMemory.ConnectionProvider connectionProvider = DEFAULT_CONNECTION_PROVIDER;
    /**
     * Turn-count threshold passed to ContextSummarySupport.shouldUpdateSummary together with the
     * token threshold below.
     */
    private static final int SUMMARY_TRIGGER_TURNS = 6;
    private static final int SUMMARY_TRIGGER_TOKENS = 900;
    /**
     * Group 1 captures the key word and group 2 an optional opening quote, which the
     * back-reference then requires to close; the value must be six or more characters with no
     * whitespace, comma, semicolon or quote, so "token: abc" is left alone but "token: abcdef123"
     * matches.
     */
    private static final Pattern SECRET_PATTERN
    = Pattern.compile("(?i)(api[_-]?key|token|secret|password)\\s*[:=]\\s*([\\\"']?)[^\\s,;\\\"']{6,}\\2");
    /** Python assignment target at the start of a line (leading whitespace allowed): {@code name = ...}. */
    private static final Pattern ASSIGNMENT_PATTERN
        = Pattern.compile("(?m)^\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*=");
    // --- Turn expansion patterns for short user replies ---
    /** User replies shorter than this are candidates for expansion. */
    private static final int SHORT_REPLY_THRESHOLD = 30;
    /** Lettered options embedded in an assistant message: "(A) ...", "Option A:". */
    private static final Pattern LETTERED_OPTION_PATTERN = Pattern.compile(
        "(?:\\(([A-Za-z])\\)|\\b[Oo]ption\\s+([A-Za-z])\\s*[:.])\\s*(.+?)"
        + "(?=\\(([A-Za-z])\\)|\\b[Oo]ption\\s+[A-Za-z]\\s*[:.]|$)",
        Pattern.DOTALL);
    /** User reply that is just "A", "b.", or "option C". */
    private static final Pattern LETTER_CHOICE_PATTERN
        = Pattern.compile("^\\s*(?:option\\s+)?([A-Za-z])\\s*\\.?\\s*$", Pattern.CASE_INSENSITIVE);
    /** Short confirmation: yes / sure / ok / go ahead. */
    private static final Pattern CONFIRM_PATTERN = Pattern.compile(
        "^\\s*(?:yes|yeah|yep|sure|ok|okay|go ahead|do it|sounds good|go for it|please)\\s*\\.?\\s*$",
        Pattern.CASE_INSENSITIVE);
    /** Short deferral: not sure / idk / up to you. */
    private static final Pattern DEFER_PATTERN = Pattern.compile(
        "^\\s*(?:not sure|idk|i don'?t know|you decide|up to you|whatever you think|your call)\\s*\\.?\\s*$",
        Pattern.CASE_INSENSITIVE);

    /**
     * SQLite file path; its parent directory is created and made private by ensureSchema, and the
     * file is re-tightened after every successful connection.
     */
    private final Path dbPath;
    /**
     * Root under which blobs are laid out as session/variable/vN.json; both cleanup routines and
     * deleteSession walk this tree.
     */
    private final Path blobsRoot;
    private final ObjectMapper om;
    private final ContextPromptAssembler promptAssembler;
    private final ContextSummarySupport summarySupport;
    /**
     * These stores receive the connection on each call; this class owns every connection and
     * closes it when the call returns.
     */
    private final DiscoveryCache discoveryCache = new DiscoveryCache();
    private final ErrorPatternStore errorPatternStore = new ErrorPatternStore();
    private final TurnStore turnStore = new TurnStore();
    private final SummaryStore summaryStore = new SummaryStore();
    /**
     * Shared degradation flag: markDatabaseFailure sets it and any later successful database call
     * clears it, so it reflects only the most recent operation across all sessions.
     */
    private volatile String databaseWarning;

    /**
     * Takes the normalized session id and returns formatted long-term memory; the default yields
     * an empty string, so buildSystemContext adds nothing.
     */
    private volatile Function<String, String> longTermMemorySupplier = s -> "";

    /** Wires a supplier of formatted long-term memory text for a session. */
    public void setLongTermMemorySupplier(Function<String, String> supplier) {
        // A null supplier restores the empty default, so buildSystemContext never has to check for
        // null before calling apply.
        this.longTermMemorySupplier = supplier != null ? supplier : s -> "";
    }


    /**
     * Takes the possibly expanded user request and returns the recipe block; buildTurnPrompt logs
     * and ignores any exception it throws.
     */
    private volatile Function<String, String> recipesSupplier = q -> "";

    // --- Graduated turn windowing constants ---
    /** Length threshold (in chars) for short turns. */
    private static final int THIN_TURN_THRESHOLD = 20;
    /** Budget for most recent assistant turn. */
    private static final int RECENT_ASSISTANT_BUDGET = 800;
    /** Budget for older assistant turns and other roles. */
    private static final int OLDER_TURN_BUDGET = 220;

    /** Wires a supplier of the recipe block for the current request. */
    public void setRecipesSupplier(Function<String, String> supplier) {
        // Null restores the empty default, for the same reason as the long-term memory supplier.
        this.recipesSupplier = supplier != null ? supplier : q -> "";
    }

    /**
     * Uses the default blob directory from AppPaths.
     */
    public ContextMemory(Path dbPath) {
        this(dbPath, null);
    }

    /**
     * Construction does filesystem and database work: a directory-permission failure is only
     * logged, and a schema failure only sets databaseWarning, so a usable object is always
     * returned.
     */
    public ContextMemory(Path dbPath, Path blobsRoot) {
        this.dbPath = dbPath;
        this.blobsRoot = blobsRoot != null ? blobsRoot : AppPaths.getVarBlobsDir();
        this.om = new ObjectMapper();
        this.promptAssembler = new ContextPromptAssembler();
        this.summarySupport = new ContextSummarySupport();
        try {
            FilePermissionSupport.ensurePrivateDirectory(this.blobsRoot);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Failed to harden variable blob directory " + this.blobsRoot, e);
        }
        // Runs last because it needs dbPath and the other fields set; it leaves the store usable
        // or marked degraded.
        ensureSchema();
    }

    /**
     * Builds the prompt for one request; if any database step throws, the whole assembly is
     * replaced by the fallback prompt with empty sections.
     */
    public String buildTurnPrompt(String sessionId, String userRequest) {
        // Session ids are normalized the same way everywhere, so null, empty and blank all map to
        // "default".
        String sid = normalizedSession(sessionId);
        String safeUser = redactSecrets(userRequest == null ? "" : userRequest.trim());
        // A single connection serves every read below, so the sections come from the same database
        // state; fallbackTurnPrompt is evaluated before this call because Java evaluates arguments
        // eagerly.
        return withConnectionReturn(conn -> {
            // Loads up to 24 turns; formatWorkingContext shows only the last 8, and the larger
            // window also feeds the short-reply expansion and the summary check.
            List<AgentTurn> working = turnStore.loadWorking(conn, sid, 24);
            // Expand ultra-short user replies ("A", "yes") into self-contained text.
            String expandedUser = expandShortReplyAgainst(safeUser, working);
            // Summary maintenance happens while building the prompt, before loadLatest, so a
            // summary written here is already included in this prompt.
            maybeUpdateSummary(conn, sid, working);

            String workingText = formatWorkingContext(working);
            String summaryText = summaryStore.loadLatest(conn, sid);
            String pinnedText = formatPinnedFacts(summaryStore.loadPinnedFacts(conn, sid, 12));
            // Reuses the open connection through the Connection overload, and caps the catalog at
            // 50 variables.
            String varsText = formatVariableCatalog(loadVariableCatalog(conn, sid, 50));
            List<ExecutionSnippet> executions = loadExecutions(conn, sid, 30);
            // Loads 30 recent snippets, ranks them against the expanded request, and keeps the top
            // 5 in the prompt.
            String executionText = formatExecutionSnippets(scoreExecutions(expandedUser, executions), 5);
            String recipesText = "";
            try {
                recipesText = recipesSupplier.apply(expandedUser);
            } catch (Exception e) {
                LOG.log(Level.FINE, "Recipe supplier failed for session " + sid, e);
            }
            ContextPromptAssembler.PromptAssembly assembly = promptAssembler.assemble(
                expandedUser, workingText, summaryText, pinnedText, varsText, executionText, recipesText);
            // Writes one context_inclusion_log row per section metric before returning; a failure
            // here also falls back to the empty prompt.
            logContextSections(conn, sid, assembly.metrics());
            return assembly.prompt();
        }, fallbackTurnPrompt(safeUser));
    }

    /**
     * Persists one exchange: each insert opens its own connection, so a failed insert is logged
     * and the rest still run.
     */
    public void recordTurn(String sessionId, String userText, String assistantText, List<String> toolLogs,
        List<String> successfulPythonCode) {
        String sid = normalizedSession(sessionId);
        String safeUser = redactSecrets(userText == null ? "" : userText);
        String safeAssistant = redactSecrets(assistantText == null ? "" : assistantText);
        // Expand short user replies so stored turns are self-contained instead of just "A" or "yes".
        String expandedUser = expandShortReply(sid, safeUser);
        withConnection(conn -> turnStore.insert(conn, sid, "user", expandedUser));
        // The assistant text is stored after redaction but never expanded.
        withConnection(conn -> turnStore.insert(conn, sid, "assistant", safeAssistant));
        // Null or blank tool logs are skipped; each remaining log is redacted and stored as a
        // "tool" turn.
        if (toolLogs != null) {
            for (String log : toolLogs) {
                if (log == null || log.trim().isEmpty()) {
                    continue;
                }
                String safeLog = redactSecrets(log);
                withConnection(conn -> turnStore.insert(conn, sid, "tool", safeLog));
            }
        }
        // With no successful code there are no snippets or variables to record, and version
        // pruning is skipped.
        if (successfulPythonCode == null || successfulPythonCode.isEmpty()) {
            return;
        }
        // Each code block becomes an execution snippet plus inferred variables, and each shares
        // the same assistant text as its result.
        for (String code : successfulPythonCode) {
            if (code == null || code.trim().isEmpty()) {
                continue;
            }
            recordExecutionSnippet(sid, code, safeAssistant, "success");
            inferVariablesFromCode(sid, code, safeAssistant);
        }
        // Keeps the four newest versions of each variable in this session, then removes blob files
        // that no version row references.
        gcVariableVersions(sid, 4);
    }

    /**
     * Expands a very short user message (< {@value #SHORT_REPLY_THRESHOLD} chars) using the
     * last assistant message of the session, loaded from the two most recent turns.
     *
     * <ul>
     *   <li><b>Letter choice</b> ({@code "A"} / {@code "b"} / {@code "option C"}) — looks for
     *       lettered options in the last assistant message and substitutes the chosen one.</li>
     *   <li><b>Confirmation</b> ({@code "yes"} / {@code "do it"}) — replaced by a simple
     *       proceed marker.</li>
     *   <li><b>Deferral</b> ({@code "not sure"} / {@code "you decide"}) — replaced by a
     *       decision-deferred marker.</li>
     *   <li><b>Other short replies</b> — returned unchanged.</li>
     * </ul>
     */
    private String expandShortReply(String sessionId, String userMessage) {
        // The length test uses the raw, untrimmed text, so surrounding spaces count toward the
        // threshold.
        if (userMessage == null || userMessage.length() >= SHORT_REPLY_THRESHOLD) {
            return userMessage;
        }
        String trimmed = userMessage.trim();
        if (trimmed.isEmpty()) {
            return userMessage;
        }

        // Fetch last 2 turns to get the assistant message that preceded this user reply.
        List<AgentTurn> recent = withConnectionReturn(conn -> turnStore.loadWorking(conn, sessionId, 2),
                List.of());
        return expandShortReplyAgainst(userMessage, recent);
    }

    /** Pure expansion against an already-loaded turn window (no DB access). */
    private String expandShortReplyAgainst(String userMessage, List<AgentTurn> recentTurns) {
        // Repeats the guards in expandShortReply because buildTurnPrompt calls this method
        // directly with its own 24-turn window.
        if (userMessage == null || userMessage.length() >= SHORT_REPLY_THRESHOLD) {
            return userMessage;
        }
        String trimmed = userMessage.trim();
        if (trimmed.isEmpty()) {
            return userMessage;
        }

        String lastAssistant = null;
        if (recentTurns != null) {
            // Scans backward so the newest assistant turn in the window wins; when there is none,
            // only the confirmation and deferral checks can apply.
            for (int i = recentTurns.size() - 1; i >= 0; i--) {
                if ("assistant".equals(recentTurns.get(i).role)) {
                    lastAssistant = recentTurns.get(i).content;
                    break;
                }
            }
        }

        // ── Letter choice ──
        Matcher letterMatch = LETTER_CHOICE_PATTERN.matcher(trimmed);
        // A letter that matches no option in the assistant text falls through; a bare "A" does not
        // match the confirmation or deferral patterns, so it is returned unchanged.
        if (letterMatch.matches() && lastAssistant != null) {
            String chosenLetter = letterMatch.group(1).toUpperCase(Locale.ROOT);
            // Separate matcher over the assistant message to scan its lettered options.
            Matcher optionMatcher = LETTERED_OPTION_PATTERN.matcher(lastAssistant);
            // Example: for the assistant text "(A) cluster nodes (B) color edges" and the reply
            // "b.", the first find ends at the lookahead for "(B)", and the second yields group 3
            // "color edges", giving "User chose option B: color edges".
            while (optionMatcher.find()) {
                // The letter sits in group 1 for the "(X)" form and in group 2 for the "Option X:"
                // form; only one is set per match.
                String letter = optionMatcher.group(1) != null
                        ? optionMatcher.group(1) : optionMatcher.group(2);
                if (letter != null && letter.toUpperCase(Locale.ROOT).equals(chosenLetter)) {
                    String optionText = optionMatcher.group(3).trim();
                    // The option text is capped at 200 characters, plus "..." when cut.
                    return "User chose option " + chosenLetter + ": " + trimChars(optionText, 200);
                }
            }
        }

        // ── Short confirmation ──
        if (CONFIRM_PATTERN.matcher(trimmed).matches()) {
            return "User confirmed: proceed with proposed action";
        }

        // ── Short deferral ──
        if (DEFER_PATTERN.matcher(trimmed).matches()) {
            return "User deferred decision — agent should use best judgment and proceed";
        }

        // Any other short reply is returned unchanged.
        return userMessage;
    }

    public String variableCatalogTool(String sessionId, int limit) {
        // Clamps the limit: 0 or below becomes 50, above 100 becomes 100, so -5 gives 50 and 500
        // gives 100.
        int safeLimit = Math.max(1, Math.min(limit <= 0 ? 50 : limit, 100));
        List<VariableRow> vars = loadVariableCatalog(normalizedSession(sessionId), safeLimit);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (VariableRow v : vars) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("name", v.name);
            row.put("python_type", v.pythonType);
            // Shape and column sample are parsed into maps; JSON that is not an object, such as
            // "[]", comes back as {"value": "[]"}.
            row.put("shape", safeJsonToObject(v.shapeJson));
            row.put("row_count", v.rowCount);
            row.put("col_count", v.colCount);
            row.put("columns_sample", safeJsonToObject(v.columnsJson));
            row.put("preview", trimChars(v.previewText, 80));
            row.put("hash", v.contentHash);
            row.put("version", v.latestVersion);
            rows.add(row);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        // Uses the normalized id, so a null session id is reported as "default".
        out.put("session_id", normalizedSession(sessionId));
        out.put("count", rows.size());
        out.put("variables", rows);
        // size_limit is a fixed label written into the response; nothing in this method measures
        // the output against it.
        out.put("size_limit", "12KB");
        // Adds the shared warning when the most recent database call failed, including the catalog
        // load just above.
        appendDatabaseWarning(out);
        return toJson(out);
    }

    public String variablePreviewTool(String sessionId, String name, int maxChars) {
        String sid = normalizedSession(sessionId);
        String varName = name == null ? "" : name.trim();
        // Clamps the preview length: 0 or below becomes 600, and other values are held within
        // 80..800, so 50 gives 80 and 1000 gives 800.
        int cap = Math.max(80, Math.min(maxChars <= 0 ? 600 : maxChars, 800));
        VariableRow row = loadVariable(sid, varName);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("session_id", sid);
        out.put("name", varName);
        // A missing row and a database failure both report found=false; only the added warning
        // tells them apart.
        if (row == null) {
            out.put("found", false);
            appendDatabaseWarning(out);
            return toJson(out);
        }
        out.put("found", true);
        out.put("python_type", row.pythonType);
        out.put("shape", safeJsonToObject(row.shapeJson));
        out.put("hash", row.contentHash);
        out.put("version", row.latestVersion);
        // The head+tail trim keeps both ends of the stored preview; since the catalog preview is
        // already capped at 800, the largest cap only trims longer rows.
        out.put("preview", trimCharsHeadTail(row.previewText, cap));
        out.put("size_limit", "2KB");
        appendDatabaseWarning(out);
        return toJson(out);
    }

    public String variableComputeTool(String sessionId, String name, String op, int rows) {
        String sid = normalizedSession(sessionId);
        String varName = name == null ? "" : name.trim();
        // A null op defaults to "head", and an unknown op is handled by the head branch as well.
        String operation = op == null ? "head" : op.trim().toLowerCase(Locale.ROOT);
        // Clamps rows to 1..20, with 0 or below meaning 10; the value is echoed back but not
        // otherwise used here.
        int safeRows = Math.max(1, Math.min(rows <= 0 ? 10 : rows, 20));
        VariableRow row = loadVariable(sid, varName);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("session_id", sid);
        out.put("name", varName);
        out.put("op", operation);
        out.put("rows", safeRows);
        if (row == null) {
            out.put("status", "not_found");
            appendDatabaseWarning(out);
            return toJson(out);
        }
        String preview = row.previewText == null ? "" : row.previewText;
        // The blob preview, up to 2000 characters with head and tail kept, is preferred over the
        // 800-character catalog preview whenever the file can be read and is not blank.
        String blobText = loadBlobText(row.storageUri);
        if (blobText != null && !blobText.isBlank()) {
            preview = blobText;
        }
        String computed;
        // Each branch only picks a label line and appends the first 400 characters of the preview;
        // no operation is computed on data.
        if ("tail".equals(operation)) {
            computed = "tail preview\n" + trimChars(preview, 400);
        } else if ("describe".equals(operation)) {
            computed = "describe summary\n" + trimChars(preview, 400);
        } else if ("value_counts".equals(operation)) {
            computed = "value_counts summary\n" + trimChars(preview, 400);
        } else {
            computed = "head preview\n" + trimChars(preview, 400);
        }
        out.put("status", "ok");
        out.put("result", trimChars(computed, 1200));
        out.put("size_limit", "6KB");
        appendDatabaseWarning(out);
        return toJson(out);
    }

    /**
     * Blank or null names are skipped without a report; a database failure in deleteVariable
     * returns false, so that name is listed under not_found.
     */
    public String variableDeleteTool(String sessionId, List<String> names) {
        String sid = normalizedSession(sessionId);
        List<String> deleted = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        if (names != null) {
            for (String n : names) {
                String name = n == null ? "" : n.trim();
                if (name.isEmpty()) {
                    continue;
                }
                // Only catalog rows are removed through VariableCatalogStore.delete; blob files
                // stay until a later pruning pass or session deletion removes them.
                if (deleteVariable(sid, name)) {
                    deleted.add(name);
                } else {
                    missing.add(name);
                }
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("session_id", sid);
        out.put("deleted", deleted);
        out.put("not_found", missing);
        out.put("size_limit", "1KB");
        appendDatabaseWarning(out);
        return toJson(out);
    }

    /**
     * Used when the database is unreachable; it mirrors the normal sections with empty inputs, and
     * the user text here is redacted but not expanded.
     */
    private String fallbackTurnPrompt(String safeUser) {
        ContextPromptAssembler.PromptAssembly assembly = promptAssembler.assemble(
            safeUser,
            formatWorkingContext(Collections.<AgentTurn>emptyList()),
            "Rolling summary:\n{}\n",
            formatPinnedFacts(Collections.<PinnedFact>emptyList()),
            formatVariableCatalog(Collections.<VariableRow>emptyList()),
            formatExecutionSnippets(Collections.<ExecutionSnippet>emptyList(), 5));
        return assembly.prompt();
    }

    /**
     * Runs on the caller's connection and propagates exceptions, so a failure here sends
     * buildTurnPrompt to its fallback.
     */
    private void maybeUpdateSummary(Connection conn, String sessionId, List<AgentTurn> turns) throws Exception {
        if (turns == null || turns.isEmpty()) {
            return;
        }
        // The time of the last summary and the two trigger constants decide, inside
        // ContextSummarySupport, whether enough new conversation has built up.
        Instant lastSummary = summaryStore.loadLastTime(conn, sessionId);
        List<ContextSummarySupport.Turn> summaryTurns = new ArrayList<>();
        for (AgentTurn turn : turns) {
            summaryTurns.add(new ContextSummarySupport.Turn(turn.role, turn.content, turn.createdAt));
        }
        if (!summarySupport.shouldUpdateSummary(summaryTurns, lastSummary, SUMMARY_TRIGGER_TURNS, SUMMARY_TRIGGER_TOKENS)) {
            return;
        }
        // Summary versions increase by one per session; with a latest version of 3, the next is
        // written as 4.
        int nextVersion = summaryStore.loadLatestVersion(conn, sessionId) + 1;
        ContextSummarySupport.SummaryUpdate update = summarySupport.buildSummary(
            sessionId, nextVersion, summaryTurns, Instant.now());
        summaryStore.insertSummary(conn, sessionId, update.version(), toJson(update.summaryDocument()));
        // containsSecret is passed as the predicate the store applies to pinned-fact candidates.
        summaryStore.upsertPinnedFacts(conn, sessionId, update.pinnedFactCandidates(), this::containsSecret);
    }

    /**
     * Builds a {@code "Agent memory working context:"} block from the last eight turns.
     *
     * <ul>
     *   <li>The <b>most recent</b> assistant turn keeps up to {@value #RECENT_ASSISTANT_BUDGET} chars.</li>
     *   <li>All other turns are trimmed to {@value #OLDER_TURN_BUDGET} chars.</li>
     *   <li>An assistant turn followed by a short (&lt;20 chars) user reply and another assistant
     *       turn is merged into a single exchange line.</li>
     * </ul>
     */
    private String formatWorkingContext(List<AgentTurn> turns) {
        if (turns == null || turns.isEmpty()) {
            return "Agent memory working context:\n- none\n";
        }
        // Only the last eight turns are shown; from 24 turns, indices 16..23 are formatted.
        int start = Math.max(0, turns.size() - 8);

        // Find the most recent assistant turn index for the generous budget.
        int latestAssistantIdx = -1;
        // The backward scan stops at start, so an assistant turn older than the eight-turn window
        // never gets the larger budget.
        for (int i = turns.size() - 1; i >= start; i--) {
            if ("assistant".equals(turns.get(i).role)) {
                latestAssistantIdx = i;
                break;
            }
        }

        List<String> lines = new ArrayList<>();
        for (int i = start; i < turns.size(); i++) {
            AgentTurn t = turns.get(i);

            // ── Assistant proposal, short user reply, assistant follow-up ──
            // Merge the three turns into one exchange line.
            if ("assistant".equals(t.role) && i + 1 < turns.size()
                    && "user".equals(turns.get(i + 1).role) && turns.get(i + 1).content.length() < THIN_TURN_THRESHOLD
                    && i + 2 < turns.size() && "assistant".equals(turns.get(i + 2).role)) {
                // Both assistant parts of a merged exchange are cut to 150 characters, even when
                // the second one is the latest assistant turn that would otherwise get 800.
                lines.add("exchange: Agent proposed "
                        + trimChars(t.content, 150) + ". User replied: "
                        + turns.get(i + 1).content + ". Agent then: "
                        + trimChars(turns.get(i + 2).content, 150));
                i += 2; // skip user reply and agent response — both merged into the exchange
                continue;
            }

            // Generous budget for the most recent assistant turn; trim all others.
            int budget = (i == latestAssistantIdx) ? RECENT_ASSISTANT_BUDGET : OLDER_TURN_BUDGET;
            lines.add(t.role + ": " + trimChars(t.content, budget));
        }
        StringBuilder sb = new StringBuilder("Agent memory working context:\n");
        for (String line : lines) {
            sb.append("- ").append(line).append("\n");
        }
        return sb.toString();
    }

    private String formatPinnedFacts(List<PinnedFact> facts) {
        if (facts == null || facts.isEmpty()) {
            return "Pinned facts:\n- none\n";
        }
        StringBuilder sb = new StringBuilder("Pinned facts:\n");
        for (PinnedFact fact : facts) {
            // Each fact prints as "- [category] text", with text capped at 150 characters.
            sb.append("- [").append(fact.category).append("] ")
                .append(trimChars(fact.fact, 150)).append("\n");
        }
        return sb.toString();
    }

    private String formatVariableCatalog(List<VariableRow> vars) {
        if (vars == null || vars.isEmpty()) {
            return "Python variable catalog:\n- empty\n";
        }
        StringBuilder sb = new StringBuilder("Python variable catalog:\n");
        for (VariableRow v : vars) {
            sb.append("- ").append(v.name)
                .append(" | type=").append(v.pythonType)
                .append(" | rows=").append(v.rowCount)
                .append(" | cols=").append(v.colCount)
                .append(" | hash=").append(trimChars(v.contentHash, 16))
                .append(" | preview=").append(trimChars(v.previewText, 70))
                .append("\n");
        }
        return sb.toString();
    }

    private String formatExecutionSnippets(List<ExecutionSnippet> rows, int topK) {
        if (rows == null || rows.isEmpty()) {
            return "Relevant execution snippets:\n- none\n";
        }
        StringBuilder sb = new StringBuilder("Relevant execution snippets:\n");
        // Prints at most topK entries from a list already sorted by score; with 30 loaded rows and
        // topK 5, rows 0..4 are shown.
        for (int i = 0; i < Math.min(topK, rows.size()); i++) {
            ExecutionSnippet r = rows.get(i);
            sb.append("- code: ").append(trimChars(r.codeSnippet, 120)).append("\n");
            sb.append("  result: ").append(trimChars(r.resultSnippet, 120)).append("\n");
        }
        return sb.toString();
    }

    /**
     * Sorts and returns the same list it was given, mutating each row's score; null or empty input
     * is returned as is.
     */
    private List<ExecutionSnippet> scoreExecutions(String userText, List<ExecutionSnippet> rows) {
        if (rows == null || rows.isEmpty()) {
            return rows;
        }
        String q = userText == null ? "" : userText.toLowerCase(Locale.ROOT);
        for (ExecutionSnippet row : rows) {
            // Overlap is measured against the code and result text joined together, both
            // lowercased so matching ignores case.
            double overlap = keywordOverlap(q,
                (row.codeSnippet + " " + row.resultSnippet).toLowerCase(Locale.ROOT));
            double recency = row.recency;
            double success = "success".equalsIgnoreCase(row.status) ? 1.0 : 0.2;
            // Weighted blend of overlap, recency and status; for example overlap 0.5, recency 0.8
            // and success give 0.225 + 0.28 + 0.2 = 0.705.
            row.score = (0.45 * overlap) + (0.35 * recency) + (0.20 * success);
        }
        // Highest score first; List.sort is stable, so equal scores keep the order the store
        // returned.
        rows.sort(Comparator.comparingDouble((ExecutionSnippet r) -> r.score).reversed());
        return rows;
    }

    /**
     * Returns the fraction of query words of three or more characters found as substrings of the
     * document, in 0..1.
     */
    private double keywordOverlap(String query, String doc) {
        if (query == null || query.isEmpty() || doc == null || doc.isEmpty()) {
            return 0.0;
        }
        String[] parts = query.split("\\s+");
        int hits = 0;
        int count = 0;
        for (String p : parts) {
            String token = p.trim();
            // Short words such as "of" or "a" are ignored; "plot degree of nodes" counts three
            // tokens, and if only "degree" and "nodes" occur, the result is 2/3.
            if (token.length() < 3) {
                continue;
            }
            count++;
            // Substring matching means "node" counts as a hit inside "nodes" or "nodeset".
            if (doc.contains(token)) {
                hits++;
            }
        }
        if (count == 0) {
            return 0.0;
        }
        // The min guard holds the value at 1.0; hits can never exceed count.
        return Math.min(1.0, hits / (double) count);
    }

    /**
     * Captures {@code name = ...} assignments from executed Python code into the variable
     * catalog without running the code. Type, shape and stats are recorded as {@code unknown}
     * or empty; the preview is taken from the result text.
     */
    private void inferVariablesFromCode(String sessionId, String code, String resultSnippet) {
        if (code == null) {
            return;
        }
        // The multiline flag lets each line start match, so every top-level or indented assignment
        // target is found.
        Matcher m = ASSIGNMENT_PATTERN.matcher(code);
        // The linked set drops repeated assignments to the same name while keeping first-seen
        // order.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        while (m.find()) {
            String name = m.group(1);
            // Names starting with an underscore are skipped.
            if (name == null || name.isBlank() || name.startsWith("_")) {
                continue;
            }
            names.add(name.trim());
            // Collects at most 50 distinct names per code block.
            if (names.size() >= 50) {
                break;
            }
        }
        for (String name : names) {
            // The hash mixes the name, code and result, so rerunning the same code with different
            // output creates a new version, while an identical rerun only touches the row.
            upsertVariable(sessionId, name, "unknown", "{}", "[]", 0, 0, "[]", "{}",
                trimChars(resultSnippet, 300),
                sha256(name + "\n" + code + "\n" + resultSnippet),
                1, "python://run_python");
        }
    }

    private void recordExecutionSnippet(String sessionId, String code, String result, String status) {
        withConnection(conn -> {
            // Takes the index the next turn would get; recordTurn calls this after inserting its
            // turns, so the snippet is indexed just after them.
            int turnIndex = turnStore.nextIndex(conn, sessionId);
            // Code and result are each capped at 1200 characters, but the token estimate uses the
            // untrimmed text.
            ExecutionSnippetStore.insert(conn, sessionId, turnIndex,
                trimChars(code, 1200), trimChars(result, 1200), status, estimateTokens(code + "\n" + result));
        });
    }

    private List<ExecutionSnippet> loadExecutions(Connection conn, String sessionId, int limit) throws Exception {
        return ExecutionSnippetStore.loadRecent(conn, sessionId, limit);
    }

    /**
     * Inserts or updates one catalog row and, unless the content hash is unchanged, writes a new
     * blob file and a new version row in the same connection.
     */
    private void upsertVariable(String sessionId, String name, String pyType, String shapeJson, String dtypesJson,
        int rowCount, int colCount, String columnsJson, String statsJson, String previewText, String contentHash,
        int version, String storageUri) {
        withConnection(conn -> {
            VariableCatalogStore.Existing existing = VariableCatalogStore.findExisting(conn, sessionId, name);
            // An unchanged hash only refreshes the row through touch: no version number is used up
            // and no blob is written.
            if (existing != null && existing.contentHash.equals(contentHash)) {
                VariableCatalogStore.touch(conn, sessionId, name);
                return;
            }
            // A new variable starts at max(1, version); an existing one with latestVersion 3 and
            // version 1 moves to max(4, 1) = 4, so versions only grow.
            int nextVersion = (existing == null) ? Math.max(1, version) : Math.max(existing.latestVersion + 1, version);
            String now = Instant.now().toString();
            // The blob file holds a head+tail trim of up to 2000 characters, more than the 800
            // kept in the catalog row, and is what variableComputeTool prefers later.
            String persistedUri = persistVariableBlob(sessionId, name, nextVersion, previewText, storageUri);
            // Cap the DB preview to 800 chars with head+tail markers.
            String trimmedPreview = trimCharsHeadTail(previewText, 800);
            String provenance = "exec:run_python";
            if (existing == null) {
                VariableCatalogStore.insertCatalog(conn, sessionId, name, pyType, shapeJson, dtypesJson,
                    rowCount, colCount, columnsJson, statsJson, trimmedPreview, contentHash,
                    nextVersion, provenance, persistedUri, now);
            } else {
                VariableCatalogStore.updateCatalog(conn, sessionId, name, pyType, shapeJson, dtypesJson,
                    rowCount, colCount, columnsJson, statsJson, trimmedPreview, contentHash,
                    nextVersion, provenance, persistedUri, now);
            }
            // Every new content hash adds a version row pointing at its blob; these rows are what
            // cleanupOrphanBlobs treats as referenced files.
            VariableCatalogStore.insertVersion(conn, sessionId, name, nextVersion, contentHash,
                persistedUri, blobSize(persistedUri), provenance);
        });
    }

    private boolean deleteVariable(String sessionId, String name) {
        return withConnectionReturn(conn -> VariableCatalogStore.delete(conn, sessionId, name), false);
    }

    private VariableRow loadVariable(String sessionId, String name) {
        return withConnectionReturn(conn -> VariableCatalogStore.loadOne(conn, sessionId, name), null);
    }

    private List<VariableRow> loadVariableCatalog(String sessionId, int limit) {
        return withConnectionReturn(conn -> VariableCatalogStore.loadCatalog(conn, sessionId, limit),
                Collections.<VariableRow>emptyList());
    }

    /**
     * Connection-sharing overload used inside buildTurnPrompt; unlike the overload above, it
     * propagates exceptions instead of returning an empty list.
     */
    private List<VariableRow> loadVariableCatalog(Connection conn, String sessionId, int limit) throws Exception {
        return VariableCatalogStore.loadCatalog(conn, sessionId, limit);
    }

    private void logContextSections(Connection conn, String sessionId, List<ContextPromptAssembler.SectionMetric> sections) throws Exception {
        if (sections == null || sections.isEmpty()) {
            return;
        }
        String sql = "INSERT INTO context_inclusion_log (id, session_id, turn_index, section, item_ref, score, tokens_used, created_at)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        // Logged against the index the next stored turn will take, because buildTurnPrompt runs
        // before recordTurn inserts the exchange.
        int turn = turnStore.nextIndex(conn, sessionId);
        for (ContextPromptAssembler.SectionMetric section : sections) {
            // Each section gets its own row with a random UUID id; item_ref repeats the section
            // name, and the score is a constant 1.0.
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, UUID.randomUUID().toString());
                ps.setString(2, sessionId);
                ps.setInt(3, turn);
                ps.setString(4, section.section());
                ps.setString(5, section.section());
                ps.setDouble(6, 1.0);
                ps.setInt(7, section.tokens());
                ps.setString(8, Instant.now().toString());
                ps.executeUpdate();
            }
        }
    }

    private String persistVariableBlob(String sessionId, String name, int version, String previewText,
        String storageUri) {
        try {
            // Only the variable name is sanitized for the file name; the blob goes to
            // blobsRoot/session/name/vN.json, for example v4.json for version 4.
            String cleanName = sanitizeVarName(name);
            Path sessionDir = blobsRoot.resolve(sessionId);
            Path varDir = sessionDir.resolve(cleanName);
            FilePermissionSupport.ensurePrivateDirectory(varDir);
            Path file = varDir.resolve("v" + version + ".json");
            // Head+tail preview: the blob is read later by variable_preview/variable_compute,
            // so both the leading and trailing parts are kept.
            Map<String, Object> blob = new LinkedHashMap<>();
            blob.put("name", name);
            blob.put("version", version);
            blob.put("preview", trimCharsHeadTail(previewText, 2000));
            blob.put("storage_hint", storageUri == null ? "" : storageUri);
            blob.put("saved_at", Instant.now().toString());
            // CREATE with TRUNCATE_EXISTING overwrites an existing file for the same version
            // instead of appending to it.
            FilePermissionSupport.writeStringPrivate(file, toJson(blob), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE);
            // The absolute path becomes storage_uri, which loadBlobText, blobSize and both cleanup
            // routines read back as a file path.
            return file.toAbsolutePath().toString();
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to persist variable blob for session " + sessionId + " variable " + name, e);
            // On failure, the caller's hint, or a fixed python URI, is stored instead;
            // loadBlobText and blobSize then find no such file and return null and 0.
            return storageUri == null ? "python://run_python" : storageUri;
        }
    }

    private String loadBlobText(String storageUri) {
        if (storageUri == null || storageUri.trim().isEmpty()) {
            return null;
        }
        try {
            Path file = Path.of(storageUri);
            // Missing files and directories give null, so the caller keeps the catalog preview.
            if (!Files.exists(file) || !Files.isRegularFile(file)) {
                return null;
            }
            String json = Files.readString(file, StandardCharsets.UTF_8);
            // Any read or parse error is logged and returns null, never an exception.
            Map<String, Object> fields = om.readValue(json, new TypeReference<Map<String, Object>>() {});
            Object preview = fields.get("preview");
            return preview == null ? null : String.valueOf(preview);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to load variable blob preview from " + storageUri, e);
            return null;
        }
    }

    private int blobSize(String storageUri) {
        if (storageUri == null || storageUri.isBlank()) {
            return 0;
        }
        try {
            Path file = Path.of(storageUri);
            if (!Files.exists(file)) {
                return 0;
            }
            long n = Files.size(file);
            // Clamps sizes beyond the int range to Integer.MAX_VALUE, because the value goes into
            // an integer column.
            return n > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) n;
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to read variable blob size from " + storageUri, e);
            return 0;
        }
    }

    private void gcVariableVersions(String sessionId, int keepRecent) {
        // Pruning and orphan cleanup share one connection; cleanupOrphanBlobs opens a second
        // connection of its own while this one is still open.
        withConnection(conn -> {
            for (String name : VariableCatalogStore.listVersionedNames(conn, sessionId)) {
                pruneVariableVersions(conn, sessionId, name, keepRecent);
            }
            cleanupOrphanBlobs(sessionId);
        });
    }

    private void pruneVariableVersions(Connection conn, String sessionId, String name, int keepRecent) throws Exception {
        List<VariableCatalogStore.VersionRef> versions = VariableCatalogStore.listVersionsNewestFirst(conn, sessionId, name);
        // At least one version is always kept, even when keepRecent is zero or negative.
        int keep = Math.max(1, keepRecent);
        if (versions.size() <= keep) {
            return;
        }
        List<String> deleteIds = new ArrayList<>();
        List<String> deleteUris = new ArrayList<>();
        // With versions [6,5,4,3,2,1] newest first and keep 4, the loop selects versions 2 and 1
        // for deletion.
        for (int i = keep; i < versions.size(); i++) {
            VariableCatalogStore.VersionRef ref = versions.get(i);
            deleteIds.add(ref.id);
            deleteUris.add(ref.storageUri);
        }
        // Rows are deleted before files; a file that fails to delete is logged and becomes an
        // unreferenced file for cleanupOrphanBlobs to catch later.
        VariableCatalogStore.deleteVersions(conn, deleteIds);
        for (String uri : deleteUris) {
            try {
                if (uri != null && !uri.isBlank()) {
                    Files.deleteIfExists(Path.of(uri));
                }
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Failed to delete orphaned variable blob " + uri, e);
            }
        }
    }

    /**
     * Recursively removes per-session blob directories under {@code blobsRoot} whose names are
     * not in {@code liveSessionIds}. Does nothing when the set is null or empty.
     *
     * <p>Only inspects the filesystem. {@link #cleanupOrphanBlobs(String)} handles
     * individual version orphans within a session; this handles whole-directory orphans.
     */
    public void reclaimOrphanSessionBlobs(Set<String> liveSessionIds) {
        if (liveSessionIds == null || liveSessionIds.isEmpty()) {
            return;
        }
        try (Stream<Path> dirs = Files.list(blobsRoot)) {
            // Only directories directly under blobsRoot are checked; stray files at that level are
            // left in place.
            dirs.filter(Files::isDirectory).forEach(dir -> {
                if (liveSessionIds.contains(dir.getFileName().toString())) {
                    return;
                }
                try (Stream<Path> walk = Files.walk(dir)) {
                    // Reverse path order deletes files before their parent directories, because
                    // deleteIfExists fails on a directory that is not empty.
                    walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                        // A single path that cannot be deleted is skipped silently, and the walk
                        // continues with the rest.
                        try { Files.deleteIfExists(p); } catch (IOException ignored) {}
                    });
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Failed to reclaim orphan blob dir " + dir, e);
                }
            });
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to list variable-blob directories for reclaim", e);
        }
    }

    private void cleanupOrphanBlobs(String sessionId) {
        try {
            Path sessionDir = blobsRoot.resolve(sessionId);
            if (!Files.exists(sessionDir)) {
                return;
            }
            LinkedHashSet<String> referenced = new LinkedHashSet<>();
            // When the referenced set cannot be read, nothing is deleted: an empty set would make
            // every blob look unreferenced.
            if (!withConnectionReturn(conn -> {
                for (String uri : VariableCatalogStore.selectAllVersionStorageUris(conn, sessionId)) {
                    try {
                        // Stored paths are made absolute and normalized so they compare equal to
                        // the walked paths; a URI that cannot be parsed as a path is skipped.
                        referenced.add(Path.of(uri).toAbsolutePath().normalize().toString());
                    } catch (Exception e) {
                        LOG.log(Level.FINE, "Skipping invalid variable blob URI " + uri, e);
                    }
                }
                return true;
            }, false)) {
                return;
            }
            try (Stream<Path> walk = Files.walk(sessionDir)) {
                // Any regular file under the session directory that no version row points to is
                // deleted; the directories themselves remain.
                walk.filter(Files::isRegularFile).forEach(p -> {
                    String abs = p.toAbsolutePath().normalize().toString();
                    if (!referenced.contains(abs)) {
                        try {
                            Files.deleteIfExists(p);
                        } catch (Exception e) {
                            LOG.log(Level.WARNING, "Failed to delete unreferenced variable blob " + p, e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to clean up orphaned blobs for session " + sessionId, e);
        }
    }

    private String sanitizeVarName(String name) {
        if (name == null || name.isBlank()) {
            return "var";
        }
        // Characters other than letters, digits, underscore, dot and dash become underscores, so
        // "my var!" becomes "my_var_"; null or blank becomes "var".
        return name.replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    private int estimateTokens(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        // Rough estimate of four characters per token, rounded up with a minimum of 1: a
        // 10-character text gives ceil(2.5) = 3.
        return Math.max(1, (int) Math.ceil(text.length() / 4.0));
    }

    private static String trimChars(String text, int maxChars) {
        if (text == null) {
            return "";
        }
        if (text.length() <= maxChars) {
            return text;
        }
        // The "..." is added after the cut, so the result can be up to maxChars + 3 characters; a
        // negative maxChars gives just "...".
        return text.substring(0, Math.max(0, maxChars)) + "...";
    }

    /**
     * Head+tail trimmer: keeps a head and a tail of about {@code (maxChars - 32) / 2}
     * characters each (at least 60), with a {@code <truncated ...>} marker in the middle.
     * For tabular payloads such as CSV previews, this keeps both the leading lines and the
     * last rows.
     *
     * <p>Inputs no longer than {@code maxChars} are returned whole; for {@code maxChars}
     * below 200 a plain head-only trim is used.
     */
    static String trimCharsHeadTail(String text, int maxChars) {
        if (text == null) return "";
        if (text.length() <= maxChars) return text;
        // Below 200 characters the split would leave too little on each side, so a head-only trim
        // is used.
        if (maxChars < 200) return trimChars(text, maxChars); // too small to split meaningfully
        final int marker = 32;                        // "\n...<truncated N chars>...\n" is ~30 chars
        // Example: with maxChars 800 and a 2000-character text, halfBudget = (800 - 32) / 2 = 384,
        // so 384 head characters, the marker "...<truncated 1232 chars>..." and 384 tail
        // characters remain; for any maxChars of 200 or more, the 60 floor does not apply.
        int halfBudget = Math.max(60, (maxChars - marker) / 2);
        int head = halfBudget;
        int tail = halfBudget;
        int dropped = text.length() - head - tail;
        if (dropped <= 0) return trimChars(text, maxChars);
        return text.substring(0, head)
            + "\n...<truncated " + dropped + " chars>...\n"
            + text.substring(text.length() - tail);
    }

    private String normalizedSession(String sessionId) {
        // Trims surrounding whitespace, so " abc " and "abc" are the same session.
        String sid = sessionId == null ? "default" : sessionId.trim();
        return sid.isEmpty() ? "default" : sid;
    }

    private String redactSecrets(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        Matcher matcher = SECRET_PATTERN.matcher(text);
        // The key name is kept, and the quote and value become "[REDACTED]": "password='hunter22'"
        // becomes "password=[REDACTED]".
        String out = matcher.replaceAll("$1=[REDACTED]");
        // Two prefixed token forms are also replaced outright, but only when followed by at least
        // 12 or 20 key-like characters respectively.
        out = out.replaceAll("(?i)sk-[A-Za-z0-9_-]{12,}", "[REDACTED]");
        out = out.replaceAll("(?i)AIza[0-9A-Za-z_-]{20,}", "[REDACTED]");
        return out;
    }

    private boolean containsSecret(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        // String.matches needs the whole string to match, so these patterns are wrapped in ".*" to
        // act as a search, like find() on the first pattern.
        return SECRET_PATTERN.matcher(text).find()
            || text.matches(".*(?i)sk-[A-Za-z0-9_-]{12,}.*")
            || text.matches(".*(?i)AIza[0-9A-Za-z_-]{20,}.*");
    }

    private void ensureSchema() {
        try {
            // The parent directory must exist before SQLite can create the file; a failure is only
            // recorded, and the schema step below still runs.
            FilePermissionSupport.ensurePrivateDirectory(dbPath.getParent());
        } catch (Exception e) {
            markDatabaseFailure("create memory database directory", e);
        }

        withConnection(conn -> {
            try (Statement st = conn.createStatement()) {
                // Switches the database to write-ahead logging; this runs on every construction
                // before migration.
                st.executeUpdate("PRAGMA journal_mode=WAL");
            }
            // The steps are passed in version order; each uses CREATE ... IF NOT EXISTS, so
            // running a step again over existing tables has no effect.
            SqliteSchemaSupport.migrate(conn, "ContextMemory", SCHEMA_VERSION, List.of(
                this::applySchemaVersion1,
                this::applySchemaVersion2,
                this::applySchemaVersion3));
        });
    }

    /**
     * Creates the core tables; none of them has a foreign key, and session_id is the only link
     * between them.
     */
    private void applySchemaVersion1(Connection conn) throws SQLException {
        try (Statement st = conn.createStatement()) {
                st.executeUpdate("CREATE TABLE IF NOT EXISTS agent_turns (id TEXT PRIMARY KEY,session_id TEXT NOT NULL,"
                    + "turn_index INTEGER NOT NULL,role TEXT NOT NULL,content TEXT NOT NULL,"
                    + "token_estimate INTEGER NOT NULL DEFAULT 0,created_at TEXT NOT NULL)");
                st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_agent_turns_session_turn ON agent_turns(session_id, turn_index)");
                st.executeUpdate("CREATE TABLE IF NOT EXISTS agent_summaries (session_id TEXT NOT NULL,"
                    + "summary_version INTEGER NOT NULL,summary_json TEXT NOT NULL,token_estimate INTEGER NOT NULL DEFAULT 0,"
                    + "created_at TEXT NOT NULL,PRIMARY KEY(session_id, summary_version))");
                st.executeUpdate("CREATE TABLE IF NOT EXISTS pinned_facts (id TEXT PRIMARY KEY,session_id TEXT NOT NULL,"
                    + "fact TEXT NOT NULL,category TEXT NOT NULL,confidence REAL NOT NULL,"
                    + "source_summary_version INTEGER,is_active INTEGER NOT NULL DEFAULT 1,expires_at TEXT,"
                    + "created_at TEXT NOT NULL,updated_at TEXT NOT NULL)");
                st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_pinned_facts_session_active ON pinned_facts(session_id, is_active, updated_at)");
                st.executeUpdate("CREATE TABLE IF NOT EXISTS execution_records (exec_id TEXT PRIMARY KEY,session_id TEXT NOT NULL,"
                    + "turn_index INTEGER NOT NULL,tool_name TEXT NOT NULL,code_snippet TEXT,result_snippet TEXT,"
                    + "status TEXT NOT NULL,variable_refs_json TEXT,token_weight REAL NOT NULL DEFAULT 0,created_at TEXT NOT NULL)");
                st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_execution_session_turn ON execution_records(session_id, turn_index)");
                st.executeUpdate("CREATE TABLE IF NOT EXISTS variable_catalog (session_id TEXT NOT NULL,name TEXT NOT NULL,"
                    + "py_type TEXT NOT NULL,shape_json TEXT,dtypes_json TEXT,row_count INTEGER,col_count INTEGER,"
                    + "column_names_sample_json TEXT,summary_stats_json TEXT,preview_text TEXT,content_hash TEXT NOT NULL,"
                    + "latest_version INTEGER NOT NULL,provenance_exec_id TEXT,storage_uri TEXT NOT NULL,updated_at TEXT NOT NULL,"
                    + "PRIMARY KEY(session_id, name))");
                st.executeUpdate("CREATE TABLE IF NOT EXISTS variable_versions (id TEXT PRIMARY KEY,session_id TEXT NOT NULL,"
                    + "name TEXT NOT NULL,version INTEGER NOT NULL,content_hash TEXT NOT NULL,storage_uri TEXT NOT NULL,"
                    + "bytes_size INTEGER NOT NULL DEFAULT 0,provenance_exec_id TEXT,created_at TEXT NOT NULL)");
                // The unique index stops two version rows from sharing the same session, name and
                // version number.
                st.executeUpdate("CREATE UNIQUE INDEX IF NOT EXISTS idx_var_versions_unique ON variable_versions(session_id, name, version)");
                st.executeUpdate("CREATE TABLE IF NOT EXISTS context_inclusion_log (id TEXT PRIMARY KEY,session_id TEXT NOT NULL,"
                    + "turn_index INTEGER NOT NULL,section TEXT NOT NULL,item_ref TEXT,score REAL,tokens_used INTEGER NOT NULL,"
                    + "created_at TEXT NOT NULL)");
        }
    }

    private void applySchemaVersion2(Connection conn) throws SQLException {
        try (Statement st = conn.createStatement()) {
                // One cached discovery row per session, because session_id is the primary key.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS discovery_cache (session_id TEXT PRIMARY KEY,content TEXT NOT NULL,"
                    + "created_at TEXT NOT NULL)");
                st.executeUpdate("CREATE TABLE IF NOT EXISTS error_patterns (id TEXT PRIMARY KEY,session_id TEXT NOT NULL,"
                    + "error_type TEXT NOT NULL,error_message TEXT NOT NULL,resolution TEXT NOT NULL,"
                    + "created_at TEXT NOT NULL)");
                st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_error_patterns_session ON error_patterns(session_id, created_at)");
        }
    }

    private void applySchemaVersion3(Connection conn) throws SQLException {
        try (Statement st = conn.createStatement()) {
            // Indexes that serve per-session reads ordered newest first by created_at and
            // updated_at.
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_execution_records_session_created "
                + "ON execution_records(session_id, created_at DESC)");
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_variable_catalog_session_updated "
                + "ON variable_catalog(session_id, updated_at DESC)");
        }
    }

    // ==================== Discovery Cache Methods ====================

    /**
     * Caches discovery context for a session so later turns can reuse it.
     */
    public void storeDiscoveryCache(String sessionId, String content) {
        String sid = normalizedSession(sessionId);
        // The content is passed as given; unlike turns, it is not redacted.
        withConnection(conn -> discoveryCache.store(conn, sid, content));
    }

    /**
     * Loads cached discovery context for a session.
     * Returns empty string if it cannot be loaded.
     */
    String loadDiscoveryContext(String sessionId) {
        String sid = normalizedSession(sessionId);
        // Falls back to an empty string on database failure, which buildSystemContext treats as
        // having no discovery section.
        return withConnectionReturn(conn -> discoveryCache.load(conn, sid), "");
    }

    // ==================== Error Pattern Methods ====================

    /**
     * Stores an error pattern for a session.
     *
     * @param sessionId The session ID where this error occurred
     * @param errorType The type of error (e.g., "python_syntax", "python_runtime", "tool_not_found")
     * @param errorMessage The error message
     * @param resolution What the agent did to fix it
     */
    public void storeErrorPattern(String sessionId, String errorType, String errorMessage, String resolution) {
        String sid = normalizedSession(sessionId);
        // The error type, message and resolution are stored as given, without redaction.
        withConnection(conn -> errorPatternStore.store(conn, sid, errorType, errorMessage, resolution));
    }

    /**
     * Loads recent error patterns for a session.
     * These are injected into the system context so the agent can avoid repeating mistakes.
     *
     * @param sessionId The session ID to load patterns for
     * @param limit Maximum number of patterns to return
     * @return Formatted error patterns, or empty string if they cannot be loaded
     */
    String loadErrorPatterns(String sessionId, int limit) {
        String sid = normalizedSession(sessionId);
        // An empty string on failure makes buildSystemContext omit the error-pattern section.
        return withConnectionReturn(conn -> errorPatternStore.load(conn, sid, limit), "");
    }

    /**
     * Clears all error patterns across all sessions.
     *
     * @return number of error pattern rows deleted
     */
    public int clearErrorPatterns() {
        // Returns 0 when the database call fails, so 0 can mean either nothing deleted or a
        // failure.
        Integer deleted = withConnectionReturn(conn -> errorPatternStore.clearAll(conn), 0);
        return deleted != null ? deleted : 0;
    }

    // ==================== Session Deletion ====================

    /**
     * Deletes ALL data associated with a session from all SQLite tables and on-disk blob files.
     */
    public void deleteSession(String sessionId) {
        String sid = normalizedSession(sessionId);
        if (sid == null || sid.isEmpty()) {
            return;
        }
        // Table names come only from the fixed array below; the session id is bound as a
        // parameter.
        withConnection(conn -> {
            // Order is irrelevant since there are no FK constraints on session_id.
            String[] tables = {
                "agent_turns",
                "agent_summaries",
                "pinned_facts",
                "execution_records",
                "variable_catalog",
                "variable_versions",
                "context_inclusion_log",
                "discovery_cache",
                "error_patterns"
            };
            for (String table : tables) {
                try (PreparedStatement ps = conn.prepareStatement(
                        "DELETE FROM " + table + " WHERE session_id = ?")) {
                    ps.setString(1, sid);
                    ps.executeUpdate();
                }
            }
        });
        // Blob files are removed even when the row deletion failed, because withConnection does
        // not throw.
        try {
            Path sessionBlobDir = blobsRoot.resolve(sid);
            if (Files.exists(sessionBlobDir)) {
                try (Stream<Path> walk = Files.walk(sessionBlobDir)) {
                    // Reverse order deletes files before their directories; a single deletion
                    // error is ignored so the walk continues.
                    walk.sorted(Comparator.reverseOrder())
                        .forEach(p -> { try { Files.deleteIfExists(p); } catch (IOException e) {} });
                }
            }
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Failed to delete variable blob directory for session " + sid, e);
        }
    }

    /**
     * Builds the system context sections for a session from the stored discovery context,
     * error patterns, rolling summary and long-term memory.
     *
     * @param sessionId the session to build context for
     * @return map with keys: "discoveryContext", "errorPatterns", "sessionMemory"
     */
    public Map<String, String> buildSystemContext(String sessionId) {
        String sid = normalizedSession(sessionId);
        Map<String, String> ctx = new LinkedHashMap<>();

        // The id is already normalized, and loadDiscoveryContext normalizes it again, which gives
        // the same value.
        String discovery = loadDiscoveryContext(sid);
        if (discovery != null && !discovery.trim().isEmpty()) {
            ctx.put("discoveryContext", "## Discovery Cache\n"
                + "These names were read from the live Cytoscape session. Trust them and use them directly — "
                + "do not re-list to reconfirm. Re-run discovery only if a field you need is missing, or a "
                + "prior action this turn could have changed state.\n\n"
                + discovery.trim());
        } else {
            ctx.put("discoveryContext", "");
        }

        // Loads at most ten error patterns.
        String errors = loadErrorPatterns(sid, 10);
        if (errors != null && !errors.trim().isEmpty()) {
            ctx.put("errorPatterns", "## Known Error Patterns\n"
                + "Avoid repeating these mistakes:\n" + errors.trim());
        } else {
            ctx.put("errorPatterns", "");
        }

        // Same-session rolling summary and long-term memory combined into one section.
        // Empty when there is neither.
        String summary = withConnectionReturn(conn -> summaryStore.loadLatest(conn, sid), "Rolling summary:\n{}\n");
        StringBuilder sessionMemory = new StringBuilder();
        if (summary != null && !summary.trim().isEmpty() && !summary.contains("{}")) {
            sessionMemory.append("## Session Context\n")
                .append(trimChars(summary.trim(), 1500));
        }
        String longTerm = "";
        try {
            // Long-term memory failures are logged at FINE and leave the section with only the
            // summary, or empty.
            longTerm = longTermMemorySupplier.apply(sid);
        } catch (Exception e) {
            LOG.log(Level.FINE, "Long-term memory supplier failed for session " + sid, e);
        }
        if (longTerm != null && !longTerm.isBlank()) {
            if (sessionMemory.length() > 0) sessionMemory.append("\n\n");
            sessionMemory.append(trimChars(longTerm.trim(), 1500));
        }
        ctx.put("sessionMemory", sessionMemory.toString());

        return ctx;
    }

    private void withConnection(SqlConsumer consumer) {
        // Each call opens and closes its own connection; an exception from the consumer is logged
        // and recorded and never reaches the caller.
        try (Connection conn = openConnection()) {
            consumer.accept(conn);
            // Re-tightens the database file after every successful operation, in case SQLite has
            // just created or replaced it.
            FilePermissionSupport.tightenFile(dbPath);
            // Success clears the shared warning, even when the failure that set it came from
            // another session's operation.
            clearDatabaseFailure();
        } catch (Exception e) {
            markDatabaseFailure("memory database operation", e);
        }
    }

    /**
     * Same connection handling as withConnection, but returns the fallback on any failure, so
     * callers get a default value instead of an exception.
     */
    private <T> T withConnectionReturn(SqlFunction<T> fn, T fallback) {
        try (Connection conn = openConnection()) {
            T result = fn.apply(conn);
            FilePermissionSupport.tightenFile(dbPath);
            clearDatabaseFailure();
            return result;
        } catch (Exception e) {
            markDatabaseFailure("memory database operation", e);
            return fallback;
        }
    }

    private Connection openConnection() throws Exception {
        // Reads the volatile field once, so a provider swapped mid-call does not affect this open.
        ContextMemory.ConnectionProvider provider = connectionProvider;
        return provider.open(dbPath);
    }

    /**
     * Null restores the default provider; the change applies to every instance.
     */
    public static void setConnectionProviderForTests(ContextMemory.ConnectionProvider provider) {
        connectionProvider = provider == null ? DEFAULT_CONNECTION_PROVIDER : provider;
    }

    public static void resetConnectionProviderForTests() {
        connectionProvider = DEFAULT_CONNECTION_PROVIDER;
    }

    private String sha256(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two lowercase hex digits, so the 32-byte digest gives a
                // 64-character string.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // If SHA-256 cannot be used, a short hex form of String.hashCode is returned instead,
            // which is much shorter than the 64-character hash.
            return Integer.toHexString((text == null ? "" : text).hashCode());
        }
    }

    private Map<String, Object> safeJsonToObject(String json) {
        if (json == null || json.trim().isEmpty()) {
            // Null or blank JSON maps to an empty map, not null.
            return Map.of();
        }
        try {
            return om.readValue(json, new TypeReference<Map<String, Object>>() {});
        } catch (Exception ignored) {
            // Invalid JSON, or JSON that is not an object, is wrapped as {"value": text} with the
            // text capped at 120 characters.
            return Map.of("value", trimChars(json, 120));
        }
    }

    private String toJson(Object obj) {
        try {
            return om.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            LOG.log(Level.WARNING, "Failed to serialize context memory response JSON", e);
            // On serialization failure, every tool method returns the literal "{}" instead of
            // throwing.
            return "{}";
        }
    }

    private void appendDatabaseWarning(Map<String, Object> out) {
        String warning = databaseWarning;
        if (warning != null && !warning.isBlank()) {
            out.put("warning", warning);
        }
    }

    private void clearDatabaseFailure() {
        databaseWarning = null;
    }

    private void markDatabaseFailure(String operation, Exception e) {
        // The text is fixed and does not name the operation; the operation and database path go
        // only to the log.
        databaseWarning = "Memory database unavailable; results may be incomplete until the local store is available again.";
        LOG.log(Level.WARNING, "Context memory degraded during " + operation + " using database " + dbPath, e);
    }

    private interface SqlConsumer {
        void accept(Connection conn) throws Exception;
    }

    private interface SqlFunction<T> {
        T apply(Connection conn) throws Exception;
    }

    /**
     * Lets tests supply their own connections through setConnectionProviderForTests; the default
     * opens a SQLite file connection.
     */
    @FunctionalInterface
    public interface ConnectionProvider {
        Connection open(Path dbPath) throws Exception;
    }
}
