/*
 * Hosts the CyChat conversation inside a Cytoscape side panel and links the input bar, transcript,
 * top bar and session picker to the request, session and notebook controllers. A user prompt goes
 * from the input bar through ChatRequestController to the current Orchestrator. Output comes back
 * through appendChat and onStreamDelta. During a turn, status, system and debug lines are
 * buffered, then attached as details to the final reply and logged to the session. The panel is
 * also the ApprovalGate that decides whether generated Python runs at once, reuses an earlier host
 * approval, or waits on an approval bubble. reloadOrchestrator swaps the volatile orchestrator and
 * memory service and starts the agent runtime on a single background thread. shutdownForBundleStop
 * tears all of this down once.
 */
package org.cytoscape.cychat.internal.ui;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.cytoscape.application.swing.CytoPanel;
import org.cytoscape.application.swing.CytoPanelComponent;
import org.cytoscape.application.swing.CytoPanelName;
import org.cytoscape.cychat.internal.context.MemoryService;
import org.cytoscape.cychat.internal.context.MemorySummarizer;
import org.cytoscape.cychat.internal.context.SessionSummary;
import org.cytoscape.cychat.internal.context.VariableStore;
import org.cytoscape.cychat.internal.provider.AgentObserver;
import org.cytoscape.cychat.internal.provider.AgentOrchestrator;
import org.cytoscape.cychat.internal.provider.AgentRuntimeManager;
import org.cytoscape.cychat.internal.provider.AgentSettings;
import org.cytoscape.cychat.internal.provider.Orchestrator;
import org.cytoscape.cychat.internal.recipes.RecipeStore;
import org.cytoscape.cychat.internal.runtime.AppPaths;
import org.cytoscape.cychat.internal.runtime.AppPreferences;
import org.cytoscape.cychat.internal.sandbox.python.ApprovalDecision;
import org.cytoscape.cychat.internal.sandbox.python.ApprovalGate;
import org.cytoscape.cychat.internal.sandbox.python.ApprovalHostCache;
import org.cytoscape.cychat.internal.sandbox.python.NetworkAccessDetector;
import org.cytoscape.cychat.internal.sandbox.python.RunPythonApprovalRow;
import org.cytoscape.cychat.internal.session.SessionService;

/**
 * Serves both as the Cytoscape panel component docked WEST and as the approval gate that
 * reloadOrchestrator hands to each new AgentOrchestrator. Every Python run the agent asks about
 * therefore passes through requestApproval here.
 */
public class ChatPanel extends JPanel implements CytoPanelComponent, ApprovalGate {

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = Logger.getLogger(ChatPanel.class.getName());
    /**
     * Marker for a structured trace in the collected turn details; when present,
     * finalizeTurnDetails returns the details untouched so MessageRowBuilder.parseTracePayload can
     * still find it.
     */
    private static final String TRACE_PAYLOAD_PREFIX = "TRACE_PAYLOAD ";
    /**
     * The send button swaps between this icon and STOP_ICON in enterBusyState and exitBusyState,
     * because the same button either sends or stops depending on the busy flag.
     */
    private static final Icon SEND_ICON =
            new VectorIcon(VectorIcon.Kind.SEND, 15, Color.WHITE);
    private static final Icon STOP_ICON =
            new VectorIcon(VectorIcon.Kind.STOP, 15, Color.WHITE);

    private final TranscriptView transcriptView;
    /**
     * The input bar is given onSendButton, so submitting from the bar takes the same send-or-stop
     * branch as clicking the round button.
     */
    private final InputBar inputBar = new InputBar(this::onSendButton);
    private final RoundIconButton send = new RoundIconButton();
    private final BusyIndicator busyIndicator = new BusyIndicator();
    private final AgentActivityFeed activityFeed = new AgentActivityFeed();

    /**
     * Per-session record of network hosts the user has already approved; requestApproval reads it,
     * and both the forget action and cleanupSessionState clear it.
     */
    private final ApprovalHostCache approvedHostCache = new ApprovalHostCache();

    /**
     * Shown through appendChat when a replayed session has no stored messages or no session is
     * active. Because appendChat also calls sessionService.logChat, the text is logged like any
     * other assistant message.
     */
    private static final String WELCOME_TEXT =
            "Welcome to CyChat!\n\n"
            + "To get started:\n\n"
            + "1. Open Settings and either enter an API key for a cloud provider "
            + "(Anthropic, OpenAI, Gemini, …) — or select Ollama to run a local "
            + "model with no API key.\n"
            + "2. Type a request below — CyChat writes and runs Python code to "
            + "analyse or modify your Cytoscape network.\n\n"
            + "Tips:\n\n"
            + "- CyChat remembers the conversation context within a session.\n"
            + "- All chats and memory are stored locally on this machine, in the "
            + "`.cytoscape-ai` folder in your home directory.\n"
            + "- Use the download icon in the top bar to save successful steps "
            + "as a Jupyter notebook.\n"
            + "- Switch chats from the dropdown at the top; right-click it to "
            + "rename, duplicate or delete.";

    /**
     * Built in a field initializer whose callbacks read sessionController only when they fire.
     * They therefore rely on the constructor having assigned sessionController first.
     */
    private final SessionPicker sessionPicker = new SessionPicker(buildPickerCallbacks());
    /**
     * Assigned in the constructor after the session controller exists.
     * updateForgetApprovedHostsState checks it for null before use.
     */
    private TopBar topBar;
    private final ObjectMapper om = new ObjectMapper();
    /**
     * Guards turnDetailsBuffer, which gathers the debug, system and status lines of the running
     * turn until the final reply or an error collects them.
     */
    private final Object turnDetailsLock = new Object();
    private final StringBuilder turnDetailsBuffer = new StringBuilder();
    /**
     * Volatile because shouldCaptureAsTurnDetail reads it from whichever thread calls appendChat,
     * while the lock guards only the buffer.
     */
    private volatile boolean turnInProgress = false;

    /**
     * busy selects between send and stop in onSendButton and blocks the New-chat and Export
     * shortcuts. agentResponsePending tells append to drop the pending placeholder once a final
     * assistant or error message arrives.
     */
    private boolean busy = false;
    private boolean agentResponsePending = false;

    private final AppPreferences prefs;
    private final VariableStore variableStore;
    private final SessionService sessionService;
    private final ChatPanelSessionController sessionController;
    private final ChatPanelNotebookActions notebookActions;
    private final ChatRequestController requestController;
    private final MessageRowBuilder messageRowBuilder;

    /**
     * These four fields are swapped by reloadOrchestrator. Readers copy them into a local before
     * testing or using them, so a swap in between cannot change the object part-way through a
     * method.
     */
    private volatile MemoryService memoryService;
    private volatile RecipeStore recipeStore;
    private volatile Orchestrator orchestrator;
    private volatile AgentRuntimeManager agentRuntimeManager;

    /**
     * One stored chat entry whose role is already mapped to a display label by labelForRole.
     * Entries are collected off the EDT and rendered together in appendReplayBatch.
     */
    private static final class ReplayMessage {
        final String who;
        final String text;

        ReplayMessage(String who, String text) {
            this.who = who;
            this.text = text;
        }
    }

    /**
     * Holds the provider, model and Ollama URL a session had before a Settings change, so that
     * reopening Settings and choosing those values again reverts cleanly. enterBusyState and
     * clearTranscript clear it, so it only lasts until the next prompt or transcript reset.
     */
    private static final class PendingProviderRevert {
        final String sessionId;
        final String oldProvider;
        final String oldModel;
        final String oldOllamaBaseUrl;
        JComponent warningRow;
        Component warningStrut;

        PendingProviderRevert(String sessionId, String oldProvider, String oldModel, String oldOllamaBaseUrl) {
            this.sessionId = sessionId;
            this.oldProvider = oldProvider;
            this.oldModel = oldModel;
            this.oldOllamaBaseUrl = oldOllamaBaseUrl;
        }
    }

    /**
     * A single daemon thread, so transcript replay, agent start and restart, and the work handed
     * to the controllers run one after another and never keep the JVM alive. A slow agent start
     * therefore delays any replay queued behind it.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "CyChat-Background");
        t.setDaemon(true);
        return t;
    });
    /**
     * Lets shutdownForBundleStop run its body exactly once, even if it is called twice or from two
     * threads.
     */
    private final AtomicBoolean shutdownStarted = new AtomicBoolean(false);
    /**
     * Raised by every replay request and by cancelTranscriptReplay. A replay task and its queued
     * EDT step each compare their captured value against it and give up once it has moved on.
     */
    private final AtomicLong transcriptReplayVersion = new AtomicLong(0);
    private volatile Future<?> transcriptReplayTask;
    private volatile CytoPanel cytoPanel;
    /** Pending Run-Python Approval bubbles awaiting the user; cancelled on Stop. */
    private final List<RunPythonApprovalRow> pendingApprovals = new ArrayList<>();
    /** Holds the previous provider/model for premature warning when user reopens Settings. */
    private PendingProviderRevert pendingProviderRevert;

    /**
     * Builds collaborators in dependency order: the session service and row builder come before
     * the transcript view that needs them, and the controllers come before the session controller.
     * The controllers receive () -> orchestrator suppliers rather than the orchestrator, because
     * reloadOrchestrator assigns it later and may replace it.
     */
    public ChatPanel(AppPreferences prefs, VariableStore variableStore) {
        super(new BorderLayout());
        this.prefs = prefs;
        this.variableStore = variableStore;
        // Chat files live under AppPaths.getChatsDir(), and the panel's single ObjectMapper is
        // shared with the row builder and notebook actions.
        this.sessionService = new SessionService(AppPaths.getChatsDir(), om);
        this.messageRowBuilder = new MessageRowBuilder(prefs, om, this::scrollTranscriptToBottom);
        this.transcriptView = new TranscriptView(messageRowBuilder);
        // Notebook actions get the panel's append and appendComponentRow, so their output goes
        // into the same transcript, and they run work on the shared background executor.
        this.notebookActions = new ChatPanelNotebookActions(
                this, prefs, sessionService, om, backgroundExecutor,
                () -> orchestrator, () -> agentRuntimeManager,
                this::append, transcriptView::appendComponentRow,
                transcriptView.bubbleWidthSupplier());
        // These callbacks form the turn pipeline: start detail capture, record input history,
        // append output, enter and leave the busy state, stream partial text, and feed the
        // activity label.
        this.requestController = new ChatRequestController(
                inputBar,
                prefs,
                variableStore,
                sessionService,
                backgroundExecutor,
                () -> orchestrator,
                this::beginTurnDetailsCapture,
                inputBar::recordHistory,
                this::appendChat,
                this::enterBusyState,
                this::exitBusyState,
                this::onStreamDelta,
                activityFeed::onActivity);
        // The session controller owns picker and session-file changes and calls back here for
        // every transcript, agent, memory and variable side effect through the Callbacks adapter
        // below.
        this.sessionController = new ChatPanelSessionController(this, LOG, prefs, sessionService, sessionPicker,
                new ChatPanelSessionController.Callbacks() {
                    @Override
                    public void appendMessage(String who, String text) {
                        append(who, text);
                    }

                    @Override
                    public void cancelPendingRequest() {
                        // Pending approval bubbles are cancelled along with the request, so no
                        // approval future is left waiting on a bubble for a request that is being
                        // dropped.
                        cancelPendingApprovals();
                        requestController.cancelPendingRequest();
                    }

                    @Override
                    public void clearTranscript() {
                        ChatPanel.this.clearTranscript();
                    }

                    @Override
                    public void replaySessionTranscript(String sessionId) {
                        replaySessionTranscriptAsync(sessionId);
                    }

                    @Override
                    public void resetSessionExecutionState(String sessionId) {
                        // Only an AgentOrchestrator keeps per-session history. It is cleared first
                        // and then refilled from the session's execution log, so nothing from the
                        // previous session carries over.
                        Orchestrator current = orchestrator;
                        if (current instanceof AgentOrchestrator) {
                            AgentOrchestrator agent = (AgentOrchestrator) current;
                            agent.resetHistory();
                            agent.loadExecutionLog(sessionId);
                        }
                    }

                    @Override
                    public void restartAgentForSession(String sessionId) {
                        ChatPanel.this.restartAgentForSession(sessionId);
                    }

                    @Override
                    public void summarizeSessionBeforeDelete(String sessionId) {
                        ChatPanel.this.summarizeSessionBeforeDelete(sessionId);
                    }

                    @Override
                    public void cleanupSessionState(String sessionId) {
                        ChatPanel.this.cleanupSessionState(sessionId);
                    }

                    @Override
                    public void copySessionVariables(String sourceId, String targetId) {
                        ChatPanel.this.copySessionVariables(sourceId, targetId);
                    }

                    @Override
                    public void copySessionMemory(String sourceId, String targetId) {
                        ChatPanel.this.copySessionMemory(sourceId, targetId);
                    }
                });

        // The New-chat and Export tooltips include shortcutName() so the text matches the bindings
        // made in installGlobalShortcuts. Settings goes through handleOpenSettings for its
        // session-scoped provider logic.
        this.topBar = new TopBar(sessionPicker, List.of(
                new TopBar.Item(VectorIcon.Kind.PLUS, "New chat",
                        "Start a new chat session (" + shortcutName() + "+N)",
                        true, false, () -> sessionController.createNewChat()),
                new TopBar.Item(VectorIcon.Kind.CODE, "Run my Python code",
                        "Open an editable Python bubble in the chat — paste or type code and click Run.",
                        false, true, () -> notebookActions.runNotebook()),
                new TopBar.Item(VectorIcon.Kind.DOWNLOAD, "Export workflow",
                        "Export successful Python executions from this session as a Jupyter notebook ("
                                + shortcutName() + "+E)",
                        false, true, () -> notebookActions.exportWorkflow()),
                new TopBar.Item(VectorIcon.Kind.GEAR, "Settings",
                        "Open settings (provider, model, API key, CyREST, auto-approve)",
                        true, false, this::handleOpenSettings)));

        JPanel inputPanel = new JPanel(new BorderLayout(6, 0));
        inputPanel.setBorder(BorderFactory.createEmptyBorder(0, 8, 6, 8));
        inputPanel.add(inputBar.getView(), BorderLayout.CENTER);
        send.setIcon(SEND_ICON);
        send.setToolTipText("Send message (Enter)");
        send.getAccessibleContext().setAccessibleName("Send");
        // Anchor the round send button to the bottom of the (growing) input so a
        // multi-line draft grows upward while the button stays pinned at the baseline.
        JPanel sendHolder = new JPanel(new BorderLayout());
        sendHolder.setOpaque(false);
        sendHolder.add(send, BorderLayout.SOUTH);
        inputPanel.add(sendHolder, BorderLayout.EAST);

        // The status strip shows the activity feed's label and the busy indicator's status label
        // under the transcript.
        StatusStrip statusStrip = new StatusStrip(activityFeed.getLabel(),
                busyIndicator.getStatusLabel());

        JPanel transcriptArea = new JPanel(new BorderLayout());
        transcriptArea.setBackground(Theme.get().surface);
        transcriptArea.add(transcriptView.getView(), BorderLayout.CENTER);
        transcriptArea.add(statusStrip.getView(), BorderLayout.SOUTH);

        // Creates the memory service and orchestrator and starts the agent runtime before sessions
        // are initialised below. If no session is active at this point, it takes the welcome-text
        // path instead of starting the agent.
        reloadOrchestrator();

        // Split chat content from the composer so the transcript owns the remaining vertical space.
        JSplitPane mainSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, transcriptArea, inputPanel);
        // A resize weight of 1.0 gives all extra height to the transcript, so the composer keeps
        // its size when the panel grows. 640 is only the starting divider position.
        mainSplit.setResizeWeight(1.0);
        mainSplit.setOneTouchExpandable(false);
        mainSplit.setDividerLocation(640);
        mainSplit.setBorder(null);

        add(topBar.getView(), BorderLayout.NORTH);
        add(mainSplit, BorderLayout.CENTER);

        setPreferredSize(new Dimension(760, 820));

        // init sessions
        sessionController.initSessions();
        // Syncs the forget-hosts menu item and the top bar's session-available state once the
        // sessions are loaded.
        updateForgetApprovedHostsState();
        topBar.refresh();

        // Defer the privacy notice modal until after the constructor has returned
        // and the panel has had a chance to be attached to its window.
        SwingUtilities.invokeLater(this::showPrivacyNoticeIfNeeded);

        // The same onSendButton handler the input bar uses, so the button also acts as Stop while
        // busy.
        send.addActionListener(e -> onSendButton());

        // Keyboard shortcuts, active whenever focus is anywhere inside the panel.
        installGlobalShortcuts();
    }

    /**
     * Text shown in tooltips only; the real key binding uses Toolkit's menu shortcut mask. For
     * example, an os.name of "Mac OS X" gives "Cmd", while "Windows 11" or a missing property
     * gives "Ctrl".
     */
    private static String shortcutName() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return os.contains("mac") ? "Cmd" : "Ctrl";
    }

    /**
     * When busy, pending approval bubbles are cancelled before the request stops. A cancelled
     * bubble completes as declined in requestApproval, which lets the orchestrator's abort path
     * run instead of leaving it waiting.
     */
    private void onSendButton() {
        if (busy) {
            cancelPendingApprovals();
            requestController.stopCurrentRequest();
        } else {
            requestController.onSend();
        }
    }

    /**
     * Called from the sessionPicker field initializer, before the constructor body runs. Each
     * callback forwards to sessionController or to panel methods that are only reached once the
     * picker fires events.
     */
    private SessionPicker.Callbacks buildPickerCallbacks() {
        return new SessionPicker.Callbacks() {
            @Override
            public void onSessionSelected() {
                sessionController.onSessionSelected();
                // Approved hosts are stored per session, so the forget-hosts menu state must
                // follow the newly selected session.
                updateForgetApprovedHostsState();
            }

            @Override
            public void onRenameSelectedChat() {
                sessionController.renameSelectedChat();
            }

            @Override
            public void onDuplicateSelectedChat() {
                sessionController.duplicateSelectedChat();
            }

            @Override
            public void onDeleteSelectedChat() {
                sessionController.deleteSelectedChat();
            }

            @Override
            public void onForgetApprovedHosts() {
                forgetApprovedHostsForActiveSession();
            }
        };
    }

    /** Clears approve-once host cache for the active session. */
    private void forgetApprovedHostsForActiveSession() {
        // Does nothing to the cache when there is no active session. A confirmation line appears
        // only when at least one host was removed, and the menu state is refreshed in every case.
        String activeId = sessionService != null ? sessionService.getActiveSessionId() : null;
        if (activeId != null) {
            int removed = approvedHostCache.forgetSession(activeId);
            if (removed > 0) {
                transcriptView.appendMessage("CyChat",
                        "Forgot " + removed + " approved host(s) for this session.", null);
            }
        }
        updateForgetApprovedHostsState();
    }

    /**
     * Copies each named variable, with its value and description, into the target session through
     * addVariable. Null entries and blank names are skipped, and a missing or empty source map
     * copies nothing.
     */
    private void copySessionVariables(String sourceId, String targetId) {
        if (variableStore == null || !hasValue(sourceId) || !hasValue(targetId)) {
            return;
        }
        Map<String, VariableStore.Variable> vars = variableStore.getSessionVariables(sourceId);
        if (vars == null || vars.isEmpty()) {
            return;
        }
        for (VariableStore.Variable var : vars.values()) {
            if (var == null || !hasValue(var.name)) {
                continue;
            }
            variableStore.addVariable(targetId, var.name, var.value, var.description);
        }
    }

    /**
     * Gives the target session the source's summary text and original updatedAt timestamp. A
     * missing summary copies nothing, and any failure is logged at fine level without reaching the
     * caller.
     */
    private void copySessionMemory(String sourceId, String targetId) {
        MemoryService current = memoryService;
        if (current == null || !hasValue(sourceId) || !hasValue(targetId)) {
            return;
        }
        try {
            SessionSummary summary = current.getSessionSummary(sourceId);
            if (summary == null || summary.summary() == null) {
                return;
            }
            current.upsertSessionSummary(new SessionSummary(
                    targetId, summary.summary(), summary.updatedAt()));
        } catch (Exception e) {
            LOG.fine("Failed to copy session memory from " + sourceId + " to " + targetId
                    + ": " + e.getMessage());
        }
    }

    /**
     * The reverse of roleFromWho for stored history: "assistant" becomes "CyChat" and "user"
     * becomes "You". An unknown role such as "tool" is returned unchanged, and
     * shouldDisplayMessage then decides whether it is shown.
     */
    private static String labelForRole(String role) {
        if ("user".equalsIgnoreCase(role)) return "You";
        if ("assistant".equalsIgnoreCase(role)) return "CyChat";
        if ("system".equalsIgnoreCase(role)) return "System";
        if ("error".equalsIgnoreCase(role)) return "Error";
        return role;
    }

    /** Make the given session visible in the session picker. */
    public void ensureSessionVisible(String sessionId) {
        sessionController.ensureSessionVisible(sessionId);
    }

    /** Expose the session service to callers outside the panel. */
    public SessionService getSessionService() { return sessionService; }

    public Orchestrator getOrchestrator() {
        return orchestrator;
    }

    // Command-oriented helpers
    public boolean switchToSessionFromCommand(String sessionId) {
        return sessionController.switchToSessionFromCommand(sessionId);
    }

    public boolean renameSessionFromCommand(String sessionId, String newTitle) {
        return sessionController.renameSessionFromCommand(sessionId, newTitle);
    }

    public boolean deleteSessionFromCommand(String sessionId) {
        return sessionController.deleteSessionFromCommand(sessionId);
    }

    /** Create a new chat from command-line flow and return its info for printing/JSON. */
    public SessionService.SessionInfo createNewChatFromCommand(String provider, String model, String ollamaBaseUrl) {
        final SessionService.SessionInfo[] created = new SessionService.SessionInfo[1];
        NewSessionDialog.SessionConfig cfg = new NewSessionDialog.SessionConfig(provider, model, null, ollamaBaseUrl);
        Runnable r = () -> {
            // Avoid UI dialogs from CLI; use the controller's config-based creator
            created[0] = sessionController.createNewChat(cfg);
        };
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(r);
            } catch (Exception e) {
                // An interrupted wait leaves creation queued (it runs once, later) and a failed
                // creation is not retried, so callers must accept a null result.
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            }
        }
        return created[0];
    }

    /**
     * All-null config, so the controller's own defaults decide provider, model and Ollama URL.
     */
    public SessionService.SessionInfo createNewChatFromCommand() {
        return createNewChatFromCommand(null, null, null);
    }

    /** Append a chat output message into the transcript. */
    public void appendChatFromCommand(String who, String text) {
        appendChat(who, text);
    }

    /** Append a user message and log it. */
    public void appendUserMessageFromCommand(String text) {
        // Starting capture first means the system, debug and status lines that follow are buffered
        // into this turn's details instead of showing up as separate bubbles.
        beginTurnDetailsCapture();
        appendChat("You", text);
        sessionService.logUserMessage(text);
    }

    public void updateCyRestUrl() {
    }

    /**
     * Until this is set, append renders messages without trying to bring the chat tab to the
     * front.
     */
    public void setCytoPanel(CytoPanel cytoPanel) {
        this.cytoPanel = cytoPanel;
    }

    @Override
    public CompletableFuture<ApprovalDecision> requestApproval(String code, String sessionId) {
        return requestApproval(code, sessionId, NetworkAccessDetector.NONE);
    }

    @Override
    public CompletableFuture<ApprovalDecision> requestApproval(String code, String sessionId,
            NetworkAccessDetector.Signals networkSignals) {
        // Decides in three steps. First, network signals that do not force review and whose hosts
        // the cache accepts are approved at once. Next, global auto-approve applies only when
        // there are no network signals at all. Otherwise an approval bubble is shown. For example,
        // with auto-approve on, code that contacts an unseen host still waits for the user.
        NetworkAccessDetector.Signals signals = networkSignals == null
                ? NetworkAccessDetector.NONE : networkSignals;

        // Reuse an earlier approval for the same hosts in this session, unless the
        // signals demand an explicit review.
        if (!signals.isEmpty() && !signals.forcesReview()
                && approvedHostCache.shouldAutoApprove(sessionId, signals.hosts())) {
            return CompletableFuture.completedFuture(ApprovalDecision.approved(code));
        }

        boolean autoApprove = prefs != null
                && prefs.sandboxSettings().autoApprovePython()
                && signals.isEmpty();
        if (autoApprove) {
            return CompletableFuture.completedFuture(ApprovalDecision.approved(code));
        }

        // The returned future is completed from the bubble's own future, so the caller's thread
        // never touches Swing.
        CompletableFuture<ApprovalDecision> result = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            RunPythonApprovalRow bubble = RunPythonApprovalRow.create(
                    code, signals, transcriptView.bubbleWidthSupplier());
            // pendingApprovals is only read or changed on the EDT: added here, and removed or
            // cleared inside invokeLater tasks. That is why an ordinary ArrayList is enough.
            pendingApprovals.add(bubble);
            beginApprovalBusyPause();
            // whenComplete may run on whatever thread completed the bubble, so the list removal
            // and the busy-pause end are posted back to the EDT. The caller's future is completed
            // directly.
            bubble.getFuture().whenComplete((decision, throwable) -> {
                SwingUtilities.invokeLater(() -> {
                    pendingApprovals.remove(bubble);
                    endApprovalBusyPause();
                });
                if (throwable != null) {
                    // Cancelled (e.g., user clicked Stop) — treat as declined and let
                    // the orchestrator's abort flow run.
                    result.complete(ApprovalDecision.declined());
                    return;
                }
                // Remember the approved hosts so later jobs to them in this session
                // can skip the prompt.
                if (decision != null
                        && decision.outcome() != ApprovalDecision.ApprovalOutcome.DECLINED
                        && !signals.hosts().isEmpty()) {
                    approvedHostCache.rememberApproval(sessionId, signals.hosts());
                    SwingUtilities.invokeLater(this::updateForgetApprovedHostsState);
                }
                result.complete(decision);
            });
            transcriptView.appendComponentRow(bubble.getRow());
        });
        return result;
    }

    /** Mirror cache state to the diagnostics menu item so the action is discoverable. */
    private void updateForgetApprovedHostsState() {
        // Forget-hosts is enabled only when the active session has cached approvals. The top bar's
        // session-only items follow whether the picker has a selection.
        String activeId = sessionService != null ? sessionService.getActiveSessionId() : null;
        sessionPicker.setForgetHostsEnabled(activeId != null && approvedHostCache.hasApprovals(activeId));
        if (topBar != null) topBar.setSessionAvailable(sessionPicker.getSelected() != null);
    }

    /** Resolve any pending Run-Python Approval bubbles as Cancelled. Safe to call from any thread. */
    @Override
    public void cancelPendingApprovals() {
        // Takes a snapshot and clears the list before cancelling. Each cancel completes a bubble
        // future, and the completion handler later tries to remove its bubble, so the loop walks a
        // copy and never the list being changed.
        SwingUtilities.invokeLater(() -> {
            List<RunPythonApprovalRow> snapshot = new ArrayList<>(pendingApprovals);
            pendingApprovals.clear();
            for (RunPythonApprovalRow bubble : snapshot) {
                bubble.cancel();
            }
        });
    }

    /**
     * Plain transcript append with no details, used by the session and notebook callbacks; it does
     * not log to the session.
     */
    private void append(String who, String text) {
        append(who, text, null);
    }

    /**
     * All work runs on the EDT, so callers on any thread may use it. Debug messages are dropped
     * here as well. The pending placeholder is removed only by a final assistant reply or an
     * error, so status lines leave it showing.
     */
    private void append(String who, String text, String details) {
        SwingUtilities.invokeLater(() -> {
            if (!shouldDisplayMessage(who)) {
                return;
            }
            // Check if this is the final response (remove pending placeholder)
            if (agentResponsePending && (isFinalAssistantMessage(who, text) || isErrorMessage(who))) {
                transcriptView.removePendingPlaceholder();
                agentResponsePending = false;
            }

            // Auto-reveal the chat panel (which lives in a tabbed CytoPanel) so the
            // user sees incoming messages even when another tab is active.
            CytoPanel cp = cytoPanel;
            if (cp != null) {
                UiUtil.revealChatPanel(this, cp);
            }

            transcriptView.appendMessage(who, text, details);
        });
    }

    /**
     * Routes each agent or command output. A final reply or error first clears the streaming
     * bubble. During a turn, debug, system and "processing" lines are only buffered, neither shown
     * nor logged. A final reply or error collects the buffer as details and ends the turn.
     * Everything else is shown, unless it is debug, and logged with its mapped role. For example,
     * ("System", "Running code") followed by ("CyChat", "Done") yields "Done" with details
     * "Status: Finished\nSystem: Running code".
     */
    private void appendChat(String who, String text) {
        String normalizedWho = who == null ? "" : who.trim();
        if (isFinalAssistantMessage(normalizedWho, text) || isErrorMessage(normalizedWho)) {
            clearStreamingBubble();
        }
        if (shouldCaptureAsTurnDetail(normalizedWho, text)) {
            appendTurnDetail(normalizedWho, text);
            return;
        }
        String details = null;
        String displayText = text;
        if (isFinalAssistantMessage(normalizedWho, text) || isErrorMessage(normalizedWho)) {
            details = finalizeTurnDetails(consumeTurnDetails());
            MessageRowBuilder.TracePayload payload = MessageRowBuilder.parseTracePayload(details);
            // When the trace carries non-blank narrative markdown and the sender is the assistant,
            // the narrative replaces the reply text both on screen and in the session log. Errors
            // keep their own text.
            if (payload != null && payload.narrativeMarkdown != null
                    && !payload.narrativeMarkdown.trim().isEmpty()
                    && ("cychat".equalsIgnoreCase(normalizedWho) || "assistant".equalsIgnoreCase(normalizedWho))) {
                displayText = payload.narrativeMarkdown.trim();
            }
            turnInProgress = false;
        }
        if (shouldDisplayMessage(who)) {
            append(who, displayText, details);
        }
        sessionService.logChat(roleFromWho(who), displayText);
    }
    /**
     * Ensures the details begin with, or contain in place of the first status line, a single
     * "Status: Finished" line. Later status lines and blank lines are dropped, and the rest is
     * trimmed. For example, "Status: Processing your request...\n\nSystem: ran" becomes "Status:
     * Finished\nSystem: ran". Null or blank details become just "Status: Finished".
     */
    private String finalizeTurnDetails(String details) {
        if (hasValue(details) && details.contains(TRACE_PAYLOAD_PREFIX)) {
            // A full structured payload is already preserved and must reach parseTracePayload
            // intact; rewriting its lines below would strip the TRACE_PAYLOAD marker and its
            // JSON.
            return details;
        }
        String finishedLine = "Status: Finished";
        if (!hasValue(details)) {
            return finishedLine;
        }
        // \R matches any line break, including \r\n, so text from any platform splits the same
        // way.
        String[] lines = details.split("\\R");
        List<String> normalized = new ArrayList<>();
        boolean statusSet = false;
        for (String line : lines) {
            String current = line == null ? "" : line.trim();
            if (current.toLowerCase(Locale.ROOT).startsWith("status:")) {
                if (!statusSet) {
                    normalized.add(finishedLine);
                    statusSet = true;
                }
            } else if (!current.isEmpty()) {
                normalized.add(current);
            }
        }
        if (!statusSet) {
            normalized.add(0, finishedLine);
        }
        return String.join("\n", normalized);
    }
    /** Append a streamed delta to the in-flight streaming bubble. */
    private void onStreamDelta(String delta) {
        transcriptView.onStreamDelta(delta);
    }

    /** Drop any in-flight streaming bubble when the final reply or an error arrives. */
    private void clearStreamingBubble() {
        transcriptView.clearStreamingBubble();
    }

    /**
     * Runs on the EDT and drops any pending provider revert, since its warning row goes away with
     * the transcript. With no sessions in the picker, the centered empty-state prompt replaces the
     * normal box layout.
     */
    private void clearTranscript() {
        SwingUtilities.invokeLater(() -> {
            pendingProviderRevert = null;
            transcriptView.clearAll();
            if (sessionPicker.size() == 0) {
                transcriptView.replaceContentWithCentered(buildEmptyStateContent());
            } else {
                transcriptView.restoreBoxLayout();
            }
        });
    }

    /**
     * The empty-state "New Chat" button calls the same controller method as the top-bar item and
     * the Ctrl/Cmd+N shortcut.
     */
    private JPanel buildEmptyStateContent() {
        JPanel center = new JPanel();
        center.setOpaque(false);
        center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));

        JLabel label = new JLabel("No chats yet");
        label.setFont(label.getFont().deriveFont(Font.PLAIN, 14f));
        label.setForeground(Color.GRAY);
        label.setAlignmentX(Component.CENTER_ALIGNMENT);
        center.add(label);

        center.add(Box.createVerticalStrut(12));

        JButton newChat = new JButton("New Chat");
        newChat.setAlignmentX(Component.CENTER_ALIGNMENT);
        newChat.addActionListener(e -> sessionController.createNewChat());
        center.add(newChat);

        return center;
    }

    /**
     * Blank ids are ignored. Each call raises the replay version and interrupts the previous task.
     * The reader stops once interrupted or outdated, and the EDT step renders only if the version
     * is unchanged and the session is still active. Quick switching from session A to B therefore
     * never shows A's messages under B. An empty history shows the welcome text instead.
     */
    private void replaySessionTranscriptAsync(String sessionId) {
        if (!hasValue(sessionId)) {
            return;
        }
        final long replayVersion = transcriptReplayVersion.incrementAndGet();
        Future<?> previous = transcriptReplayTask;
        if (previous != null) {
            previous.cancel(true);
        }
        transcriptReplayTask = backgroundExecutor.submit(() -> {
            List<ReplayMessage> replayMessages = new ArrayList<>();
            sessionService.replayChatHistory(
                    sessionId,
                    () -> !Thread.currentThread().isInterrupted()
                            && replayVersion == transcriptReplayVersion.get(),
                    (role, text) -> replayMessages.add(new ReplayMessage(labelForRole(role), text))
            );
            // Checked again after reading, because replayChatHistory may return normally after its
            // stop condition turns false, leaving a partial list that must not be shown.
            if (Thread.currentThread().isInterrupted() || replayVersion != transcriptReplayVersion.get()) {
                return;
            }

            SwingUtilities.invokeLater(() -> {
                if (replayVersion != transcriptReplayVersion.get()) {
                    return;
                }
                // A session switch that did not go through this method would still leave the
                // version unchanged, so the active id is compared as well.
                if (!sessionId.equals(sessionService.getActiveSessionId())) {
                    return;
                }
                if (replayMessages.isEmpty()) {
                    appendChat("CyChat", WELCOME_TEXT);
                } else {
                    appendReplayBatch(replayMessages);
                }
            });
        });
    }

    /**
     * Renders stored messages directly. Unlike append it does not touch the pending placeholder,
     * reveal the panel or log anything, so replay never writes history back to the session. Null
     * entries and debug entries are skipped.
     */
    private void appendReplayBatch(List<ReplayMessage> replayMessages) {
        if (replayMessages == null || replayMessages.isEmpty()) {
            return;
        }
        for (ReplayMessage msg : replayMessages) {
            if (msg == null || !shouldDisplayMessage(msg.who)) {
                continue;
            }
            transcriptView.appendMessage(msg.who, msg.text, null);
        }
    }

    /**
     * Raising the version also stops an EDT render that is already queued, which cancelling the
     * Future alone would not reach.
     */
    private void cancelTranscriptReplay() {
        transcriptReplayVersion.incrementAndGet();
        Future<?> task = transcriptReplayTask;
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Passed to MessageRowBuilder so rows whose size changes after layout can keep the transcript
     * scrolled to the end.
     */
    private void scrollTranscriptToBottom() {
        transcriptView.scrollToBottom();
    }

    /**
     * Build a styled transcript row for the given role + raw markdown text.
     */
    private JComponent buildMessageRow(String who, String text, String details) {
        return messageRowBuilder.buildMessageRow(who, text, details);
    }

    /**
     * Synchronous shutdown entry point for the bundle activator. Cancels pending
     * agent work, shuts down executors, and closes the memory service so the
     * bundle stops cleanly.
     */
    public void shutdownForBundleStop() {
        if (!shutdownStarted.compareAndSet(false, true)) {
            return;
        }
        cancelTranscriptReplay();
        cancelPendingApprovals();
        requestController.stopCurrentRequest();
        Orchestrator orch = orchestrator;
        if (orch instanceof AgentOrchestrator) {
            ((AgentOrchestrator) orch).shutdown();
        }
        backgroundExecutor.shutdownNow();
        try {
            summarizeSessionOnClose();
            MemoryService current = memoryService;
            if (current != null) {
                current.close();
            }
        } catch (Exception e) {
            LOG.warning("Failed to close memory service during bundle stop: " + e.getMessage());
        }
    }

    /**
     * Runs synchronously on the caller's thread so the summary is written before the session's
     * data is removed. The "delete" reason is passed through to MemorySummarizer. Missing memory,
     * prefs or id skips it, and failures are only logged.
     */
    private void summarizeSessionBeforeDelete(String sessionId) {
        MemoryService current = memoryService;
        if (current == null || prefs == null || sessionId == null) {
            return;
        }
        try {
            MemorySummarizer.summarizeSession(prefs, current, sessionService, sessionId, "delete", null);
        } catch (Exception e) {
            LOG.fine("Failed to summarize session before delete for " + sessionId + ": " + e.getMessage());
        }
    }

    /**
     * Summarises only the active session, tagged "close". Other sessions are left as they are.
     */
    private void summarizeSessionOnClose() {
        MemoryService current = memoryService;
        if (current == null || prefs == null) {
            return;
        }
        String sessionId = sessionService.getActiveSessionId();
        if (sessionId == null) {
            return;
        }
        try {
            MemorySummarizer.summarizeSession(prefs, current, sessionService, sessionId, "close", null);
        } catch (Exception e) {
            LOG.fine("Failed to summarize session on close for " + sessionId + ": " + e.getMessage());
        }
    }

    /**
     * Clears every session-scoped store in turn: host approvals, variables, long-term memory and
     * the orchestrator's context. A failure in the memory or context step is logged and does not
     * stop the remaining steps. A null or blank id does nothing.
     */
    private void cleanupSessionState(String sessionId) {
        if (sessionId == null || sessionId.trim().isEmpty()) {
            return;
        }
        // Clear session-scoped approval state
        approvedHostCache.forgetSession(sessionId);

        if (variableStore != null) {
            variableStore.deleteSession(sessionId);
        }

        MemoryService current = memoryService;
        if (current != null) {
            try {
                current.deleteSession(sessionId);
            } catch (Exception e) {
                LOG.fine("Failed to delete memory state for session " + sessionId + ": " + e.getMessage());
            }
        }

        Orchestrator orch = orchestrator;
        if (orch instanceof AgentOrchestrator) {
            try {
                ((AgentOrchestrator) orch).deleteSessionContext(sessionId);
            } catch (Exception e) {
                LOG.fine("Failed to delete context memory for session " + sessionId + ": " + e.getMessage());
            }
        }
    }

    /**
     * Maps display names to stored roles, ignoring case and surrounding spaces. For example, "
     * CyChat " becomes "assistant", null becomes "unknown", and an unknown sender such as "Tool"
     * becomes "tool", lower-cased but not trimmed.
     */
    private static String roleFromWho(String who) {
        if (who == null) return "unknown";
        switch (who.trim().toLowerCase(Locale.ROOT)) {
            case "you":
                return "user";
            case "cychat":
                return "assistant";
            case "system":
                return "system";
            case "error":
                return "error";
            default:
                return who.toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Only the debug channel is hidden; every other sender, including null and blank, is
     * displayed.
     */
    private boolean shouldDisplayMessage(String who) {
        String normalized = who == null ? "" : who.trim().toLowerCase(Locale.ROOT);
        return !"debug".equals(normalized);
    }

    /**
     * Resets the buffer and marks the turn as running under the lock, so a capture from another
     * thread cannot land between the two. The leftover streaming bubble from the previous turn is
     * also cleared.
     */
    private void beginTurnDetailsCapture() {
        synchronized (turnDetailsLock) {
            turnDetailsBuffer.setLength(0);
            turnInProgress = true;
        }
        transcriptView.clearStreamingBubble();
    }

    /**
     * Only while a turn is running are debug, system and assistant "processing" messages buffered.
     * Outside a turn they take the normal path: system messages are shown and logged, and debug
     * messages are logged but hidden.
     */
    private boolean shouldCaptureAsTurnDetail(String who, String text) {
        if (!turnInProgress) {
            return false;
        }
        String normalized = who == null ? "" : who.trim().toLowerCase(Locale.ROOT);
        if ("debug".equals(normalized) || "system".equals(normalized)) {
            return true;
        }
        return isAssistantStatusMessage(who, text);
    }

    /**
     * Matches only the assistant's exact placeholder text, ignoring case and surrounding spaces,
     * with or without the trailing "...". Any other assistant wording counts as a final reply.
     */
    private boolean isAssistantStatusMessage(String who, String text) {
        String normalized = who == null ? "" : who.trim().toLowerCase(Locale.ROOT);
        if (!"cychat".equals(normalized) && !"assistant".equals(normalized)) {
            return false;
        }
        if (text == null) {
            return false;
        }
        String lower = text.trim().toLowerCase(Locale.ROOT);
        return "processing your request...".equals(lower) || "processing your request".equals(lower);
    }

    /**
     * Any assistant message that is not the processing placeholder counts as final, even outside a
     * turn. That is enough for it to clear the streaming bubble and collect the details buffer.
     */
    private boolean isFinalAssistantMessage(String who, String text) {
        String normalized = who == null ? "" : who.trim().toLowerCase(Locale.ROOT);
        if (!"cychat".equals(normalized) && !"assistant".equals(normalized)) {
            return false;
        }
        return !isAssistantStatusMessage(who, text);
    }

    private boolean isErrorMessage(String who) {
        if (who == null) {
            return false;
        }
        return "error".equalsIgnoreCase(who.trim());
    }

    /**
     * Lines are joined with "\n" and trimmed. Blank text is skipped, so an empty system line adds
     * nothing.
     */
    private void appendTurnDetail(String who, String text) {
        String line = formatTurnDetailLine(who, text);
        if (!hasValue(line)) {
            return;
        }
        synchronized (turnDetailsLock) {
            if (turnDetailsBuffer.length() > 0) {
                turnDetailsBuffer.append("\n");
            }
            turnDetailsBuffer.append(line.trim());
        }
    }

    /**
     * Reads and empties the buffer under the lock, so each turn's details are handed out once. It
     * returns null rather than an empty string, which finalizeTurnDetails turns into the bare
     * "Status: Finished".
     */
    private String consumeTurnDetails() {
        synchronized (turnDetailsLock) {
            String out = turnDetailsBuffer.toString().trim();
            turnDetailsBuffer.setLength(0);
            return out.isEmpty() ? null : out;
        }
    }

    /**
     * Tags each buffered line by source. ("System", "Loaded 3 nodes") becomes "System: Loaded 3
     * nodes", ("CyChat", "Processing your request...") becomes "Status: Processing your
     * request...", and debug text is kept as it is, trimmed.
     */
    private String formatTurnDetailLine(String who, String text) {
        if (!hasValue(text)) {
            return null;
        }
        String normalized = who == null ? "" : who.trim().toLowerCase(Locale.ROOT);
        if ("debug".equals(normalized)) {
            return text.trim();
        }
        if ("system".equals(normalized)) {
            return "System: " + text.trim();
        }
        if (isAssistantStatusMessage(who, text)) {
            return "Status: " + text.trim();
        }
        return text.trim();
    }

    private boolean hasValue(String text) {
        return text != null && !text.trim().isEmpty();
    }

    /**
     * Sending a prompt commits any earlier provider change, so the pending revert is dropped here.
     * The button turns into Stop, top-bar controls are locked, and the placeholder and busy
     * animation start.
     */
    private void enterBusyState() {
        pendingProviderRevert = null;
        busy = true;
        agentResponsePending = true;
        send.setIcon(STOP_ICON);
        send.setToolTipText("Stop the current request");
        send.getAccessibleContext().setAccessibleName("Stop");
        setControlsLockedForBusy(true);
        transcriptView.showPendingPlaceholder();
        busyIndicator.start();
    }

    /**
     * Guarded by busy, so a second call, such as from both stop and completion paths, does
     * nothing. It also resets the activity feed and shows the agent status as "ready".
     */
    private void exitBusyState() {
        if (!busy) {
            return;
        }
        busy = false;
        agentResponsePending = false;
        send.setIcon(SEND_ICON);
        send.setToolTipText("Send message (Enter)");
        send.getAccessibleContext().setAccessibleName("Send");
        setControlsLockedForBusy(false);
        busyIndicator.stop();
        activityFeed.clear();
        transcriptView.removePendingPlaceholder();
        busyIndicator.setAgentStatus("ready");
    }

    /**
     * Lock/unlock the top-bar controls that would corrupt the in-flight agent run,
     * with a tooltip explaining why they are disabled.
     */
    private void setControlsLockedForBusy(boolean locked) {
        String tip = locked ? "Agent is running — click Stop to change this." : null;
        topBar.setLockedForBusy(locked, tip);
    }

    /**
     * Pause the busy indicator for the duration of a Run-Python Approval wait. No-op if
     * we're not in the middle of an agent run.
     */
    private void beginApprovalBusyPause() {
        if (busy) {
            busyIndicator.beginApprovalPause();
            activityFeed.onActivity(AgentObserver.Activity.AWAITING_APPROVAL, "");
        }
    }

    /**
     * Called for every finished bubble, even when no pause was started because the panel was not
     * busy.
     */
    private void endApprovalBusyPause() {
        busyIndicator.endApprovalPause();
    }

    /**
     * Install panel-level keyboard shortcuts. Use the OS-canonical modifier
     * (Cmd on macOS, Ctrl elsewhere) via Toolkit.getMenuShortcutKeyMaskEx() so
     * users on each platform see the binding they expect.
     */
    private void installGlobalShortcuts() {
        int menuMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        InputMap im = this.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap am = this.getActionMap();

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_N, menuMask), "cychat-new-chat");
        am.put("cychat-new-chat", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (busy) return;
                sessionController.createNewChat();
            }
        });

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_E, menuMask), "cychat-export");
        am.put("cychat-export", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (busy) return;
                notebookActions.exportWorkflow();
            }
        });

        // Ctrl/Cmd+F opens a small text-search prompt; matching bubbles scroll
        // into view. Closing the prompt with Escape just dismisses the dialog.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, menuMask), "cychat-find");
        am.put("cychat-find", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String query = JOptionPane.showInputDialog(ChatPanel.this,
                        "Find in chat");
                if (query == null || query.trim().isEmpty()) return;
                // The query is trimmed and lower-cased. collectText supplies the text of each
                // bubble, so only label and text-area content can match.
                String needle = query.trim().toLowerCase(Locale.ROOT);
                transcriptView.searchAndScrollTo(needle, ChatPanel::collectText);
            }
        });
    }

    /**
     * Show a modal privacy/disclaimer notice on first launch. Explains the app's
     * role, the user's responsibilities before running/saving outputs, and how
     * data is handled by the configured provider. Acknowledgement is sticky and
     * persisted in {@code AppPreferences}. In headless sessions the notice is
     * acknowledged without showing a dialog.
     */
    private void showPrivacyNoticeIfNeeded() {
        if (prefs == null || prefs.uiSettings().privacyNoticeAcknowledged()) {
            return;
        }
        if (GraphicsEnvironment.isHeadless()) {
            // Avoid trapping automated environments behind a modal.
            prefs.acknowledgePrivacyNotice();
            return;
        }
        String html =
                "<html><body style='font-family:sans-serif; font-size:12px; width:460px'>"
                + "CyChat turns plain-language instructions into Cytoscape automation. "
                + "You describe what you want, and the agent generates and runs Python code "
                + "through py4cytoscape to analyse or modify your network.<br><br>"
                + "<b>What it does</b><br>"
                + "CyChat is an AI-assisted automation tool for legitimate Cytoscape workflows. "
                + "It may generate and execute code that changes your Cytoscape session, including "
                + "networks, tables, styles, files, or other data.<br><br>"
                + "<b>Your responsibility</b><br>"
                + "Before running an instruction, make sure the requested action matches what you "
                + "intend to do. After execution, review the visible results where possible, and "
                + "keep backups of important data. By default, generated steps run automatically; "
                + "to approve, edit, or decline each Python operation before it runs, open "
                + "<b>Settings</b> and untick \"Auto-approve generated Python\" under <i>Sandbox</i>."
                + "<br><br><b>Data &amp; privacy</b><br>"
                + "When you use a cloud LLM provider (such as Anthropic, OpenAI, Gemini, or "
                + "OpenRouter), CyChat sends your conversation content — including any node names, "
                + "identifiers, and analysis text you enter — to that provider. If your institution "
                + "restricts external data transfer, confirm your selected provider is approved "
                + "before sending sensitive or proprietary data. When the provider is set to Ollama, "
                + "requests stay on the local Ollama endpoint configured on this machine. Your chats "
                + "and memory are stored locally, in the .cytoscape-ai folder in your home directory."
                + "<br><br><b>Acceptable use</b><br>"
                + "CyChat is intended for legitimate Cytoscape network analysis and automation "
                + "workflows. Do not use CyChat to perform unlawful, harmful, deceptive, or abusive "
                + "actions. CyChat is not designed or approved for safety-critical, clinical, legal, "
                + "financial, employment, law-enforcement, or other regulated decision-making about people."
                + "<br><br><b>No warranty</b><br>"
                + "CyChat is provided as an experimental, AI-assisted automation tool, \"as is\" and "
                + "without warranty of any kind. We do not guarantee that every generated action, "
                + "result, or code snippet will be correct or suitable for every workflow, and to the "
                + "maximum extent permitted by law the authors accept no liability for misuse, data "
                + "loss, or other damage arising from its use. This does not limit any rights or "
                + "responsibilities that cannot be excluded under applicable law."
                + "</body></html>";
        JEditorPane noticePane = new JEditorPane("text/html", html);
        noticePane.setEditable(false);
        noticePane.setCaretPosition(0);

        JScrollPane noticeScroll = new JScrollPane(noticePane);
        noticeScroll.setPreferredSize(new Dimension(500, 440));
        JOptionPane optionPane = new JOptionPane(
                noticeScroll,
                JOptionPane.INFORMATION_MESSAGE,
                JOptionPane.DEFAULT_OPTION,
                null,
                new Object[] { "I understand" },
                "I understand");
        JDialog dialog = optionPane.createDialog(this, "Before you use CyChat");
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.setVisible(true);
        dialog.dispose();
        prefs.acknowledgePrivacyNotice();
    }

    /** Recursively concatenate readable text from a panel of label/text components. */
    private static String collectText(JPanel p) {
        StringBuilder sb = new StringBuilder();
        for (Component c : p.getComponents()) {
            if (c instanceof JLabel) {
                sb.append(((JLabel) c).getText()).append('\n');
            } else if (c instanceof JTextArea) {
                sb.append(((JTextArea) c).getText()).append('\n');
            } else if (c instanceof JPanel) {
                sb.append(collectText((JPanel) c));
            }
        }
        return sb.toString();
    }

    /**
     * Synchronized so two reloads cannot interleave their swaps. The previous agent is shut down
     * first. If the memory store cannot be created, the user is told and the method returns before
     * a new manager or orchestrator is built. The new orchestrator is wired to this panel's
     * approval gate, the new memory and recipes before the fields are swapped.
     */
    private synchronized void reloadOrchestrator() {
        Orchestrator prev = orchestrator;
        if (prev instanceof AgentOrchestrator) {
            ((AgentOrchestrator) prev).shutdown();
            agentRuntimeManager = null;
        }
        MemoryService newMemory;
        try {
            newMemory = prefs.createMemoryService();
        } catch (Exception e) {
            LOG.warning("Failed to initialize memory store: " + e.getMessage());
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
                    "Failed to initialize memory store:\n" + e.getMessage(),
                    "CyChat", JOptionPane.ERROR_MESSAGE));
            return;
        }

        AgentRuntimeManager manager = new AgentRuntimeManager();
        agentRuntimeManager = manager;
        // Status updates from the manager arrive on its own threads and are posted to the EDT
        // before they reach the busy indicator.
        manager.setStatusCallback(s -> SwingUtilities.invokeLater(() -> updateAgentStatus(s)));
        AgentOrchestrator newOrchestrator = new AgentOrchestrator(manager, sessionService);
        newOrchestrator.setApprovalGate(this);
        newOrchestrator.setLongTermMemoryService(newMemory, prefs);

        // Initialize RecipeStore if not already loaded
        if (recipeStore == null) {
            try {
                recipeStore = new RecipeStore();
                LOG.info("RecipeStore loaded with " + recipeStore.size() + " recipes");
            } catch (Exception e) {
                LOG.warning("RecipeStore initialization failed: " + e.getMessage());
            }
        }
        newOrchestrator.setRecipeStore(recipeStore);

        MemoryService old = memoryService;
        memoryService = newMemory;
        orchestrator = newOrchestrator;

        // Close the old store after swap so concurrent calls using old do not fail abruptly
        if (old != null && old != newMemory) {
            try { old.close(); } catch (Exception e) {
                LOG.fine("Failed to close previous memory service during reload: " + e.getMessage());
            }
        }

        // Without an active session there is nothing to start. The send button stays disabled
        // until a later start, and the welcome text is shown.
        String sessionId = sessionService.getActiveSessionId();
        if (sessionId == null) {
            SwingUtilities.invokeLater(() -> {
                updateAgentStatus("idle");
                send.setEnabled(false);
                appendChat("CyChat", WELCOME_TEXT);
            });
            return;
        }

        // Settings are resolved on the calling thread, before the background task runs.
        AgentSettings settings = resolveSessionSettings(sessionId);
        SwingUtilities.invokeLater(() -> {
            // Stale in-flight runtime (managed by the previous AgentRuntimeManager) cannot be
            // routed to the new one. Cancel and disable until the new runtime is ready.
            requestController.cancelPendingRequest();
            send.setEnabled(false);
            updateAgentStatus("starting");
        });
        // Runs initialize and then start on the background thread. Sending is re-enabled on
        // failure as well, so the user can fix the key and retry without reopening the panel.
        backgroundExecutor.submit(() -> {
            try {
                manager.initialize(settings);
                manager.start(settings, sessionId);
                SwingUtilities.invokeLater(() -> send.setEnabled(true));
            } catch (Exception e) {
                LOG.warning("Agent failed to start: " + e.getMessage());
                SwingUtilities.invokeLater(() -> {
                    updateAgentStatus("error");
                    appendChat("CyChat", "Could not start agent engine. "
                            + "Check your API key in Settings, then start a new chat to retry."
                            + "\n\nDetails: " + e.getMessage());
                    send.setEnabled(true);
                });
            }
        });
    }

    /**
     * Restarts the current manager with the session's resolved settings. When there is no manager,
     * for example after a reload that failed to create memory, it does nothing. A failure sets the
     * status to "error" and re-enables sending.
     */
    private void restartAgentForSession(String sessionId) {
        AgentRuntimeManager manager = agentRuntimeManager;
        if (manager == null) {
            return;
        }
        AgentSettings settings = resolveSessionSettings(sessionId);
        SwingUtilities.invokeLater(() -> {
            send.setEnabled(false);
            updateAgentStatus("starting");
        });
        backgroundExecutor.submit(() -> {
            try {
                manager.restart(settings, sessionId);
                SwingUtilities.invokeLater(() -> send.setEnabled(true));
            } catch (Exception e) {
                LOG.warning("Agent failed to restart for session " + sessionId + ": " + e.getMessage());
                SwingUtilities.invokeLater(() -> {
                    updateAgentStatus("error");
                    send.setEnabled(true);
                });
            }
        });
    }

    /** Resolve per-session settings: global prefs + optional session override. */
    private AgentSettings resolveSessionSettings(String sessionId) {
        AgentSettings defaults = AgentSettings.fromPrefs(prefs);
        SessionService.SessionInfo meta = sessionService.getSessionMetadata(sessionId);
        String provider = (meta != null && hasValue(meta.provider))
                ? meta.provider.trim()
                : defaults.provider;
        String model = resolveSessionModel(meta, defaults, provider);
        String apiKey = AgentSettings.resolveApiKey(prefs, provider);
        String ollamaBaseUrl = (meta != null && hasValue(meta.ollamaBaseUrl))
                ? meta.ollamaBaseUrl.trim()
                : defaults.ollamaBaseUrl;
        return new AgentSettings(apiKey, provider, model, ollamaBaseUrl);
    }

    /** Provider to show as default for the Settings dialog (current session or prefs). */
    private String resolveSettingsProvider() {
        String sessionId = sessionService.getActiveSessionId();
        SessionService.SessionInfo meta = sessionService.getSessionMetadata(sessionId);
        if (meta != null && hasValue(meta.provider)) {
            return meta.provider.trim();
        }
        return AgentSettings.fromPrefs(prefs).provider;
    }

    /**
     * Top-bar Settings entry point. Opens {@link SettingsDialog} and, when the user
     * confirms, applies the chosen chat title / provider / model / Ollama URL to the
     * active session.
     */
    private void handleOpenSettings() {
        String sessionId = sessionService.getActiveSessionId();
        SessionService.SessionInfo metaBefore = hasValue(sessionId)
                ? sessionService.getSessionMetadata(sessionId) : null;
        String beforeProvider = metaBefore != null ? metaBefore.provider : null;
        String beforeModel = metaBefore != null ? metaBefore.model : null;
        String beforeOllama = metaBefore != null ? metaBefore.ollamaBaseUrl : null;
        String titleBefore = metaBefore != null ? metaBefore.title : null;

        SettingsDialog.Result result = SettingsDialog.show(this, prefs,
                resolveSettingsProvider(), titleBefore);
        if (!result.confirmed) {
            return;
        }

        if (result.cyrestChanged) {
            updateCyRestUrl();
        }

        // Apply chat metadata (provider / model / Ollama URL are session-scoped).
        if (hasValue(sessionId) && metaBefore != null) {
            if (hasValue(result.chatTitle) && !result.chatTitle.equals(titleBefore)) {
                sessionController.renameSession(sessionId, result.chatTitle);
            }
            String newProvider = result.provider;
            String newModel = result.model;
            String newOllama = result.ollamaBaseUrl;
            // Comparisons ignore case and surrounding spaces. The Ollama URL counts as a change
            // only when the new provider is Ollama, so editing it under another provider is
            // ignored.
            boolean providerChanged = !eqIgnoreCase(beforeProvider, newProvider);
            boolean modelChanged = !eqIgnoreCase(beforeModel, newModel);
            boolean ollamaChanged = "ollama".equalsIgnoreCase(newProvider)
                    && !eqIgnoreCase(beforeOllama, newOllama);
            if (!providerChanged && !modelChanged && !ollamaChanged) {
                return;
            }
            // Premature re-open: the user went back to the values that were active
            // before the pending change, before sending a new prompt. Apply them and
            // dismiss the pending warning.
            if (pendingProviderRevert != null
                    && pendingProviderRevert.sessionId.equals(sessionId)
                    && eqIgnoreCase(pendingProviderRevert.oldProvider, newProvider)
                    && eqIgnoreCase(pendingProviderRevert.oldModel, newModel)
                    && eqIgnoreCase(pendingProviderRevert.oldOllamaBaseUrl, newOllama)) {
                applySessionProviderChange(sessionId, metaBefore, newProvider, newModel, newOllama);
                removeProviderWarningBubble(pendingProviderRevert);
                pendingProviderRevert = null;
                return;
            }
            // Otherwise commit the change. Drop an earlier warning for this session, or
            // remember the previous values so a later re-open can revert to them.
            applySessionProviderChange(sessionId, metaBefore, newProvider, newModel, newOllama);
            if (pendingProviderRevert != null
                    && pendingProviderRevert.sessionId.equals(sessionId)) {
                removeProviderWarningBubble(pendingProviderRevert);
            } else {
                pendingProviderRevert = new PendingProviderRevert(
                        sessionId, beforeProvider, beforeModel, beforeOllama);
            }
            return;
        }
    }

    /**
     * Changes the existing metadata object in place, or builds one when missing. The Ollama URL is
     * overwritten only for the Ollama provider, so a stored URL survives a switch to a cloud
     * provider. The matching picker item is updated and labels refreshed so the dropdown shows the
     * new provider and model.
     */
    private void applySessionProviderChange(String sessionId,
                                            SessionService.SessionInfo existing,
                                            String newProvider,
                                            String newModel,
                                            String newOllamaBaseUrl) {
        SessionService.SessionInfo updated = (existing != null)
                ? existing
                : new SessionService.SessionInfo(sessionId, sessionService.getSessionTitle(sessionId));
        updated.provider = newProvider;
        updated.model = newModel;
        if ("ollama".equalsIgnoreCase(newProvider)) {
            updated.ollamaBaseUrl = newOllamaBaseUrl;
        }
        sessionService.updateSessionMetadata(sessionId, updated);
        for (int i = 0; i < sessionPicker.size(); i++) {
            SessionItem item = sessionPicker.get(i);
            if (item != null && sessionId.equals(item.id)) {
                item.provider = newProvider;
                item.model = newModel;
                break;
            }
        }
        sessionPicker.refreshLabels();
    }

    /**
     * Removes the warning row and its spacing strut from the transcript.
     */
    private void removeProviderWarningBubble(PendingProviderRevert p) {
        if (p == null) return;
        transcriptView.removeComponentRow(p.warningRow, p.warningStrut);
    }

    /**
     * Null and blank count as equal, and surrounding spaces are ignored, so null equals "  " and "
     * Ollama" equals "ollama".
     */
    private static boolean eqIgnoreCase(String a, String b) {
        String aa = a == null ? "" : a.trim();
        String bb = b == null ? "" : b.trim();
        return aa.equalsIgnoreCase(bb);
    }

    /**
     * Picks the model in order: the session's stored model, then the global model when the
     * provider matches the global one, then the per-provider preference, then NewSessionDialog's
     * default. For example, session provider "ollama" with no model and a global provider of
     * "anthropic" skips the global model and asks the per-provider preference first.
     */
    private String resolveSessionModel(SessionService.SessionInfo meta,
                                       AgentSettings defaults,
                                       String provider) {
        if (meta != null && hasValue(meta.model)) {
            return meta.model.trim();
        }
        if (defaults != null
                && hasValue(defaults.model)
                && provider != null
                && provider.equalsIgnoreCase(defaults.provider)) {
            return defaults.model;
        }
        String providerModel = prefs.getAgentModelForProvider(provider);
        if (hasValue(providerModel)) {
            return providerModel.trim();
        }
        return NewSessionDialog.defaultModelForProvider(provider);
    }

    private void updateAgentStatus(String status) {
        busyIndicator.setAgentStatus(status);
    }

    /**
     * Registers the panel as a CytoPanel component titled "CyChat" on the WEST side. The icon is
     * loaded from a classpath resource on each call.
     */
    @Override public java.awt.Component getComponent() { return this; }
    @Override public CytoPanelName getCytoPanelName() { return CytoPanelName.WEST; }
    @Override public String getTitle() { return "CyChat"; }
    @Override public Icon getIcon() {
        return new ImageIcon(getClass().getResource("/images/cychat_logo.png"));
    }
}
