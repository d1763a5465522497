/*
 * Exports one chat session as a Jupyter notebook file. run checks the path, resolves the session
 * through SessionCommandUtils, and reveals the panel. It then takes the Python execution log from
 * the panel's orchestrator when that orchestrator is an AgentOrchestrator, and passes everything
 * to NotebookExporter.exportSession. resultText, sessionId and notebookPath are set during run.
 * getResults reads them afterwards; the JSONResult and JSONObject forms share asJson.
 */
package org.cytoscape.cychat.internal.command;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cytoscape.application.swing.CytoPanel;
import org.cytoscape.cychat.internal.provider.AgentOrchestrator;
import org.cytoscape.cychat.internal.provider.Orchestrator;
import org.cytoscape.cychat.internal.runtime.AppPaths;
import org.cytoscape.cychat.internal.session.NotebookExporter;
import org.cytoscape.cychat.internal.session.SessionService;
import org.cytoscape.cychat.internal.ui.ChatPanel;
import org.cytoscape.cychat.internal.ui.UiUtil;
import org.cytoscape.work.AbstractTask;
import org.cytoscape.work.ObservableTask;
import org.cytoscape.work.TaskMonitor;
import org.cytoscape.work.Tunable;
import org.cytoscape.work.json.JSONResult;
import org.json.JSONObject;

public final class ExportWorkflowCommandTask extends AbstractTask implements ObservableTask {
    /**
     * Required by the tunable, yet run still rejects a blank value itself.
     */
    @Tunable(description = "Notebook output path (.ipynb)", required = true)
    public String path;

    @Tunable(description = "Chat id or title (optional; defaults to active chat)")
    public String chat;

    private final ChatPanel chatPanel;
    private final CytoPanel cytoPanel;
    private String resultText;
    private String sessionId;
    /**
     * Stays null if run stops before normalization or if Paths.get throws. It is already set when
     * exportSession itself fails.
     */
    private Path notebookPath;

    public ExportWorkflowCommandTask(ChatPanel chatPanel, CytoPanel cytoPanel) {
        this.chatPanel = chatPanel;
        this.cytoPanel = cytoPanel;
    }

    @Override
    public void run(TaskMonitor monitor) {
        // Checked before session resolution, so a blank path returns with sessionId null and
        // nothing revealed.
        if (path == null || path.trim().isEmpty()) {
            resultText = "Missing required path.";
            return;
        }
        SessionService sessionService = chatPanel != null ? chatPanel.getSessionService()
                : new SessionService(AppPaths.getChatsDir(), new ObjectMapper());
        SessionCommandUtils.Resolution resolved = SessionCommandUtils.resolve(sessionService, chat);
        if (resolved.error != null) {
            resultText = resolved.error;
            return;
        }
        sessionId = resolved.sessionId;
        // The panel is revealed, and the session made visible, before the export runs, so this
        // happens even when the export later fails.
        UiUtil.revealChatPanel(chatPanel, cytoPanel);
        if (chatPanel != null && sessionId != null) {
            chatPanel.ensureSessionVisible(sessionId);
        }
        // Headless runs, or orchestrators of another type, yield an empty log. The log is taken
        // whole from the orchestrator; nothing here filters it by sessionId.
        Orchestrator orchestrator = chatPanel != null ? chatPanel.getOrchestrator() : null;
        List<AgentOrchestrator.RunPythonExecution> log = orchestrator instanceof AgentOrchestrator
                ? ((AgentOrchestrator) orchestrator).getExecutionLog()
                : Collections.emptyList();
        try {
            ObjectMapper om = new ObjectMapper();
            // Trims the path, adds the extension if needed, then resolves it against the working
            // directory.
            notebookPath = normalizeNotebookPath(path.trim()).toAbsolutePath();
            // A true result selects the longer message saying the notebook has no code cells.
            boolean noCodeWasRun = NotebookExporter.exportSession(sessionService, sessionId, notebookPath, om, log);
            resultText = noCodeWasRun
                    ? "Notebook saved to: " + notebookPath
                        + " (no Python was executed in this session, so it has no code cells)"
                    : "Notebook saved to: " + notebookPath;
        } catch (Exception e) {
            resultText = "Export failed: " + e.getMessage();
        }
    }

    /**
     * Tests only the file-name part, case-insensitively, and appends ".ipynb" to the raw string
     * otherwise. For example, "/tmp/out" becomes "/tmp/out.ipynb", while "/tmp/R.IPYNB" is kept. A
     * root path such as "/" has no file name, so raw is tested and "/.ipynb" results.
     */
    private Path normalizeNotebookPath(String raw) {
        Path p = Paths.get(raw);
        String fileName = p.getFileName() != null ? p.getFileName().toString() : raw;
        if (!fileName.toLowerCase(Locale.ROOT).endsWith(".ipynb")) {
            return Paths.get(raw + ".ipynb");
        }
        return p;
    }

    public String getResultText() {
        return resultText;
    }

    public List<Class<?>> getResultClasses() {
        return Arrays.asList(String.class, Map.class, JSONObject.class, JSONResult.class);
    }

    /**
     * Null fields become JSONObject.NULL, so the result, sessionId and notebook keys are always
     * present.
     */
    private JSONObject asJson() {
        JSONObject out = new JSONObject();
        out.put("result", resultText != null ? resultText : JSONObject.NULL);
        out.put("sessionId", sessionId != null ? sessionId : JSONObject.NULL);
        out.put("notebook", notebookPath != null ? notebookPath.toString() : JSONObject.NULL);
        return out;
    }

    public <R> R getResults(Class<? extends R> type) {
        if (JSONResult.class.equals(type)) {
            // The bound method reference evaluates asJson() immediately. The JSONResult therefore
            // reflects the fields as they are at this call.
            JSONResult r = asJson()::toString;
            return type.cast(r);
        }
        if (JSONObject.class.equals(type)) {
            return type.cast(asJson());
        }
        // The Map form holds plain nulls where the JSON forms use JSONObject.NULL.
        if (Map.class.equals(type)) {
            Map<String, Object> out = new HashMap<>();
            out.put("result", resultText);
            out.put("sessionId", sessionId);
            out.put("notebook", notebookPath != null ? notebookPath.toString() : null);
            return type.cast(out);
        }
        if (String.class.equals(type)) {
            return type.cast(resultText);
        }
        return null;
    }
}
