/*
 * Creates a new chat session from a command, with an optional title, provider, model and Ollama
 * base URL. The resolve helpers fill each blank parameter from AppPreferences, or from built-in
 * defaults when no preferences object was given. When a chat panel exists, creation and renaming
 * go through it so the UI stays in step; otherwise a SessionService over the chats directory
 * writes the session directly. run stores the new session id and a message, which getResults then
 * reports in four forms.
 */
package org.cytoscape.cychat.internal.command;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cytoscape.application.swing.CytoPanel;
import org.cytoscape.cychat.internal.context.VariableStore;
import org.cytoscape.cychat.internal.runtime.AppPaths;
import org.cytoscape.cychat.internal.runtime.AppPreferences;
import org.cytoscape.cychat.internal.session.SessionService;
import org.cytoscape.cychat.internal.ui.ChatPanel;
import org.cytoscape.cychat.internal.ui.NewSessionDialog;
import org.cytoscape.cychat.internal.ui.UiUtil;
import org.cytoscape.work.AbstractTask;
import org.cytoscape.work.ObservableTask;
import org.cytoscape.work.TaskMonitor;
import org.cytoscape.work.Tunable;
import org.cytoscape.work.json.JSONResult;
import org.json.JSONObject;

public final class NewChatCommandTask extends AbstractTask implements ObservableTask {

	@Tunable(description = "Chat title (optional)")
	public String title;

	@Tunable(description = "Provider for the new session (optional)")
	public String provider;

	@Tunable(description = "Model for the new session (optional)")
	public String model;

	@Tunable(description = "Ollama base URL for the new session (optional)")
	public String ollamaBaseUrl;

	private final AppPreferences prefs;
	private final VariableStore variableStore;
	private final ChatPanel chatPanel;
	private final CytoPanel cytoPanel;

	/**
	 * Holds either the created chat's stored title or a failure message; null until run completes.
	 */
	private String resultText;
	/**
	 * Stays null when the panel could not create a chat.
	 */
	private String sessionId;

	public NewChatCommandTask(AppPreferences prefs, VariableStore variableStore, ChatPanel chatPanel, CytoPanel cytoPanel) {
		this.prefs = prefs;
		this.variableStore = variableStore;
		this.chatPanel = chatPanel;
		this.cytoPanel = cytoPanel;
	}

	@Override
	public void run(TaskMonitor monitor) throws Exception {
		// Revealed before creating, so the panel is shown even when creation fails.
		UiUtil.revealChatPanel(chatPanel, cytoPanel);

		if (chatPanel != null) {
			SessionService.SessionInfo created = chatPanel.createNewChatFromCommand(resolveProvider(), resolveModel(), resolveOllamaBaseUrl());
			if (created != null) {
				// A blank or whitespace-only title keeps whatever title the service assigned on
				// creation.
				if (title != null && !title.trim().isEmpty()) {
					chatPanel.renameSessionFromCommand(created.id, title.trim());
					chatPanel.ensureSessionVisible(created.id);
				}
				sessionId = created.id;
				// The title is read back from the service rather than taken from the tunable, so
				// the message shows what was actually stored, including a title the service
				// assigned.
				resultText = "Created new chat: " + chatPanel.getSessionService().getSessionTitle(created.id);
			} else {
				resultText = "Failed to create new chat.";
			}
			// Returning here stops the headless branch below from creating a second session.
			return;
		}

		ObjectMapper om = new ObjectMapper();
		SessionService sessionService = new SessionService(AppPaths.getChatsDir(), om);
		SessionService.SessionInfo created = sessionService.createSession(resolveProvider(), resolveModel(), resolveOllamaBaseUrl());
		if (title != null && !title.trim().isEmpty()) {
			sessionService.renameSession(created.id, title.trim());
		}
		sessionId = created.id;
		resultText = "Created new chat: " + sessionService.getSessionTitle(created.id);
	}

	private String resolveProvider() {
		if (provider != null && !provider.trim().isEmpty()) {
			// Lower-cased with the root locale, so " OpenAI " becomes "openai" regardless of the
			// system locale.
			return provider.trim().toLowerCase(Locale.ROOT);
		}
		return prefs != null ? prefs.getAgentProvider() : "anthropic";
	}

	private String resolveModel() {
		if (model != null && !model.trim().isEmpty()) {
			return model.trim();
		}
		// Uses the resolved provider, so an explicit provider argument decides which saved model
		// or built-in default applies; for example, provider ollama with no model uses the saved
		// ollama model when it is non-blank, and otherwise the dialog's default for ollama.
		String effectiveProvider = resolveProvider();
		if (prefs != null) {
			String saved = prefs.getAgentModelForProvider(effectiveProvider);
			if (saved != null && !saved.trim().isEmpty()) {
				return saved.trim();
			}
		}
		return NewSessionDialog.defaultModelForProvider(effectiveProvider);
	}

	private String resolveOllamaBaseUrl() {
		if (ollamaBaseUrl != null && !ollamaBaseUrl.trim().isEmpty()) {
			return ollamaBaseUrl.trim();
		}
		return prefs != null ? prefs.getAgentOllamaBaseUrl() : "http://127.0.0.1:11434";
	}

	public String getResultText() {
		return resultText;
	}

	public String getSessionId() {
		return sessionId;
	}

	@Override
	public List<Class<?>> getResultClasses() {
		return Arrays.asList(String.class, Map.class, JSONObject.class, JSONResult.class);
	}

	@Override
	public <R> R getResults(Class<? extends R> type) {
		// Produces the same keys as the JSONObject branch, serialized through toString only when
		// the JSONResult is read.
		if (JSONResult.class.equals(type)) {
			JSONObject out = new JSONObject();
			out.put("result", resultText != null ? resultText : JSONObject.NULL);
			out.put("sessionId", sessionId != null ? sessionId : JSONObject.NULL);
			JSONResult r = out::toString;
			return type.cast(r);
		}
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
			return type.cast(out);
		}
		if (String.class.equals(type)) return type.cast(resultText);
		return null;
	}
}
