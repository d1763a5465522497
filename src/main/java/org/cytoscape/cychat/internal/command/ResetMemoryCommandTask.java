/*
 * Clears stored memory on command, choosing the long-term store, the error-pattern store or both
 * from the scope tunable. run normalizes the scope once into effectiveScope and derives two flags
 * from it. It then clears each selected store, records how many entries each one reported removed,
 * and builds a summary that is echoed to the chat panel when one is present. getResults exposes
 * the scope and both counts alongside that summary.
 */
package org.cytoscape.cychat.internal.command;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cytoscape.application.swing.CytoPanel;
import org.cytoscape.cychat.internal.context.ContextMemory;
import org.cytoscape.cychat.internal.context.MemoryService;
import org.cytoscape.cychat.internal.runtime.AppPaths;
import org.cytoscape.cychat.internal.runtime.AppPreferences;
import org.cytoscape.cychat.internal.ui.ChatPanel;
import org.cytoscape.work.AbstractTask;
import org.cytoscape.work.ObservableTask;
import org.cytoscape.work.TaskMonitor;
import org.cytoscape.work.Tunable;
import org.json.JSONObject;

/**
 * Command handler for {@code resetMemory}. Clears two memory stores:
 *
 * <ul>
 *   <li><b>longterm</b> — {@link MemoryService#clearLongTerm()}.</li>
 *   <li><b>errors</b> — {@link ContextMemory#clearErrorPatterns()}.</li>
 * </ul>
 *
 * <p>The {@code scope} tunable (default {@code "all"}) lets callers narrow the
 * reset; accepted values are {@code "all"}, {@code "longterm"}, and
 * {@code "errors"} (case-insensitive). Any other value falls back to
 * {@code "all"}.</p>
 */
public final class ResetMemoryCommandTask extends AbstractTask implements ObservableTask {

	@Tunable(description = "Scope to clear: 'all' (default), 'longterm', or 'errors'")
	public String scope = "all";

	private final AppPreferences prefs;
	private final ChatPanel chatPanel;
	private final CytoPanel cytoPanel;

	private String resultText;
	/**
	 * Stays 0 when the long-term store is out of scope, so a zero can mean either nothing removed
	 * or nothing cleared; the scope field tells these apart.
	 */
	private int longTermDeleted;
	private int errorPatternsDeleted;
	private String effectiveScope;

	public ResetMemoryCommandTask(AppPreferences prefs, ChatPanel chatPanel, CytoPanel cytoPanel) {
		this.prefs = prefs;
		this.chatPanel = chatPanel;
		this.cytoPanel = cytoPanel;
	}

	@Override
	public void run(TaskMonitor monitor) throws Exception {
		if (monitor != null) {
			monitor.setTitle("CyChat reset memory");
		}

		// Normalized once and kept in a field so the reported scope matches what was actually
		// cleared, not the raw argument.
		effectiveScope = normalizeScope(scope);
		boolean clearLongTerm = effectiveScope.equals("all") || effectiveScope.equals("longterm");
		boolean clearErrors = effectiveScope.equals("all") || effectiveScope.equals("errors");

		if (clearLongTerm) {
			// prefs must be non-null whenever long-term memory is in scope; try-with-resources
			// closes the service even if clearing throws.
			try (MemoryService memory = prefs.createMemoryService()) {
				longTermDeleted = memory.clearLongTerm();
			}
		}
		if (clearErrors) {
			ContextMemory ctx = new ContextMemory(AppPaths.getContextDbPath());
			errorPatternsDeleted = ctx.clearErrorPatterns();
		}

		StringBuilder sb = new StringBuilder();
		// For scope "Errors " normalization gives errors, and with 3 removed patterns the text is
		// "Memory reset (scope=errors): 3 error patterns cleared."; with scope all both counts
		// appear, joined by a comma.
		sb.append("Memory reset (scope=").append(effectiveScope).append("): ");
		if (clearLongTerm) sb.append(longTermDeleted).append(" long-term entries");
		if (clearLongTerm && clearErrors) sb.append(", ");
		if (clearErrors) sb.append(errorPatternsDeleted).append(" error patterns");
		sb.append(" cleared.");
		resultText = sb.toString();

		if (chatPanel != null) {
			chatPanel.appendChatFromCommand("System", resultText);
		}
	}

	private static String normalizeScope(String raw) {
		if (raw == null) return "all";
		String s = raw.trim().toLowerCase(Locale.ROOT);
		if (s.isEmpty()) return "all";
		// Matching happens after trimming and lower-casing, so " LongTerm " is accepted as
		// longterm.
		if (s.equals("all") || s.equals("longterm") || s.equals("errors")) return s;
		return "all";
	}

	public String getResultText() {
		return resultText;
	}

	@Override
	public List<Class<?>> getResultClasses() {
		return Arrays.asList(String.class, Map.class, JSONObject.class);
	}

	@Override
	public <R> R getResults(Class<? extends R> type) {
		if (String.class.equals(type)) return type.cast(resultText);
		// Both forms share one insertion-ordered map, so the JSONObject carries exactly the keys
		// and values of the Map result.
		if (Map.class.equals(type) || JSONObject.class.equals(type)) {
			Map<String, Object> out = new LinkedHashMap<>();
			out.put("result", resultText);
			out.put("scope", effectiveScope);
			out.put("longTermDeleted", longTermDeleted);
			out.put("errorPatternsDeleted", errorPatternsDeleted);
			if (JSONObject.class.equals(type)) return type.cast(new JSONObject(out));
			return type.cast(out);
		}
		return null;
	}
}
