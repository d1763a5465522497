/*
 * Lists saved chat sessions as a Cytoscape command, using the chat panel's SessionService when a
 * panel exists and otherwise a new one over the chats directory on disk. run loads the sessions
 * once, records which one is active, and builds two views of the same list: one map per chat for
 * structured results and a readable multi-line summary. getResults serves those fields after run
 * has finished; before run, or when loading fails, chats and activeSessionId stay null.
 */
package org.cytoscape.cychat.internal.command;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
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
import org.cytoscape.work.json.JSONResult;
import org.json.JSONObject;

public final class ListChatsCommandTask extends AbstractTask implements ObservableTask {

	private final ChatPanel chatPanel;
	private final CytoPanel cytoPanel;

	/**
	 * Set by run on every completed path, including the load-failure message; the other two result
	 * fields are left null on failure.
	 */
	private String resultText;
	private String activeSessionId;
	/**
	 * One entry per session, in load order, with keys id, title, active, provider and model; the
	 * title, provider and model values may be null.
	 */
	private List<Map<String, Object>> chats;

	public ListChatsCommandTask(ChatPanel chatPanel, CytoPanel cytoPanel) {
		this.chatPanel = chatPanel;
		this.cytoPanel = cytoPanel;
	}

	@Override
	public void run(TaskMonitor monitor) {
		SessionService sessionService;
		if (chatPanel != null) {
			sessionService = chatPanel.getSessionService();
		} else {
			sessionService = new SessionService(AppPaths.getChatsDir(), new ObjectMapper());
		}

		List<SessionService.SessionInfo> items;
		// A load failure ends the task here, so the panel is neither revealed nor given a message.
		try {
			items = sessionService.loadSessions();
		} catch (Exception e) {
			resultText = "Failed to list chats: " + e.getMessage();
			return;
		}

		activeSessionId = sessionService.getActiveSessionId();
		chats = new ArrayList<>();

		StringBuilder sb = new StringBuilder();
		sb.append("Chats (").append(items.size()).append("):");
		for (SessionService.SessionInfo item : items) {
			// Compared from the item side, so a null active id simply marks no chat as active.
			boolean isActive = item.id.equals(activeSessionId);

			Map<String, Object> entry = new HashMap<>();
			entry.put("id", item.id);
			entry.put("title", item.title);
			entry.put("active", isActive);
			entry.put("provider", item.provider);
			entry.put("model", item.model);
			chats.add(entry);

			// For title Notes, id s1, provider openai and an empty model this appends "- Notes
			// (s1) [openai]"; a null title falls back to the id, and the model is shown only
			// alongside a provider.
			sb.append("\n- ").append(item.title != null ? item.title : item.id).append(" (").append(item.id).append(")");

			if (item.provider != null && !item.provider.isEmpty()) {
				sb.append(" [").append(item.provider);
				if (item.model != null && !item.model.isEmpty()) {
					sb.append("/").append(item.model);
				}
				sb.append("]");
			}

			if (isActive) {
				sb.append(" [active]");
			}
		}

		resultText = sb.toString();
		UiUtil.revealChatPanel(chatPanel, cytoPanel);
		if (chatPanel != null) {
			chatPanel.appendChatFromCommand("System", resultText);
		}
	}

	public String getResultText() {
		return resultText;
	}

	@Override
	public List<Class<?>> getResultClasses() {
		return Arrays.asList(String.class, Map.class, JSONObject.class, JSONResult.class);
	}

	@Override
	public <R> R getResults(Class<? extends R> type) {
		// Built from the JSONObject form so both JSON views carry the same keys; JSON null
		// replaces absent values there, while the Map form keeps Java nulls.
		if (JSONResult.class.equals(type)) {
			JSONObject out = getResults(JSONObject.class);
			JSONResult r = out::toString;
			return type.cast(r);
		}
		if (JSONObject.class.equals(type)) {
			JSONObject out = new JSONObject();
			out.put("result", resultText != null ? resultText : JSONObject.NULL);
			out.put("activeSessionId", activeSessionId != null ? activeSessionId : JSONObject.NULL);
			out.put("chats", chats != null ? chats : JSONObject.NULL);
			return type.cast(out);
		}
		if (Map.class.equals(type)) {
			Map<String, Object> out = new HashMap<>();
			out.put("result", resultText);
			out.put("activeSessionId", activeSessionId);
			out.put("chats", chats);
			return type.cast(out);
		}
		if (String.class.equals(type)) return type.cast(resultText);
		// Any type outside getResultClasses yields null.
		return null;
	}
}
