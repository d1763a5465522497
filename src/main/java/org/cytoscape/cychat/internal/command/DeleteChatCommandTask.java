/*
 * Deletes one chat session, chosen through SessionCommandUtils.resolve from the chat tunable. When
 * a chat panel exists, the panel performs the deletion. Without one, the task builds its own
 * SessionService over the chats directory. It then summarizes and removes the session's memory
 * rows, deletes the session and its variable-store data, and reloads sessions if the active one
 * went away. run fills resultText and sessionId, and the getters and getResults only read those
 * fields, so they report null until run has finished.
 */
package org.cytoscape.cychat.internal.command;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.cytoscape.application.swing.CytoPanel;
import org.cytoscape.cychat.internal.context.MemoryService;
import org.cytoscape.cychat.internal.context.MemorySummarizer;
import org.cytoscape.cychat.internal.context.VariableStore;
import org.cytoscape.cychat.internal.runtime.AppPaths;
import org.cytoscape.cychat.internal.runtime.AppPreferences;
import org.cytoscape.cychat.internal.session.SessionService;
import org.cytoscape.cychat.internal.ui.ChatPanel;
import org.cytoscape.cychat.internal.ui.UiUtil;
import org.cytoscape.work.AbstractTask;
import org.cytoscape.work.ObservableTask;
import org.cytoscape.work.TaskMonitor;
import org.cytoscape.work.Tunable;
import org.json.JSONObject;

public final class DeleteChatCommandTask extends AbstractTask implements ObservableTask {
    private static final Logger LOG = Logger.getLogger(DeleteChatCommandTask.class.getName());

    /**
     * Passed unchanged to SessionCommandUtils.resolve, which decides how an id, a title or an
     * empty value is matched.
     */
    @Tunable(description = "Chat id or title (optional; defaults to active chat)")
    public String chat;

    private final ChatPanel chatPanel;
    private final CytoPanel cytoPanel;
    private final VariableStore variableStore;
    private final AppPreferences prefs;
    /**
     * Stays null until run. On a resolution error, resultText holds the error message and
     * sessionId stays null.
     */
    private String resultText;
    private String sessionId;

    public DeleteChatCommandTask(ChatPanel chatPanel,
                                 CytoPanel cytoPanel,
                                 VariableStore variableStore,
                                 AppPreferences prefs) {
        this.chatPanel = chatPanel;
        this.cytoPanel = cytoPanel;
        this.variableStore = variableStore;
        this.prefs = prefs;
    }

    @Override
    public void run(TaskMonitor monitor) {
        // Headless fallback: a new SessionService over the chats directory. Changes made through
        // it are not pushed to any panel.
        SessionService sessionService = chatPanel != null ? chatPanel.getSessionService()
                : new SessionService(AppPaths.getChatsDir(), new ObjectMapper());
        SessionCommandUtils.Resolution resolved = SessionCommandUtils.resolve(sessionService, chat);
        // Returns before anything is deleted. In this case the panel is neither revealed nor
        // written to.
        if (resolved.error != null) {
            resultText = resolved.error;
            return;
        }
        sessionId = resolved.sessionId;

        // With a panel, the panel performs the deletion. The memory, variable-store and reload
        // steps below run only when there is no panel.
        if (chatPanel != null) {
            chatPanel.deleteSessionFromCommand(sessionId);
        } else {
            // memoryService stays null when prefs is null or creation throws. That failure is only
            // logged at fine level, so the session file is still deleted below.
            MemoryService memoryService = null;
            try {
                if (prefs != null) {
                    memoryService = prefs.createMemoryService();
                }
            } catch (Exception e) {
                LOG.fine("Failed to initialize memory service for delete-chat command: " + e.getMessage());
            }
            if (memoryService != null) {
                try {
                    // Summarizes first, while the session still exists in sessionService, because
                    // sessionService.deleteSession runs only after this block.
                    MemorySummarizer.summarizeSession(prefs, memoryService, sessionService, sessionId, "delete", null);
                    memoryService.deleteSession(sessionId);
                } catch (Exception e) {
                    LOG.fine("Failed to summarize or delete memory for session " + sessionId + ": " + e.getMessage());
                } finally {
                    // Closes inside finally, so the service is closed even if summarizing or
                    // deleting throws. A failure to close is logged, not rethrown.
                    try {
                        memoryService.close();
                    } catch (Exception e) {
                        LOG.fine("Failed to close memory service for delete-chat command: " + e.getMessage());
                    }
                }
            }
            // The returned flag is treated as "the active session was removed". Only in that case
            // are sessions reloaded.
            boolean deletedActive = sessionService.deleteSession(sessionId);
            if (variableStore != null) {
                variableStore.deleteSession(sessionId);
            }
            // A reload failure is only logged; the result still reports the chat as deleted.
            if (deletedActive) {
                try {
                    sessionService.loadSessions();
                } catch (Exception e) {
                    LOG.fine("Failed to refresh sessions after deleting active chat " + sessionId + ": " + e.getMessage());
                }
            }
        }

        // Prefers the resolved title over the id. For example, title "My chat" and id "c1" give
        // "Deleted chat: My chat (c1)". With no title, the id appears twice.
        resultText = "Deleted chat: " + (resolved.title != null ? resolved.title : sessionId) + " (" + sessionId + ")";
        UiUtil.revealChatPanel(chatPanel, cytoPanel);
        // The message is echoed into the transcript only when a panel exists. Headless runs return
        // it through getResults alone.
        if (chatPanel != null) {
            chatPanel.appendChatFromCommand("System", resultText);
        }
    }

    public String getResultText() {
        return resultText;
    }

    public String getSessionId() {
        return sessionId;
    }

    public List<Class<?>> getResultClasses() {
        return Arrays.asList(String.class, Map.class, JSONObject.class);
    }

    /**
     * For JSONObject, null fields become JSONObject.NULL so both keys stay present. org.json drops
     * a key when put with plain null. The Map form keeps plain nulls. Types outside
     * getResultClasses return null.
     */
    public <R> R getResults(Class<? extends R> type) {
        if (JSONObject.class.equals(type)) {
            JSONObject out = new JSONObject();
            out.put("result", resultText != null ? resultText : JSONObject.NULL);
            out.put("sessionId", sessionId != null ? sessionId : JSONObject.NULL);
            return type.cast(out);
        }
        if (Map.class.equals(type)) {
            Map<String, Object> out = new HashMap<>();
            out.put("result", resultText);
            out.put("sessionId", sessionId);
            return type.cast(out);
        }
        if (String.class.equals(type)) {
            return type.cast(resultText);
        }
        return null;
    }
}
