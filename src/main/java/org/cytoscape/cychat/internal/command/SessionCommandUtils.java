/*
 * Resolves a user's chat reference to one stored session for commands such as rename. resolve
 * reloads the session list and tries progressively looser matches, stopping at the first stage
 * that finds anything. A single hit wins, while several hits produce an error listing the
 * candidates instead of falling through to a looser stage. Callers read the Resolution and treat a
 * non-null error as failure.
 */
package org.cytoscape.cychat.internal.command;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.cytoscape.cychat.internal.session.SessionService;

public final class SessionCommandUtils {

	/**
	 * Carries either an id and title or an error message; on a blank query sessionId is the active
	 * id, which may be null with no error set.
	 */
	static final class Resolution {
		String sessionId;
		String title;
		String error;
	}

	private SessionCommandUtils() {
	}

	static Resolution resolve(SessionService sessionService, String query) {
		Resolution res = new Resolution();

		List<SessionService.SessionInfo> items;
		try {
			// Only IOException is turned into an error; other exceptions from loading propagate to
			// the caller.
			items = sessionService.loadSessions();
		} catch (IOException e) {
			res.error = "Failed to load sessions: " + e.getMessage();
			return res;
		}

		String activeId = sessionService.getActiveSessionId();
		// A blank query skips all matching and returns the active session, whatever it is.
		if (query == null || query.trim().isEmpty()) {
			res.sessionId = activeId;
			res.title = sessionService.getSessionTitle(activeId);
			return res;
		}

		String q = query.trim();
		// Exact id match comes first, so an id that is also a prefix of other ids, such as abc
		// among abc and abc2, still resolves uniquely.
		for (SessionService.SessionInfo item : items) {
			if (item.id.equals(q)) {
				res.sessionId = item.id;
				res.title = item.title;
				return res;
			}
		}
		for (SessionService.SessionInfo item : items) {
			if (item.id.equalsIgnoreCase(q)) {
				res.sessionId = item.id;
				res.title = item.title;
				return res;
			}
		}

		List<SessionService.SessionInfo> idPrefixMatches = new ArrayList<>();
		String qLower = q.toLowerCase(Locale.ROOT);
		for (SessionService.SessionInfo item : items) {
			if (item.id.toLowerCase(Locale.ROOT).startsWith(qLower)) {
				idPrefixMatches.add(item);
			}
		}
		if (idPrefixMatches.size() == 1) {
			SessionService.SessionInfo item = idPrefixMatches.get(0);
			res.sessionId = item.id;
			res.title = item.title;
			return res;
		}
		// Ambiguity stops resolution here, so with ids ab1 and ab2 the query ab reports both even
		// if a chat is titled ab.
		if (idPrefixMatches.size() > 1) {
			res.error = "Multiple chat ids match '" + q + "': " + formatMatches(idPrefixMatches);
			return res;
		}

		List<SessionService.SessionInfo> titleMatches = new ArrayList<>();
		for (SessionService.SessionInfo item : items) {
			if (item.title != null && item.title.equalsIgnoreCase(q)) {
				titleMatches.add(item);
			}
		}
		if (titleMatches.size() == 1) {
			SessionService.SessionInfo item = titleMatches.get(0);
			res.sessionId = item.id;
			res.title = item.title;
			return res;
		}
		if (titleMatches.size() > 1) {
			res.error = "Multiple chat titles match '" + q + "': " + formatMatches(titleMatches);
			return res;
		}

		List<SessionService.SessionInfo> titleContainsMatches = new ArrayList<>();
		for (SessionService.SessionInfo item : items) {
			if (item.title != null && item.title.toLowerCase(Locale.ROOT).contains(qLower)) {
				titleContainsMatches.add(item);
			}
		}
		if (titleContainsMatches.size() == 1) {
			SessionService.SessionInfo item = titleContainsMatches.get(0);
			res.sessionId = item.id;
			res.title = item.title;
			return res;
		}
		if (titleContainsMatches.size() > 1) {
			res.error = "Multiple chat titles contain '" + q + "': " + formatMatches(titleContainsMatches);
			return res;
		}

		res.error = "No chat found for: " + q;
		return res;
	}

	/**
	 * Each match is shown as title (id), or as id (id) when untitled, joined by commas.
	 */
	private static String formatMatches(List<SessionService.SessionInfo> matches) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < matches.size(); i++) {
			SessionService.SessionInfo item = matches.get(i);
			if (i > 0) sb.append(", ");
			sb.append(item.title != null ? item.title : item.id)
					.append(" (").append(item.id).append(")");
		}
		return sb.toString();
	}
}
