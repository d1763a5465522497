/*
 * Renames one chat session from a command, picking the target by id or title through
 * SessionCommandUtils.resolve and defaulting to the active chat. The rename is routed through the
 * chat panel when one exists, otherwise a SessionService over the chats directory applies it.
 * Every outcome, including validation and lookup errors, ends up in resultText for getResults.
 */
package org.cytoscape.cychat.internal.command;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cytoscape.application.swing.CytoPanel;
import org.cytoscape.cychat.internal.runtime.AppPaths;
import org.cytoscape.cychat.internal.session.SessionService;
import org.cytoscape.cychat.internal.ui.ChatPanel;
import org.cytoscape.cychat.internal.ui.UiUtil;
import org.cytoscape.work.AbstractTask;
import org.cytoscape.work.ObservableTask;
import org.cytoscape.work.TaskMonitor;
import org.cytoscape.work.Tunable;
import org.json.JSONObject;

public final class RenameChatCommandTask extends AbstractTask implements ObservableTask {

	@Tunable(description = "Chat id or title (optional; defaults to active chat)")
	public String chat;

	@Tunable(description = "New chat title", required = true)
	public String title;

	private final ChatPanel chatPanel;
	private final CytoPanel cytoPanel;

	private String resultText;
	private String sessionId;

	public RenameChatCommandTask(ChatPanel chatPanel, CytoPanel cytoPanel) {
		this.chatPanel = chatPanel;
		this.cytoPanel = cytoPanel;
	}

	@Override
	public void run(TaskMonitor monitor) {
		// Checked before any session lookup, so a whitespace-only title fails without touching the
		// store, even though the tunable is marked required.
		if (title == null || title.trim().isEmpty()) {
			resultText = "Missing required title.";
			return;
		}

		SessionService sessionService;
		if (chatPanel != null) {
			sessionService = chatPanel.getSessionService();
		} else {
			sessionService = new SessionService(AppPaths.getChatsDir(), new ObjectMapper());
		}

		// A blank chat argument resolves to the active session; an ambiguous or unmatched query
		// comes back as an error message instead of an id.
		SessionCommandUtils.Resolution resolved = SessionCommandUtils.resolve(sessionService, chat);
		if (resolved.error != null) {
			resultText = resolved.error;
			return;
		}

		sessionId = resolved.sessionId;
		String newTitle = title.trim();

		if (chatPanel != null) {
			chatPanel.renameSessionFromCommand(sessionId, newTitle);
		} else {
			sessionService.renameSession(sessionId, newTitle);
		}

		resultText = "Renamed chat to: " + newTitle + " (" + sessionId + ")";
		// Only a successful rename reveals the panel and posts the message; the early returns
		// above leave the UI untouched.
		UiUtil.revealChatPanel(chatPanel, cytoPanel);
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

	@Override
	public List<Class<?>> getResultClasses() {
		return Arrays.asList(String.class, Map.class, JSONObject.class);
	}

	@Override
	public <R> R getResults(Class<? extends R> type) {
		if (JSONObject.class.equals(type)) {
			JSONObject out = new JSONObject();
			out.put("result", resultText != null ? resultText : JSONObject.NULL);
			out.put("sessionId", sessionId != null ? sessionId : JSONObject.NULL);
			return type.cast(out);
		}
		if (Map.class.equals(type)) {
			Map<String, Object> out = new HashMap<String, Object>();
			out.put("result", resultText);
			out.put("sessionId", sessionId);
			// Echoes the trimmed requested title even when run stopped on an error, so a non-null
			// title does not by itself mean the rename happened.
			out.put("title", title != null ? title.trim() : null);
			return type.cast(out);
		}
		if (String.class.equals(type)) return type.cast(resultText);
		return null;
	}
}
