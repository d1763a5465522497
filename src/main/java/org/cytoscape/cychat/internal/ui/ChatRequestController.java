/*
 * Runs one chat turn at a time, with two threads involved. onSend collects the draft, provider,
 * API key and session variables on the calling thread, then hands them to a background task. That
 * task, handleRequest, obtains the orchestrator and forwards its messages, stream deltas and
 * activity events through the supplied callbacks. Each send and each cancel advances
 * currentRequestGeneration, and every task carries the generation it was started with. The task's
 * cleanup runs only while its generation is still current, so a stopped or superseded task cannot
 * end the busy state of a newer turn.
 */
package org.cytoscape.cychat.internal.ui;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.cytoscape.cychat.internal.context.VariableStore;
import org.cytoscape.cychat.internal.provider.AgentObserver;
import org.cytoscape.cychat.internal.provider.AgentReportedException;
import org.cytoscape.cychat.internal.provider.AgentSettings;
import org.cytoscape.cychat.internal.provider.Orchestrator;
import org.cytoscape.cychat.internal.runtime.AppPreferences;
import org.cytoscape.cychat.internal.runtime.RequestRuntimeConfig;
import org.cytoscape.cychat.internal.session.SessionService;

/** Background request dispatch and UI callback wiring for chat turns. */
public final class ChatRequestController {
    private static final Logger LOG = Logger.getLogger(ChatRequestController.class.getName());

    private final InputBar inputBar;
    private final AppPreferences prefs;
    private final VariableStore variableStore;
    private final SessionService sessionService;
    private final ExecutorService backgroundExecutor;
    private final Supplier<Orchestrator> orchestratorSupplier;
    private final Runnable beginTurnDetailsCapture;
    private final Consumer<String> recordInputHistory;
    private final BiConsumer<String, String> appendChat;
    private final Runnable enterBusyState;
    private final Runnable exitBusyState;
    private final Consumer<String> streamDeltaConsumer;
    private final BiConsumer<AgentObserver.Activity, String> activityConsumer;

    /**
     * Incremented by every send and every cancel. A finished task leaves the busy state and clears
     * activeFuture only if its generation is still the current one.
     */
    private final AtomicInteger currentRequestGeneration = new AtomicInteger();
    /**
     * Written by the UI side in onSend and stopCurrentRequest and by worker threads in
     * handleRequest's finally block, so it is volatile to make the latest write visible across
     * threads.
     */
    private volatile Future<?> activeFuture;

    /** Constructor without streaming or activity callbacks. */
    ChatRequestController(InputBar inputBar, AppPreferences prefs, VariableStore variableStore,
                           SessionService sessionService, ExecutorService backgroundExecutor,
                           Supplier<Orchestrator> orchestratorSupplier, Runnable beginTurnDetailsCapture,
                           Consumer<String> recordInputHistory, BiConsumer<String, String> appendChat,
                           Runnable enterBusyState, Runnable exitBusyState) {
        // Passes null for both optional consumers; the observer built in handleRequest checks each
        // for null before forwarding.
        this(inputBar, prefs, variableStore, sessionService, backgroundExecutor, orchestratorSupplier,
                beginTurnDetailsCapture, recordInputHistory, appendChat, enterBusyState, exitBusyState,
                null, null);
    }

    /** Constructor without the activity callback. */
    ChatRequestController(InputBar inputBar, AppPreferences prefs, VariableStore variableStore,
                           SessionService sessionService, ExecutorService backgroundExecutor,
                           Supplier<Orchestrator> orchestratorSupplier, Runnable beginTurnDetailsCapture,
                           Consumer<String> recordInputHistory, BiConsumer<String, String> appendChat,
                           Runnable enterBusyState, Runnable exitBusyState,
                           Consumer<String> streamDeltaConsumer) {
        this(inputBar, prefs, variableStore, sessionService, backgroundExecutor, orchestratorSupplier,
                beginTurnDetailsCapture, recordInputHistory, appendChat, enterBusyState, exitBusyState,
                streamDeltaConsumer, null);
    }

    /** Full constructor with streaming and activity callbacks. */
    ChatRequestController(InputBar inputBar, AppPreferences prefs, VariableStore variableStore,
                          SessionService sessionService, ExecutorService backgroundExecutor,
                          Supplier<Orchestrator> orchestratorSupplier, Runnable beginTurnDetailsCapture,
                          Consumer<String> recordInputHistory, BiConsumer<String, String> appendChat,
                          Runnable enterBusyState, Runnable exitBusyState,
                          Consumer<String> streamDeltaConsumer,
                          BiConsumer<AgentObserver.Activity, String> activityConsumer) {
        this.inputBar = inputBar;
        this.prefs = prefs;
        this.variableStore = variableStore;
        this.sessionService = sessionService;
        this.backgroundExecutor = backgroundExecutor;
        this.orchestratorSupplier = orchestratorSupplier;
        this.beginTurnDetailsCapture = beginTurnDetailsCapture;
        this.recordInputHistory = recordInputHistory;
        this.appendChat = appendChat;
        this.enterBusyState = enterBusyState;
        this.exitBusyState = exitBusyState;
        this.streamDeltaConsumer = streamDeltaConsumer;
        this.activityConsumer = activityConsumer;
    }

    /** Submits the current draft to the active chat session in the background. */
    void onSend() {
        try {
            String user = inputBar.getText();
            // Only an exactly empty string stops here; nothing has been cleared or logged yet.
            if (user.isEmpty()) return;
            // Session id, metadata, provider and key are resolved now and captured as finals, so
            // switching chats after sending does not change what this turn uses.
            String activeSessionId = sessionService.getActiveSessionId();
            SessionService.SessionInfo sessionMeta = sessionService.getSessionMetadata(activeSessionId);
            String provider = resolveProvider(sessionMeta);
            String apiKey = AgentSettings.resolveApiKey(prefs, provider);
            final Map<String, VariableStore.Variable> sessionVariables = loadSessionVariables(activeSessionId);
            // Everything that can throw while resolving the turn runs before this point, so a
            // failure there leaves the draft in the input bar.
            beginTurnDetailsCapture.run();
            inputBar.clear();
            recordInputHistory.accept(user);
            appendChat.accept("You", user);
            sessionService.logUserMessage(user);
            // For example, if this send gets generation 3 and the user then stops, the counter
            // becomes 4, and task 3's finally block skips its cleanup.
            final int myGeneration = currentRequestGeneration.incrementAndGet();
            final RequestRuntimeConfig runtimeConfig = RequestRuntimeConfig.fromPreferences(prefs);
            // Queued rather than run directly; a later cancelPendingRequest queues exitBusyState
            // behind it on the same event queue, so the two run in call order.
            SwingUtilities.invokeLater(enterBusyState);
            activeFuture = backgroundExecutor.submit(() -> {
                handleRequest(user, apiKey, activeSessionId, provider, runtimeConfig, sessionMeta, sessionVariables, myGeneration);
            });
        } catch (Exception ex) {
            appendChat.accept("Error", "Failed to send message: " + ex.getMessage());
        }
    }

    /** Stops the currently-running agent loop. */
    void stopCurrentRequest() {
        // The field is read into a local and nulled first, so a repeated stop finds nothing to
        // cancel; cancel(true) interrupts the worker if it is running.
        Future<?> f = activeFuture;
        activeFuture = null;
        if (f != null) f.cancel(true);
        // Leaves the busy state right away, even if the worker keeps running after the interrupt.
        cancelPendingRequest();
    }

    /** Cancels any pending request so superseded work cannot append stale results. */
    void cancelPendingRequest() {
        // Advancing the counter makes the generation held by any running task stale, so that
        // task's finally block neither clears activeFuture nor exits the busy state.
        currentRequestGeneration.incrementAndGet();
        SwingUtilities.invokeLater(exitBusyState);
    }

    /** Copies the session's variables, leaving out the "available_apps" entry. */
    private Map<String, VariableStore.Variable> loadSessionVariables(String activeSessionId) {
        // Without a store the turn gets an empty but mutable map.
        if (variableStore == null) return new HashMap<>();
        // The HashMap copy means removing the entry below does not touch the store's own map.
        Map<String, VariableStore.Variable> sessionVariables = new HashMap<>(variableStore.getSessionVariables(activeSessionId));
        sessionVariables.remove("available_apps");
        return sessionVariables;
    }

    /**
     * Executes one user turn and forwards intermediate and final responses to callbacks.
     *
     * @param user raw user message
     * @param apiKey provider credential
     * @param runtimeConfig orchestrator runtime settings captured on the UI thread
     * @param sessionMeta selected chat metadata at submit time
     */
    private void handleRequest(String user, String apiKey, String chatSessionId, String provider, RequestRuntimeConfig runtimeConfig,
                               SessionService.SessionInfo sessionMeta, Map<String, VariableStore.Variable> sessionVariables,
                               int myGeneration) {
        try {
            // The supplier form builds the message only when INFO logging is enabled; a null
            // message counts as zero characters.
            LOG.info(() -> "Chat request queued [provider=" + provider
                    + ", userChars=" + (user != null ? user.length() : 0)
                    + ", generation=" + myGeneration + "]");
            Orchestrator orchestrator = orchestratorSupplier.get();
            // The early return still passes through the finally block, so the busy state ends for
            // this generation.
            if (orchestrator == null) {
                appendChat.accept("Error", "Agent engine is not ready.");
                return;
            }
            // Wraps the panel callbacks for the orchestrator; these methods are invoked on the
            // worker thread, not the event dispatch thread.
            AgentObserver streamingObserver = new AgentObserver() {
                @Override public void onMessage(String who, String text) {
                    appendChat.accept(who, text);
                }
                @Override public void onStreamDelta(String textDelta) {
                    if (streamDeltaConsumer != null) streamDeltaConsumer.accept(textDelta);
                }
                @Override public void onActivity(AgentObserver.Activity stage, String detail) {
                    if (activityConsumer != null) activityConsumer.accept(stage, detail);
                }
            };
            orchestrator.handleUserMessage(user, apiKey, chatSessionId, provider, runtimeConfig, sessionMeta, sessionVariables, streamingObserver);
            LOG.info(() -> "Chat request finished [provider=" + provider + ", generation=" + myGeneration + "]");
        } catch (AgentReportedException ex) {
            // The failure was already reported to the user.
            LOG.warning(() -> "Chat request failed (already reported to user) [provider=" + provider + ", generation=" + myGeneration + "]: " + ex);
        } catch (Exception ex) {
            // String.valueOf gives the exception's class name plus its message, which is what the
            // user sees.
            LOG.warning(() -> "Chat request failed [provider=" + provider + ", generation=" + myGeneration + "]: " + ex);
            appendChat.accept("Error", String.valueOf(ex));
        } finally {
            // A newer send may already have replaced activeFuture under a higher generation;
            // comparing first keeps that newer future from being cleared.
            if (currentRequestGeneration.get() == myGeneration) activeFuture = null;
            // The check is repeated inside the queued task because a send or cancel can change the
            // generation between queuing and running.
            SwingUtilities.invokeLater(() -> {
                if (currentRequestGeneration.get() == myGeneration) exitBusyState.run();
            });
        }
    }

    /**
     * A non-blank provider stored on the session wins, trimmed so that " openai " becomes
     * "openai"; otherwise the provider from the saved preferences is used.
     */
    private String resolveProvider(SessionService.SessionInfo sessionMeta) {
        if (sessionMeta != null && sessionMeta.provider != null && !sessionMeta.provider.trim().isEmpty()) {
            return sessionMeta.provider.trim();
        }
        return AgentSettings.fromPrefs(prefs).provider;
    }
}
