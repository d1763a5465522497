package org.cytoscape.cychat.internal.ui;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.cytoscape.cychat.internal.runtime.AppPreferences;
import org.cytoscape.cychat.internal.session.SessionService;

/** Session-related chat panel behavior. */
public final class ChatPanelSessionController {
    /** Callback bridge from the session controller back into the transcript panel. */
    interface Callbacks {
        void appendMessage(String sender, String text);

        void cancelPendingRequest();

        void clearTranscript();

        void replaySessionTranscript(String sessionId);

        void resetSessionExecutionState(String sessionId);

        void restartAgentForSession(String sessionId);

        void summarizeSessionBeforeDelete(String sessionId);

        void cleanupSessionState(String sessionId);

        void copySessionVariables(String sourceSessionId, String targetSessionId);

        void copySessionMemory(String sourceSessionId, String targetSessionId);
    }

    private final Component parent;
    private final Logger log;
    private final AppPreferences prefs;
    private final SessionService sessionService;
    private final SessionPicker picker;
    private final Callbacks callbacks;

    /**
     * Stores the collaborators needed for session switching and UI synchronization.
     *
     * @param parent component used as the parent for dialogs
     * @param log logger for non-fatal session loading problems
     * @param prefs persisted settings used to seed new session defaults
     * @param sessionService backend session storage service
     * @param picker session dropdown UI
     * @param callbacks callbacks back into the transcript panel for agent/session refresh
     */
    ChatPanelSessionController(Component parent, Logger log, AppPreferences prefs, SessionService sessionService, SessionPicker picker,
                               Callbacks callbacks) {
        this.parent = parent;
        this.log = log;
        this.prefs = prefs;
        this.sessionService = sessionService;
        this.picker = picker;
        this.callbacks = callbacks;
    }

    /** Loads saved sessions, creating one when needed, and selects the active session. */
    void initSessions() {
        try {
            List<SessionService.SessionInfo> items = sessionService.loadSessions();
            // loadSessions runs first, so if it throws the picker keeps its previous entries
            // instead of being emptied.
            picker.clear();
            for (SessionService.SessionInfo item : items) {
                picker.addElement(toSessionItem(item));
            }
            // With no saved sessions, a default "First chat" is created with null provider, model
            // and base URL. If that fails, the picker can stay empty.
            if (items.isEmpty()) {
                try {
                    SessionService.SessionInfo created = sessionService.createSession("First chat", null, null, null);
                    picker.addElement(toSessionItem(created));
                } catch (IOException e) {
                    log.warning("Failed to create default session: " + e.getMessage());
                }
            }
            String activeId = sessionService.getActiveSessionId();
            SessionItem selected = findSessionItem(activeId);
            // If the stored active id is blank or not in the picker, the first entry is selected
            // instead.
            if (selected == null && picker.size() > 0) selected = picker.get(0);
            if (selected != null) {
                picker.setSelected(selected);
                return;
            }
            // This is reached only when the picker is empty, so the transcript is cleared rather
            // than left showing an old session.
            callbacks.clearTranscript();
        } catch (IOException e) {
            log.warning("Failed to load sessions: " + e.getMessage());
        }
    }

    /**
     * Opens the new-chat dialog, then creates a chat session and persists the chosen settings.
     *
     * @return the new session metadata, or {@code null} if the dialog was cancelled or creation failed
     */
    SessionService.SessionInfo createNewChat() {
        NewSessionDialog.SessionConfig config = NewSessionDialog.show(parent, prefs, sessionTitles());
        if (config == null) return null;
        return createNewChat(config, true);
    }

    /**
     * Creates a chat session from a pre-filled configuration without storing its API key.
     *
     * @param config requested chat configuration, or {@code null} for cancelled configuration
     * @return the created session metadata, or {@code null} when creation fails
     */
    SessionService.SessionInfo createNewChat(NewSessionDialog.SessionConfig config) {
        return createNewChat(config, false);
    }

    /**
     * Both public overloads end here. Only the dialog path stores the API key.
     */
    private SessionService.SessionInfo createNewChat(NewSessionDialog.SessionConfig config, boolean persistApiKey) {
        if (config == null) return null;
        SessionService.SessionInfo created;
        try {
            // The key is written before the session is created, so it stays saved even when
            // createSession then throws.
            if (persistApiKey) persistApiKey(config.provider, config.apiKey, config.keepExistingApiKey);
            created = sessionService.createSession(config.title, config.provider, config.model, config.ollamaBaseUrl);
            // Defaults are saved only after the session was created successfully.
            persistSessionDefaults(config);
        } catch (IOException e) {
            log.warning("Failed to create session: " + e.getMessage());
            return null;
        }
        SessionItem item = toSessionItem(created);
        // New chats go to the top and are selected by index, the same position they were inserted
        // at.
        picker.insertAt(item, 0);
        picker.setSelectedIndex(0);
        return created;
    }

    /** Switches to the item currently selected in the session picker. */
    void onSessionSelected() {
        SessionItem selected = picker.getSelected();
        if (selected != null) switchActiveSession(selected);
    }

    /** Confirms and deletes the currently selected chat after the user approves removal. */
    void deleteSelectedChat() {
        SessionItem selected = picker.getSelected();
        if (selected == null) return;
        int result = JOptionPane.showConfirmDialog(
                parent,
                "Delete chat '" + selected.title + "'?\nThis cannot be undone.",
                "Delete chat",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE
        );
        // Only an explicit Yes deletes. No, or closing the dialog, leaves the chat untouched.
        if (result == JOptionPane.YES_OPTION) deleteSession(selected.id);
    }

    /** Prompts for a new title for the currently selected chat. */
    void renameSelectedChat() {
        renameChat(picker.getSelected());
    }

    /**
     * Renames the supplied chat item and updates the picker label.
     *
     * @param item chat to rename, or {@code null} for a no-op
     */
    void renameChat(SessionItem item) {
        if (item == null) return;
        String newName = JOptionPane.showInputDialog(parent, "Rename chat:", item.title);
        // A cancelled dialog returns null. Null and whitespace-only names both leave the title
        // unchanged.
        if (!hasValue(newName)) return;
        item.title = newName.trim();
        sessionService.renameSession(item.id, item.title);
        picker.refreshLabels();
    }

    /** Duplicates the selected session transcript while copying session variables and memory. */
    void duplicateSelectedChat() {
        SessionItem source = picker.getSelected();
        // A selection with a blank id cannot be duplicated.
        if (source == null || !hasValue(source.id)) return;
        try {
            SessionService.SessionInfo duplicated = sessionService.duplicateSession(source.id);
            if (duplicated == null) {
                callbacks.appendMessage("Error", "Failed to duplicate chat.");
                return;
            }
            // Variables and memory are copied only once the new id exists, and before the copy is
            // shown in the picker. If any step throws, the picker is left unchanged and the error
            // goes to the transcript.
            callbacks.copySessionVariables(source.id, duplicated.id);
            callbacks.copySessionMemory(source.id, duplicated.id);
            SessionItem item = toSessionItem(duplicated);
            picker.insertAt(item, 0);
            picker.setSelected(item);
        } catch (Exception ex) {
            callbacks.appendMessage("Error", "Failed to duplicate chat: " + ex.getMessage());
        }
    }

    /**
     * Ensures a session exists in the panel, active in the backend, and selected in the UI.
     *
     * @param sessionId session to show, or {@code null}/blank for a no-op
     */
    void ensureSessionVisible(String sessionId) {
        if (!hasValue(sessionId)) return;
        try {
            // Backend failures are only logged; the UI is still updated below.
            sessionService.ensureSession(sessionId);
            sessionService.setActiveSession(sessionId);
        } catch (IOException e) {
            log.warning("Failed to ensure session visible: " + e.getMessage());
        }
        // This touches the Swing picker model, so it must run on the event dispatch thread.
        Runnable showSession = () -> {
            SessionItem item = findSessionItem(sessionId);
            SessionService.SessionInfo meta = sessionService.getSessionMetadata(sessionId);
            if (item == null) {
                item = toSessionItem(meta);
                picker.insertAt(item, 0);
            } else {
                // Without metadata, the title falls back to getSessionTitle, and provider and
                // model are cleared.
                item.title = meta != null ? meta.title : sessionService.getSessionTitle(sessionId);
                item.provider = meta != null ? meta.provider : null;
                item.model = meta != null ? meta.model : null;
            }
            picker.setSelected(item);
        };
        // invokeAndWait throws if called from the event dispatch thread, so that case runs the
        // update directly.
        if (SwingUtilities.isEventDispatchThread()) {
            showSession.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(showSession);
            } catch (Exception e) {
                // If waiting is interrupted or the update throws, it is queued again to run
                // asynchronously.
                SwingUtilities.invokeLater(showSession);
            }
        }
    }

    /**
     * Command-facing variant of {@link #ensureSessionVisible(String)}.
     *
     * @return {@code true} when a session id was supplied
     */
    boolean switchToSessionFromCommand(String sessionId) {
        // Returns false only for a blank id. Backend failures still return true.
        if (!hasValue(sessionId)) return false;
        ensureSessionVisible(sessionId);
        return true;
    }

    /**
     * Command-facing variant of {@link #renameSession(String, String)}.
     *
     * @return {@code true} when both ids/title were supplied
     */
    boolean renameSessionFromCommand(String sessionId, String newTitle) {
        return renameSession(sessionId, newTitle);
    }

    /**
     * Renames a session without prompting the user.
     *
     * @return {@code true} when the rename request had an id and non-blank title
     */
    boolean renameSession(String sessionId, String newTitle) {
        // Both values must be non-blank. Returns true even when the session has no entry in the
        // picker.
        if (!hasValue(sessionId) || !hasValue(newTitle)) return false;
        sessionService.renameSession(sessionId, newTitle.trim());
        SessionItem item = findSessionItem(sessionId);
        if (item != null) {
            item.title = newTitle.trim();
            picker.refreshLabels();
        }
        return true;
    }

    /**
     * Command-facing variant of {@link #deleteSession(String)}.
     *
     * @return {@code true} when a session id was supplied
     */
    boolean deleteSessionFromCommand(String sessionId) {
        if (!hasValue(sessionId)) return false;
        deleteSession(sessionId);
        return true;
    }

    private void switchActiveSession(SessionItem item) {
        // The in-flight request is cancelled before anything else, so the old session's work is
        // not mixed into the new transcript. The steps after it rebuild state in order: clear,
        // replay, reset, restart.
        callbacks.cancelPendingRequest();
        try {
            // A failure to persist the active id is logged, and the UI switch still goes ahead.
            sessionService.setActiveSession(item.id);
        } catch (IOException io) {
            log.warning("Failed to set active session: " + io.getMessage());
        }
        callbacks.clearTranscript();
        callbacks.replaySessionTranscript(item.id);
        callbacks.resetSessionExecutionState(item.id);
        callbacks.restartAgentForSession(item.id);
    }

    private boolean deleteSession(String sessionId) {
        // Summarizing runs first, while the session still exists in the picker and the backend.
        callbacks.summarizeSessionBeforeDelete(sessionId);
        SessionItem target = findSessionItem(sessionId);
        if (target != null) picker.removeElement(target);
        // The result is true when the deleted session was the active one. Only then is the
        // transcript cleared and a new selection made.
        boolean deletedActive = sessionService.deleteSession(sessionId);
        // Per-session state is cleaned up whether or not the session was active.
        callbacks.cleanupSessionState(sessionId);
        if (deletedActive) {
            callbacks.cancelPendingRequest();
            callbacks.clearTranscript();
        }
        // If no sessions remain, nothing is selected and the transcript stays empty.
        if (deletedActive && picker.size() > 0) {
            picker.setSelectedIndex(0);
        }
        return deletedActive;
    }

    private SessionItem findSessionItem(String sessionId) {
        // Blank ids never match any entry.
        if (!hasValue(sessionId)) return null;
        for (int i = 0; i < picker.size(); i++) {
            SessionItem candidate = picker.get(i);
            // Matching is exact and case-sensitive.
            if (sessionId.equals(candidate.id)) return candidate;
        }
        return null;
    }

    private boolean hasValue(String value) {
        // Whitespace-only strings count as having no value.
        return value != null && !value.trim().isEmpty();
    }

    private List<String> sessionTitles() {
        List<String> titles = new ArrayList<>(picker.size());
        for (int i = 0; i < picker.size(); i++) {
            SessionItem item = picker.get(i);
            // Null items and blank titles are skipped, so the list can be shorter than the picker.
            if (item != null && hasValue(item.title)) titles.add(item.title);
        }
        return titles;
    }

    private SessionItem toSessionItem(SessionService.SessionInfo info) {
        if (info == null) return null;
        return new SessionItem(info.id, info.title, info.provider, info.model);
    }

    private void persistApiKey(String provider, String apiKey, boolean keepExistingApiKey) {
        // Nothing is written without prefs, or when the user chose to keep the stored key.
        if (prefs == null || keepExistingApiKey) return;
        // Provider names are compared case-insensitively. Any other name, including null, stores
        // the key as the Anthropic key.
        if ("deepseek".equalsIgnoreCase(provider)) {
            prefs.setDeepSeekApiKey(apiKey);
        } else if ("mistral".equalsIgnoreCase(provider)) {
            prefs.setMistralApiKey(apiKey);
        } else if ("gemini".equalsIgnoreCase(provider)) {
            prefs.setGeminiApiKey(apiKey);
        } else if ("openai".equalsIgnoreCase(provider)) {
            prefs.setOpenAiApiKey(apiKey);
        } else if ("openrouter".equalsIgnoreCase(provider)) {
            prefs.setOpenRouterApiKey(apiKey);
        } else if ("ollama".equalsIgnoreCase(provider)) {
            prefs.setOllamaApiKey(apiKey);
        } else {
            prefs.setAnthropicApiKey(apiKey);
        }
    }

    private void persistSessionDefaults(NewSessionDialog.SessionConfig config) {
        // A blank provider means no defaults are stored at all.
        if (prefs == null || config == null || !hasValue(config.provider)) return;
        prefs.setAgentProvider(config.provider);
        if (hasValue(config.model)) {
            prefs.setAgentModelForProvider(config.provider, config.model);
        }
        // The base URL is stored only for the ollama provider.
        if ("ollama".equalsIgnoreCase(config.provider) && hasValue(config.ollamaBaseUrl)) {
            prefs.setAgentOllamaBaseUrl(config.ollamaBaseUrl);
        }
        // A single save call follows all the setters.
        prefs.save();
    }
}
