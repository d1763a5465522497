/*
 * Runs one CyChat request as a Cytoscape command task. It picks or creates the session, records
 * the user message, and builds agent settings from session metadata, preferences and per-call
 * overrides. It then hands the message to an orchestrator and keeps the reply and the last turn
 * statistics for getResults. Collaborators can be injected through the long constructor; any left
 * null are built inside run from SessionService, AppPreferences and a shared AgentRuntimeManager.
 * getResults reports only nulls and zeros until run has finished, and run always closes the memory
 * service and shuts down any orchestrator it used, including an injected one.
 */
package org.cytoscape.cychat.internal.command;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import org.cytoscape.application.swing.CytoPanel;
import org.cytoscape.cychat.internal.context.MemoryService;
import org.cytoscape.cychat.internal.context.VariableStore;
import org.cytoscape.cychat.internal.provider.AgentObserver;
import org.cytoscape.cychat.internal.provider.AgentOrchestrator;
import org.cytoscape.cychat.internal.provider.AgentRuntimeManager;
import org.cytoscape.cychat.internal.provider.AgentSettings;
import org.cytoscape.cychat.internal.provider.Orchestrator;
import org.cytoscape.cychat.internal.provider.TurnStats;
import org.cytoscape.cychat.internal.runtime.AppPaths;
import org.cytoscape.cychat.internal.runtime.AppPreferences;
import org.cytoscape.cychat.internal.runtime.RequestRuntimeConfig;
import org.cytoscape.cychat.internal.session.RunPythonTraceEvent;
import org.cytoscape.cychat.internal.session.SessionService;
import org.cytoscape.cychat.internal.ui.ChatPanel;
import org.cytoscape.cychat.internal.ui.NewSessionDialog;
import org.cytoscape.cychat.internal.ui.UiUtil;
import org.cytoscape.work.AbstractTask;
import org.cytoscape.work.ObservableTask;
import org.cytoscape.work.TaskMonitor;
import org.cytoscape.work.Tunable;
import org.cytoscape.work.json.JSONResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An ObservableTask whose single run produces a text reply that getResults exposes as String, Map,
 * JSONObject or JSONResult.
 */
public final class AskCommandTask extends AbstractTask implements ObservableTask {

    private static final Logger LOG = Logger.getLogger(AskCommandTask.class.getName());

    /**
     * Blank or whitespace-only input ends run with "Missing required message." before any session
     * is chosen, so sessionId stays null.
     */
    @Tunable(description = "User message to send to CyChat", exampleStringValue = "get the list of networks", required = true)
    public String message;

    /**
     * When blank, the gateway's active session is used; when set, the trimmed id is created if
     * absent and made active.
     */
    @Tunable(description = "Chat/session id (optional)")
    public String chatId;

    /**
     * Used trimmed when non-blank; otherwise the key is resolved from preferences for the
     * effective provider. run never writes it back to preferences.
     */
    @Tunable(description = "API key override for this call (optional, not saved)")
    public String apiKey;

    /**
     * Takes precedence over the session's stored Ollama URL and the preference value when
     * non-blank.
     */
    @Tunable(description = "Ollama base URL override for this call (optional, not saved)")
    public String ollamaBaseUrl;

    /**
     * Passed untrimmed to RequestRuntimeConfig.fromPreferences together with the preferences.
     */
    @Tunable(description = "CyREST base URL override for this call, e.g. http://127.0.0.1:1234/v1 (optional, not saved)")
    public String cyrestBaseUrl;

    private final AppPreferences prefs;
    private final VariableStore variableStore;
    private final ChatPanel chatPanel;
    private final CytoPanel cytoPanel;
    /**
     * The four fields below are null with the short constructor; run then builds default
     * implementations for each.
     */
    private final SessionGateway sessionGatewayOverride;
    private final MemoryServiceFactory memoryServiceFactory;
    private final RuntimeController runtimeController;
    private final ManagedOrchestrator orchestrator;
    /**
     * Null until run assigns either an error message or the orchestrator's reply.
     */
    private String resultText;
    /**
     * May stay null when no chatId is given and the gateway has no active session.
     */
    private String sessionId;

    // Populated by recordTurnStats() from the most recent handleUserMessage
    // call and surfaced via getResults() alongside sessionId.
    private String lastServedModel = "";
    private int lastIterations = 0;
    private int lastPythonCalls = 0;
    private int lastErrors = 0;
    private long lastPromptTokens = 0L;
    private long lastCompletionTokens = 0L;
    private List<RunPythonTraceEvent> lastTrace = Collections.emptyList();

    public AskCommandTask(AppPreferences prefs,
                          VariableStore variableStore,
                          ChatPanel chatPanel,
                          CytoPanel cytoPanel) {
        // Passing null for every collaborator makes run build its own session gateway, memory
        // service, runtime controller and orchestrator.
        this(prefs, variableStore, chatPanel, cytoPanel, null, null, null, null);
    }

    public AskCommandTask(AppPreferences prefs,
                          VariableStore variableStore,
                          ChatPanel chatPanel,
                          CytoPanel cytoPanel,
                          SessionGateway sessionGatewayOverride,
                          MemoryServiceFactory memoryServiceFactory,
                          RuntimeController runtimeController,
                          ManagedOrchestrator orchestrator) {
        this.prefs = prefs;
        this.variableStore = variableStore;
        this.chatPanel = chatPanel;
        this.cytoPanel = cytoPanel;
        this.sessionGatewayOverride = sessionGatewayOverride;
        this.memoryServiceFactory = memoryServiceFactory;
        this.runtimeController = runtimeController;
        this.orchestrator = orchestrator;
    }

    @Override
    public void run(TaskMonitor taskMonitor) throws Exception {
        // taskMonitor may be null; every use of it in run and in the observer is guarded.
        if (taskMonitor != null) {
            taskMonitor.setTitle("CyChat");
            taskMonitor.setStatusMessage("Processing request...");
        }

        if (message == null || message.trim().isEmpty()) {
            resultText = "Missing required message.";
            return;
        }

        final String userMessage = message.trim();
        final ObjectMapper om = new ObjectMapper();
        // Reusing the panel's SessionService keeps session state shared with the UI; without a
        // panel a separate service reads the chats directory.
        SessionService sessionService = chatPanel != null
            ? chatPanel.getSessionService()
            : new SessionService(AppPaths.getChatsDir(), om);
        SessionGateway sessionGateway = sessionGatewayOverride != null
            ? sessionGatewayOverride
            : new SessionServiceGateway(sessionService);

        // For example chatId " abc " becomes "abc"; "   " counts as absent.
        String requestedSession = (chatId == null || chatId.trim().isEmpty()) ? null : chatId.trim();
        if (requestedSession != null) {
            // The session must exist before it can be made active; the default gateway turns
            // checked failures here into RuntimeException.
            sessionGateway.ensureSession(requestedSession);
            sessionGateway.setActiveSession(requestedSession);
            this.sessionId = requestedSession;
        } else {
            this.sessionId = sessionGateway.getActiveSessionId();
        }

        UiUtil.revealChatPanel(chatPanel, cytoPanel);
        if (chatPanel != null && this.sessionId != null) {
            chatPanel.ensureSessionVisible(this.sessionId);
        }

        // The user message is recorded only when a session is known; the panel records it itself,
        // otherwise both the chat log and the user-message log are written through the gateway.
        if (this.sessionId != null) {
            if (chatPanel != null) {
                chatPanel.appendUserMessageFromCommand(userMessage);
            } else {
                sessionGateway.logChat("user", userMessage);
                sessionGateway.logUserMessage(userMessage);
            }
        }

        // Created before the try so the finally block can close it; if creation fails run returns
        // early and there is nothing to close or shut down.
        AutoCloseable memoryService;
        try {
            memoryService = memoryServiceFactory != null ? memoryServiceFactory.create() : prefs.createMemoryService();
        } catch (Exception e) {
            resultText = "Failed to initialize memory store: " + e.getMessage();
            return;
        }

        RuntimeController effectiveRuntimeController = runtimeController;
        ManagedOrchestrator effectiveOrchestrator = orchestrator;
        try {
            // When both are defaulted they share one AgentRuntimeManager; when only one is
            // injected, the other default gets a manager the injected one does not see.
            if (effectiveRuntimeController == null || effectiveOrchestrator == null) {
                AgentRuntimeManager agentManager = new AgentRuntimeManager();
                effectiveRuntimeController = effectiveRuntimeController != null
                    ? effectiveRuntimeController
                    : new AgentRuntimeController(agentManager);
                effectiveOrchestrator = effectiveOrchestrator != null
                    ? effectiveOrchestrator
                    : new ManagedAgentOrchestrator(newGatedOrchestrator(agentManager, sessionService, sessionId, memoryService));
            }

            // sessionId may be null here; metadata lookup is left to the gateway in that case.
            final SessionService.SessionInfo sessionMeta = sessionGateway.getSessionMetadata(this.sessionId);
            final AgentSettings baseSettings = AgentSettings.fromPrefs(prefs);
            final String effectiveProvider = resolveSessionProvider(sessionMeta, baseSettings);
            // Model precedence: session model, then the preference model only if the preference
            // provider matches the effective provider, then the per-provider preference, then the
            // dialog default. E.g. preferences set provider A with model M but the session says
            // provider B, so M is skipped.
            final String effectiveModel = resolveSessionModel(sessionMeta, baseSettings, effectiveProvider);
            final String effectiveApiKey = hasValue(apiKey)
                ? apiKey.trim()
                : AgentSettings.resolveApiKey(prefs, effectiveProvider);
            final String effectiveOllamaBaseUrl = hasValue(ollamaBaseUrl)
                ? ollamaBaseUrl.trim()
                : resolveOllamaBaseUrl(sessionMeta, baseSettings);
            AgentSettings effectiveSettings = new AgentSettings(
                effectiveApiKey,
                effectiveProvider,
                effectiveModel,
                effectiveOllamaBaseUrl);
            // Built per call, so the CyREST override never reaches the stored preferences.
            final RequestRuntimeConfig runtimeConfig = RequestRuntimeConfig.fromPreferences(prefs, cyrestBaseUrl);

            // The store's map is copied so the removal below does not change the stored variables.
            Map<String, VariableStore.Variable> sessionVariables = variableStore != null
                ? new HashMap<String, VariableStore.Variable>(variableStore.getSessionVariables(sessionId))
                : new HashMap<String, VariableStore.Variable>();
            // The stored available_apps variable is not passed to this request.
            sessionVariables.remove("available_apps");

            // initialize must run before start; both receive the same effective settings.
            effectiveRuntimeController.initialize(effectiveSettings);
            effectiveRuntimeController.start(effectiveSettings, this.sessionId);

            // Routes every agent message to the panel when one exists, else to the session log,
            // and captures turn statistics.
            AgentObserver observer = new AgentObserver() {
                @Override
                public void onMessage(String who, String text) {
                    // Only messages from "CyChat" update the monitor's status line; all messages
                    // still go to the chat.
                    if (taskMonitor != null && "CyChat".equalsIgnoreCase(who)) {
                        taskMonitor.setStatusMessage(text);
                    }
                    if (chatPanel != null) {
                        chatPanel.appendChatFromCommand(who, text);
                    } else if (sessionId != null) {
                        // Fallback logging when no UI panel exists.
                        sessionGateway.logChat(roleFromWho(who), text);
                    }
                }

                @Override
                public void onTurnStats(TurnStats stats) {
                    // May fire more than once; each call overwrites the stored statistics, so the
                    // last turn wins.
                    recordTurnStats(stats);
                }
            };

            resultText = effectiveOrchestrator.handleUserMessage(
                userMessage,
                effectiveApiKey,
                sessionId,
                effectiveProvider,
                runtimeConfig,
                sessionMeta,
                sessionVariables,
                observer);

            // Saves the reply as the session variable last_command_result; skipped when there is
            // no store, no session or a null reply.
            if (variableStore != null && sessionId != null && resultText != null) {
                variableStore.addVariable(sessionId, "last_command_result", resultText, "Last cychat command result");
            }
        } finally {
            // Close failures are logged at fine level and swallowed so they neither mask an
            // exception from the try nor skip the orchestrator shutdown.
            try {
                memoryService.close();
            } catch (Exception e) {
                LOG.fine("Failed to close memory service for ask command: " + e.getMessage());
            }
            if (effectiveOrchestrator != null) {
                effectiveOrchestrator.shutdown();
            }
        }
    }

    /**
     * Adapts SessionService to SessionGateway, rethrowing checked failures from ensureSession and
     * setActiveSession as RuntimeException with the original as cause.
     */
    private static final class SessionServiceGateway implements SessionGateway {
        private final SessionService sessionService;

        private SessionServiceGateway(SessionService sessionService) {
            this.sessionService = Objects.requireNonNull(sessionService);
        }

        @Override
        public void ensureSession(String id) {
            try {
                sessionService.ensureSession(id);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void setActiveSession(String id) {
            try {
                sessionService.setActiveSession(id);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public String getActiveSessionId() {
            return sessionService.getActiveSessionId();
        }

        @Override
        public SessionService.SessionInfo getSessionMetadata(String id) {
            return sessionService.getSessionMetadata(id);
        }

        @Override
        public void logChat(String role, String text) {
            sessionService.logChat(role, text);
        }

        @Override
        public void logUserMessage(String text) {
            sessionService.logUserMessage(text);
        }
    }

    /**
     * Forwards both lifecycle calls directly to the shared AgentRuntimeManager.
     */
    private static final class AgentRuntimeController implements RuntimeController {
        private final AgentRuntimeManager agentManager;

        private AgentRuntimeController(AgentRuntimeManager agentManager) {
            this.agentManager = Objects.requireNonNull(agentManager);
        }

        @Override
        public void initialize(AgentSettings settings) throws Exception {
            agentManager.initialize(settings);
        }

        @Override
        public void start(AgentSettings settings, String sessionId) throws Exception {
            agentManager.start(settings, sessionId);
        }
    }

    // Builds a fresh orchestrator for this request, gated by the chat panel
    // when one exists, given the long-term memory and primed with the session's execution log.
    private AgentOrchestrator newGatedOrchestrator(AgentRuntimeManager agentManager,
                                                   SessionService sessionService,
                                                   String sessionId,
                                                   AutoCloseable memoryService) {
        // A new orchestrator is built for each request and shut down in run's finally block.
        AgentOrchestrator fresh = new AgentOrchestrator(agentManager, sessionService);
        // Only a MemoryService becomes long-term memory; any other AutoCloseable from an injected
        // factory is just closed later.
        if (memoryService instanceof MemoryService) {
            fresh.setLongTermMemoryService((MemoryService) memoryService, prefs);
        }
        if (chatPanel != null) {
            // Without a chat panel no approval gate is set on the orchestrator.
            fresh.setApprovalGate(chatPanel);
        }
        if (sessionId != null) {
            fresh.loadExecutionLog(sessionId);
        }
        return fresh;
    }

    /**
     * Passes handleUserMessage and shutdown straight through to the wrapped AgentOrchestrator.
     */
    private static final class ManagedAgentOrchestrator implements ManagedOrchestrator {
        private final AgentOrchestrator delegate;

        private ManagedAgentOrchestrator(AgentOrchestrator delegate) {
            this.delegate = Objects.requireNonNull(delegate);
        }

        @Override
        public String handleUserMessage(String user,
                                        String apiKey,
                                        String uuid,
                                        String provider,
                                        RequestRuntimeConfig runtimeConfig,
                                        SessionService.SessionInfo sessionMeta,
                                        Map<String, VariableStore.Variable> sessionVariables,
                                        AgentObserver observer) throws Exception {
            return delegate.handleUserMessage(
                user, apiKey, uuid, provider, runtimeConfig, sessionMeta, sessionVariables, observer);
        }

        @Override
        public void shutdown() {
            delegate.shutdown();
        }
    }

    private void recordTurnStats(TurnStats stats) {
        // Null statistics are ignored, keeping the values from any earlier turn.
        if (stats == null) return;
        this.lastIterations       = stats.iterations();
        this.lastPromptTokens     = stats.promptTokens();
        this.lastCompletionTokens = stats.completionTokens();
        this.lastPythonCalls      = stats.pythonCalls();
        this.lastErrors           = stats.errors();
        // Null trace and model are normalized so buildTraceArray and addTurnStats can read them
        // without checks.
        this.lastTrace            = stats.trace() != null ? stats.trace() : Collections.<RunPythonTraceEvent>emptyList();
        this.lastServedModel      = stats.servedModel() != null ? stats.servedModel() : "";
    }

    private void addTurnStats(JSONObject out) {
        out.put("iterations", this.lastIterations);
        out.put("pythonCalls", this.lastPythonCalls);
        out.put("errors", this.lastErrors);
        out.put("promptTokens", this.lastPromptTokens);
        out.put("completionTokens", this.lastCompletionTokens);
        // Sum of the two counts, e.g. 1200 prompt plus 300 completion gives 1500.
        out.put("totalTokens", this.lastPromptTokens + this.lastCompletionTokens);
        out.put("servedModel", this.lastServedModel != null ? this.lastServedModel : "");
        out.put("trace", buildTraceArray());
    }

    private JSONArray buildTraceArray() {
        JSONArray arr = new JSONArray();
        for (RunPythonTraceEvent e : this.lastTrace) {
            JSONObject t = new JSONObject();
            t.put("index", e.index);
            t.put("pythonCode", e.pythonCode);
            t.put("success", e.success);
            // JSONObject.NULL keeps the "error" key present with an explicit null, since putting a
            // Java null would drop the key.
            t.put("error", e.error != null ? e.error : JSONObject.NULL);
            t.put("durationMs", e.durationMs);
            arr.put(t);
        }
        return arr;
    }

    /**
     * Maps display names to log roles case-insensitively; null gives "assistant" and unknown names
     * are lowercased, e.g. "Tool" becomes "tool".
     */
    private static String roleFromWho(String who) {
        if (who == null) return "assistant";
        if ("You".equalsIgnoreCase(who)) return "user";
        if ("CyChat".equalsIgnoreCase(who)) return "assistant";
        if ("System".equalsIgnoreCase(who)) return "system";
        if ("Error".equalsIgnoreCase(who)) return "error";
        return who.toLowerCase();
    }

    private static String resolveSessionProvider(SessionService.SessionInfo sessionMeta, AgentSettings baseSettings) {
        if (sessionMeta != null && hasValue(sessionMeta.provider)) {
            return sessionMeta.provider.trim();
        }
        // "anthropic" is used only when there are no base settings at all; a null provider in the
        // settings is returned as is.
        return baseSettings != null ? baseSettings.provider : "anthropic";
    }

    private String resolveSessionModel(SessionService.SessionInfo sessionMeta,
                                       AgentSettings baseSettings,
                                       String provider) {
        if (sessionMeta != null && hasValue(sessionMeta.model)) {
            return sessionMeta.model.trim();
        }
        if (baseSettings != null
            && hasValue(baseSettings.model)
            && hasValue(baseSettings.provider)
            && provider.equalsIgnoreCase(baseSettings.provider)) {
            return baseSettings.model;
        }
        String providerModel = prefs.getAgentModelForProvider(provider);
        if (hasValue(providerModel)) {
            return providerModel.trim();
        }
        return NewSessionDialog.defaultModelForProvider(provider);
    }

    private static String resolveOllamaBaseUrl(SessionService.SessionInfo sessionMeta, AgentSettings baseSettings) {
        if (sessionMeta != null && hasValue(sessionMeta.ollamaBaseUrl)) {
            return sessionMeta.ollamaBaseUrl.trim();
        }
        // May return null when neither the session nor the settings give a URL.
        return baseSettings != null ? baseSettings.ollamaBaseUrl : null;
    }

    /**
     * Treats null, empty and whitespace-only strings alike as absent.
     */
    private static boolean hasValue(String value) {
        return value != null && !value.trim().isEmpty();
    }

    public String getResultText() {
        return resultText;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public List<Class<?>> getResultClasses() {
        // Lists the types getResults answers; any other type yields null.
        return Arrays.asList(String.class, Map.class, JSONObject.class, JSONResult.class);
    }

    @SuppressWarnings("unchecked")
    public <R> R getResults(Class<? extends R> type) {
        // JSONResult and JSONObject carry the same fields; "result" and "answer" both hold the
        // reply text.
        if (JSONResult.class.equals(type)) {
            JSONObject out = new JSONObject();
            out.put("result", resultText != null ? resultText : JSONObject.NULL);
            out.put("answer", resultText != null ? resultText : JSONObject.NULL);
            out.put("sessionId", sessionId != null ? sessionId : JSONObject.NULL);
            addTurnStats(out);
            // The JSON object is complete before the lambda captures it, so the string reflects
            // the state at this call.
            JSONResult r = out::toString;
            return (R) r;
        }
        if (JSONObject.class.equals(type)) {
            JSONObject out = new JSONObject();
            out.put("result", resultText != null ? resultText : JSONObject.NULL);
            out.put("answer", resultText != null ? resultText : JSONObject.NULL);
            out.put("sessionId", sessionId != null ? sessionId : JSONObject.NULL);
            addTurnStats(out);
            return (R) out;
        }
        // The Map form holds only reply, session and three counters; token counts, served model
        // and trace appear only in the JSON forms, and nulls stay as plain nulls.
        if (Map.class.equals(type)) {
            Map<String, Object> out = new HashMap<String, Object>();
            out.put("result", resultText);
            out.put("answer", resultText);
            out.put("sessionId", sessionId);
            out.put("iterations",   this.lastIterations);
            out.put("pythonCalls",  this.lastPythonCalls);
            out.put("errors",       this.lastErrors);
            return (R) out;
        }
        if (String.class.equals(type)) {
            return (R) resultText;
        }
        return null;
    }

    /**
     * Session operations run needs, letting a caller supply a replacement for the
     * SessionService-backed default.
     */
    public interface SessionGateway {
        void ensureSession(String id);
        void setActiveSession(String id);
        String getActiveSessionId();
        SessionService.SessionInfo getSessionMetadata(String id);
        void logChat(String role, String text);
        void logUserMessage(String text);
    }

    /**
     * Called in order initialize then start, once per run, with the same settings.
     */
    public interface RuntimeController {
        void initialize(AgentSettings settings) throws Exception;
        void start(AgentSettings settings, String sessionId) throws Exception;
    }

    /**
     * create may return any AutoCloseable; run closes it after the request.
     */
    public interface MemoryServiceFactory {
        AutoCloseable create() throws Exception;
    }

    /**
     * shutdown is called in run's finally block after each request.
     */
    public interface ManagedOrchestrator extends Orchestrator {
        void shutdown();
    }
}
