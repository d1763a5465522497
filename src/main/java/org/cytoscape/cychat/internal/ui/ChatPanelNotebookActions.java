/*
 * Exports the agent's Python execution log as a Jupyter notebook at a path the user picks, and
 * runs Python the user types into a row inserted in the chat. The orchestrator and runtime manager
 * are read from suppliers at each call, so whichever instance is current at that moment is used.
 * User Python runs on the background executor, and the result is shown back in its own row.
 * Successful user scripts are recorded on the current agent orchestrator, next to the agent's own
 * executions.
 */
package org.cytoscape.cychat.internal.ui;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.cytoscape.cychat.internal.provider.AgentOrchestrator;
import org.cytoscape.cychat.internal.provider.AgentRuntimeManager;
import org.cytoscape.cychat.internal.provider.Orchestrator;
import org.cytoscape.cychat.internal.runtime.AppPreferences;
import org.cytoscape.cychat.internal.runtime.RequestRuntimeConfig;
import org.cytoscape.cychat.internal.sandbox.python.ShellExecutor;
import org.cytoscape.cychat.internal.sandbox.python.UserPythonRow;
import org.cytoscape.cychat.internal.session.NotebookExporter;
import org.cytoscape.cychat.internal.session.SessionService;

public final class ChatPanelNotebookActions {

    private static final Logger LOG = Logger.getLogger(ChatPanelNotebookActions.class.getName());

    private final Component parent;
    private final AppPreferences prefs;
    private final SessionService sessionService;
    private final ObjectMapper objectMapper;
    private final ExecutorService backgroundExecutor;
    /**
     * Suppliers rather than fixed instances, so an orchestrator or runtime manager replaced after
     * construction is still picked up.
     */
    private final Supplier<Orchestrator> orchestratorSupplier;
    private final Supplier<AgentRuntimeManager> runtimeManagerSupplier;
    /**
     * Takes a sender label and a message text; this class passes "Error" for failures and "CyChat"
     * for confirmations.
     */
    private final BiConsumer<String, String> appendMessage;
    private final Consumer<JComponent> insertComponentRow;
    private final IntSupplier bubbleWidthSupplier;

    ChatPanelNotebookActions(
            Component parent,
            AppPreferences prefs,
            SessionService sessionService,
            ObjectMapper objectMapper,
            ExecutorService backgroundExecutor,
            Supplier<Orchestrator> orchestratorSupplier,
            Supplier<AgentRuntimeManager> runtimeManagerSupplier,
            BiConsumer<String, String> appendMessage,
            Consumer<JComponent> insertComponentRow,
            IntSupplier bubbleWidthSupplier
    ) {
        this.bubbleWidthSupplier = bubbleWidthSupplier;
        this.parent = parent;
        this.prefs = prefs;
        this.sessionService = sessionService;
        this.objectMapper = objectMapper;
        this.backgroundExecutor = backgroundExecutor;
        this.orchestratorSupplier = orchestratorSupplier;
        this.runtimeManagerSupplier = runtimeManagerSupplier;
        this.appendMessage = appendMessage;
        this.insertComponentRow = insertComponentRow;
    }

    /**
     * Both preconditions, an agent orchestrator and a non-empty execution log, are checked before
     * the save dialog opens, so the user is never asked for a path when there is nothing to
     * export.
     */
    void exportWorkflow() {
        try {
            Orchestrator orchestrator = orchestratorSupplier.get();
            if (!(orchestrator instanceof AgentOrchestrator)) {
                appendMessage.accept("Error", "No workflow to export — the agent engine is not active.");
                return;
            }
            AgentOrchestrator agentOrchestrator = (AgentOrchestrator) orchestrator;

            List<AgentOrchestrator.RunPythonExecution> log =
                    agentOrchestrator.getExecutionLog();
            if (log.isEmpty()) {
                appendMessage.accept("Error", "No workflow to export — no Python code has been executed in this session yet.");
                return;
            }

            Path notebookPath = chooseNotebookSavePath();
            if (notebookPath == null) return;

            // Gather user and assistant text per turn for the markdown cells
            String activeSessionId = sessionService.getActiveSessionId();
            String sessionTitle = sessionService.getSessionTitle(activeSessionId);
            // The user and assistant texts are keyed by turn number, which lets the exporter place
            // each turn's prose beside that turn's code cells.
            Map<Integer, String> userTextByTurn = NotebookExporter.collectUserTextByTurn(sessionService, activeSessionId);
            Map<Integer, String> assistantTextByTurn = NotebookExporter.collectAssistantTextByTurn(sessionService, activeSessionId);

            NotebookExporter.generate(log, notebookPath, objectMapper,
                    sessionTitle, activeSessionId, userTextByTurn, assistantTextByTurn);
            appendMessage.accept("CyChat", "Notebook saved to: " + notebookPath);
        } catch (Exception ex) {
            appendMessage.accept("Error", "Export failed: " + ex.getMessage());
        }
    }

    void runNotebook() {
        AgentRuntimeManager manager = runtimeManagerSupplier.get();
        // The runner script must exist on disk before a row is offered; a null manager gets the
        // same message.
        if (manager == null || !Files.exists(manager.getScriptRunnerManager().getRunnerPath())) {
            appendMessage.accept("Error", "Script runner is not ready - please wait a moment and try again.");
            return;
        }
        // A one-element holder is needed because the callback handed to create refers to the row
        // that create returns. The callback only runs when the user submits code, and by then the
        // holder has been filled.
        final UserPythonRow[] rowHolder = new UserPythonRow[1];
        rowHolder[0] = UserPythonRow.create(code ->
                        backgroundExecutor.submit(() -> executeUserPython(code, manager, rowHolder[0])),
                bubbleWidthSupplier);
        insertComponentRow.accept(rowHolder[0].getRow());
    }

    /**
     * Runs on a background executor thread with a timeout of 300,000 ms, which is the "300 s"
     * reported on timeout.
     */
    private void executeUserPython(String script, AgentRuntimeManager manager, UserPythonRow row) {
        try {
            RequestRuntimeConfig runtimeConfig = RequestRuntimeConfig.fromPreferences(prefs);
            ShellExecutor.PythonResult result = ShellExecutor.executePython(
                    script,
                    300_000L,
                    null,
                    manager.getCurrentWorkspaceDir(),
                    manager.getScriptRunnerManager(),
                    runtimeConfig.cyrestBaseUrl(),
                    true);

            String statusLabel;
            String output;
            boolean success;
            // The branch order matters: a rejected script is reported from stderr before its
            // status is looked at, and a timeout gets a fixed message instead of the process
            // output.
            if (result.rejected) {
                statusLabel = "Rejected";
                output = result.stderr;
                success = false;
            } else if ("timeout".equals(result.status)) {
                statusLabel = "Timeout";
                output = "Execution timed out after 300 s.";
                success = false;
            } else if (!"success".equals(result.status)) {
                statusLabel = "Error";
                // For an error, stderr is preferred and stdout is the fallback when stderr is
                // blank.
                output = result.stderr.isBlank() ? result.stdout : result.stderr;
                success = false;
            } else {
                statusLabel = "Success";
                // Example: stdout "3" and stderr "warn" give "3\nwarn"; stdout "3" with a blank
                // stderr gives "3"; both blank give "(no output)".
                output = result.stdout.isBlank() && result.stderr.isBlank()
                        ? "(no output)"
                        : (result.stderr.isBlank() ? result.stdout : result.stdout + "\n" + result.stderr);
                success = true;
            }
            // Only successful scripts are recorded, and on the orchestrator current when the run
            // finishes, not the one current when the row was created.
            if (success) {
                Orchestrator current = orchestratorSupplier.get();
                if (current instanceof AgentOrchestrator) {
                    ((AgentOrchestrator) current).recordUserPythonExecution(script);
                }
            }
            row.showResult(statusLabel, output, success);
        } catch (Exception e) {
            LOG.log(java.util.logging.Level.FINE, "User Python execution failed", e);
            // The user sees the exception's simple class name and message; the full stack trace
            // goes only to the FINE log.
            row.showResult("Error", e.getClass().getSimpleName() + ": " + e.getMessage(), false);
        }
    }

    private Path chooseNotebookSavePath() {
        String activeSessionId = sessionService.getActiveSessionId();
        // The log root is created first so the chooser can open inside it; if creation fails, this
        // is only logged and the dialog still opens.
        try { java.nio.file.Files.createDirectories(sessionService.getLogRoot()); }
        catch (IOException e) { LOG.log(java.util.logging.Level.FINE, "Failed to create log root directory; save dialog may open at default path", e); }
        String title = sessionService.getSessionTitle(activeSessionId);
        String suggested = sanitizeFilename(title) + ".ipynb";

        JFileChooser chooser = new JFileChooser(sessionService.getLogRoot().toFile());
        chooser.setDialogTitle("Save Jupyter Notebook");
        chooser.setFileFilter(new FileNameExtensionFilter("Jupyter Notebook (*.ipynb)", "ipynb"));
        chooser.setSelectedFile(new File(suggested));

        int result = chooser.showSaveDialog(parent);
        // Cancel or close returns null, which exportWorkflow treats as a silent abort.
        if (result != JFileChooser.APPROVE_OPTION) return null;

        File selected = chooser.getSelectedFile();
        String path = selected.getAbsolutePath();
        // The extension check ignores case, so "Run.IPYNB" is kept as is, while "run" becomes
        // "run.ipynb".
        if (!path.toLowerCase(Locale.ROOT).endsWith(".ipynb")) {
            selected = new File(path + ".ipynb");
        }
        return selected.toPath();
    }

    private static String sanitizeFilename(String value) {
        if (value == null || value.isBlank()) return "notebook";
        // Each run of characters that are reserved in filenames becomes a single underscore, and
        // the result is then trimmed: "a/b::c" becomes "a_b_c". A null or blank title gives
        // "notebook".
        return value.replaceAll("[\\\\/:*?\"<>|]+", "_").trim();
    }
}
