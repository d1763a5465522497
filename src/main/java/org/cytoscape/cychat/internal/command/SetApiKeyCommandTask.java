/*
 * Stores an API key for one AI provider in the app preferences when run as a Cytoscape command,
 * and reports the outcome through the ObservableTask result API. run takes the provider from the
 * tunable or, when that is blank, from the active chat session's metadata and then the stored
 * agent provider. applyKey routes the key to the matching preference setter, and only a recognized
 * provider leads to prefs.save and a chat notice. run fills resultText and providerUsed, and
 * getResults reads them afterwards, so results mean something only once run has finished.
 */
package org.cytoscape.cychat.internal.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cytoscape.application.swing.CytoPanel;
import org.cytoscape.cychat.internal.runtime.AppPreferences;
import org.cytoscape.cychat.internal.session.SessionService;
import org.cytoscape.cychat.internal.ui.ChatPanel;
import org.cytoscape.cychat.internal.ui.UiUtil;
import org.cytoscape.work.AbstractTask;
import org.cytoscape.work.ObservableTask;
import org.cytoscape.work.TaskMonitor;
import org.cytoscape.work.Tunable;
import org.json.JSONObject;

public final class SetApiKeyCommandTask extends AbstractTask implements ObservableTask {
	@Tunable(description = "API key", required = true)
	public String apiKey;

	@Tunable(description = "AI provider (anthropic, gemini, openai, openrouter, ollama). Defaults to the active chat provider.")
	public String provider;

	private final AppPreferences prefs;
	private final ChatPanel chatPanel;
	private final CytoPanel cytoPanel;
	/**
	 * Message set on every exit path of run and returned by getResultText and getResults; null
	 * until run executes.
	 */
	private String resultText;
	/**
	 * Provider name that run resolved, recorded even when it turns out to be unknown; stays null
	 * when apiKey is missing.
	 */
	private String providerUsed;

	public SetApiKeyCommandTask(AppPreferences prefs, ChatPanel chatPanel, CytoPanel cytoPanel) {
		this.prefs = prefs;
		this.chatPanel = chatPanel;
		this.cytoPanel = cytoPanel;
	}

	@Override
	public void run(TaskMonitor taskMonitor) {
		// Only a null key is rejected here; an empty or whitespace key continues and reaches the
		// setter as null.
		if (apiKey == null) {
			resultText = "Missing required apiKey.";
			return;
		}

		// An explicit provider is trimmed and lowercased with the ROOT locale, so " OpenAI "
		// becomes "openai"; the fallback value is only trimmed, which applyKey tolerates because
		// it compares ignoring case.
		String resolvedProvider = (provider != null && !provider.trim().isEmpty())
				? provider.trim().toLowerCase(Locale.ROOT)
				: resolveActiveSessionProvider();
		providerUsed = resolvedProvider;

		boolean ok = applyKey(resolvedProvider, apiKey.trim().isEmpty() ? null : apiKey.trim());
		if (!ok) {
			resultText = "Unknown provider: " + resolvedProvider
					+ ". Valid values: anthropic, gemini, openai, openrouter, ollama";
			return;
		}
		// Reached only after applyKey matched a provider, so an unknown name writes and saves
		// nothing.
		prefs.save();

		UiUtil.revealChatPanel(chatPanel, cytoPanel);
		if (chatPanel != null) {
			chatPanel.appendChatFromCommand("System", "API key updated for: " + resolvedProvider);
		}
		resultText = "API key updated for: " + resolvedProvider;
	}

	/**
	 * Falls back in order: the active session's non-blank provider, then prefs.getAgentProvider();
	 * if that returns null, run reports "Unknown provider: null".
	 */
	private String resolveActiveSessionProvider() {
		SessionService sessionService = chatPanel != null ? chatPanel.getSessionService() : null;
		if (sessionService != null) {
			SessionService.SessionInfo meta =
					sessionService.getSessionMetadata(sessionService.getActiveSessionId());
			if (meta != null && meta.provider != null && !meta.provider.trim().isEmpty()) {
				return meta.provider.trim();
			}
		}
		return prefs.getAgentProvider();
	}

	/**
	 * Compares ignoring case against five fixed names and returns false without touching
	 * preferences for anything else.
	 */
	private boolean applyKey(String provider, String key) {
		if ("gemini".equalsIgnoreCase(provider)) {
			prefs.setGeminiApiKey(key);
			return true;
		} else if ("openai".equalsIgnoreCase(provider)) {
			prefs.setOpenAiApiKey(key);
			return true;
		} else if ("openrouter".equalsIgnoreCase(provider)) {
			prefs.setOpenRouterApiKey(key);
			return true;
		} else if ("ollama".equalsIgnoreCase(provider)) {
			prefs.setOllamaApiKey(key);
			return true;
		} else if ("anthropic".equalsIgnoreCase(provider)) {
			prefs.setAnthropicApiKey(key);
			return true;
		}
		return false;
	}

	public String getResultText() {
		return resultText;
	}

	@Override
	public List<Class<?>> getResultClasses() {
		return Arrays.asList(String.class, Map.class, JSONObject.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <R> R getResults(Class<? extends R> type) {
		// JSON output substitutes JSONObject.NULL so both keys are present even before run; the
		// Map form stores plain nulls, and any unlisted result type yields null.
		if (JSONObject.class.equals(type)) {
			JSONObject out = new JSONObject();
			out.put("result", resultText != null ? resultText : JSONObject.NULL);
			out.put("provider", providerUsed != null ? providerUsed : JSONObject.NULL);
			return type.cast(out);
		}
		if (Map.class.equals(type)) {
			Map<String, Object> out = new HashMap<>();
			out.put("result", resultText);
			out.put("provider", providerUsed);
			return type.cast(out);
		}
		if (String.class.equals(type)) {
			return type.cast(resultText);
		}
		return null;
	}
}
