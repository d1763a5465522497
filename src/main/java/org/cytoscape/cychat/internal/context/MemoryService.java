package org.cytoscape.cychat.internal.context;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * SQL-backed memory service used for session summaries and long-term memories.
 */
public final class MemoryService implements AutoCloseable {

    private final MemoryStore store;

    /**
     * The only way to get an instance is through sqlite(), so the store is always the one built
     * there.
     */
    private MemoryService(final MemoryStore store) {
        this.store = store;
    }

    /**
     * Create a SQLite-backed MemoryService.
     *
     * @param dbPath path to the SQLite file
     * @return configured MemoryService instance
     * @throws Exception on DB initialization errors
     */
    public static MemoryService sqlite(final Path dbPath) throws Exception {
        return new MemoryService(new SqliteMemoryStore(dbPath));
    }

    /**
     * Delete persisted memory artifacts for a session.
     *
     * @param sessionId session identifier
     * @throws Exception on DB error
     */
    public void deleteSession(final String sessionId) throws Exception {
        store.deleteSession(sessionId);
    }

    /**
     * Load the stored summary for a session.
     *
     * @param sessionId session identifier
     * @return the session summary or null if not present
     * @throws Exception on DB error
     */
    public SessionSummary getSessionSummary(final String sessionId) throws Exception {
        return store.getSessionSummary(sessionId);
    }

    /**
     * Persist or update a session summary.
     *
     * @param summary summary to upsert
     * @throws Exception on DB error
     */
    public void upsertSessionSummary(final SessionSummary summary) throws Exception {
        store.upsertSessionSummary(summary);
    }

    /**
     * Add a long-term memory entry.
     *
     * @param entry long-term memory entry to add
     * @throws Exception on DB error
     */
    public void addLongTerm(final LongTermMemoryEntry entry) throws Exception {
        store.addLongTerm(entry);
    }

    /**
     * List long-term memories.
     *
     * @param limit max number of items to return
     * @return list of long-term memory entries
     * @throws Exception on DB error
     */
    public List<LongTermMemoryEntry> listLongTerm(final int limit) throws Exception {
        return store.listLongTerm(limit);
    }

    /**
     * Clear all long-term memories.
     *
     * @return number of rows deleted
     * @throws Exception on DB error
     */
    public int clearLongTerm() throws Exception {
        return store.clearLongTerm();
    }

    /**
     * Render long-term memory as a prompt-ready block.
     *
     * <p>The block is grouped by type (corrections, preferences, facts) so the agent
     * can treat specific categories appropriately. Returns an empty string when no
     * entries exist or loading fails.
     *
     * @param sessionId current session identifier (currently unused)
     * @param maxEntriesPerType max entries to include per category
     * @return prompt block, or an empty string
     */
    public String renderForPrompt(final String sessionId, final int maxEntriesPerType) {
        try {
            // At most 200 entries are read, and the per-type caps apply only within those. A type
            // crowded out by other entries may show fewer than maxEntriesPerType items.
            final List<LongTermMemoryEntry> all = store.listLongTerm(200);
            if (all == null || all.isEmpty()) {
                return "";
            }
            final List<LongTermMemoryEntry> corrections = new ArrayList<>();
            final List<LongTermMemoryEntry> preferences = new ArrayList<>();
            final List<LongTermMemoryEntry> facts = new ArrayList<>();
            for (final LongTermMemoryEntry entry : all) {
                if (entry == null) {
                    continue;
                }
                // String.valueOf turns a null type into "null", which falls to default instead of
                // throwing in the switch.
                switch (String.valueOf(entry.type())) {
                    case "correction" -> {
                        // A maxEntriesPerType of zero or less leaves every bucket empty, so the
                        // method returns "".
                        if (corrections.size() < maxEntriesPerType) {
                            corrections.add(entry);
                        }
                    }
                    case "preference" -> {
                        if (preferences.size() < maxEntriesPerType) {
                            preferences.add(entry);
                        }
                    }
                    case "fact" -> {
                        if (facts.size() < maxEntriesPerType) {
                            facts.add(entry);
                        }
                    }
                    // Other types, including "session_summary" entries written by
                    // MemorySummarizer, never reach the prompt.
                    default -> {
                    }
                }
            }
            // When only ignored types were read, "" is returned instead of a header with no items.
            if (corrections.isEmpty() && preferences.isEmpty() && facts.isEmpty()) {
                return "";
            }
            final StringBuilder out = new StringBuilder();
            out.append("## Long-Term Memory\n");
            out.append("Stable facts and clarifications from earlier sessions. ");
            out.append("Trust these unless the user revises.\n");
            appendBucket(out, "Corrections", corrections);
            appendBucket(out, "Preferences", preferences);
            appendBucket(out, "Facts", facts);
            return out.toString();
        } catch (Exception ignored) {
            // Any store or rendering failure yields "", so the prompt is still built without
            // memory.
            return "";
        }
    }

    /**
     * Empty buckets are skipped. Blank contents are dropped per line, so a heading can still
     * appear with no items if all its entries are blank.
     */
    private static void appendBucket(
            final StringBuilder out,
            final String heading,
            final List<LongTermMemoryEntry> entries) {
        if (entries.isEmpty()) {
            return;
        }
        out.append("\n**").append(heading).append("**:\n");
        for (final LongTermMemoryEntry entry : entries) {
            final String content = entry.content();
            if (content == null || content.isBlank()) {
                continue;
            }
            out.append("- ").append(content.trim()).append('\n');
        }
    }

    @Override
    public void close() throws Exception {
        store.close();
    }
}
