package org.cytoscape.cychat.internal.context;

import java.util.List;

/**
 * Storage abstraction for memory service (session summaries and long-term memories).
 */
public interface MemoryStore extends AutoCloseable {

    /**
     * Delete persisted artifacts for a session.
     *
     * @param sessionId session identifier
     * @throws Exception on storage error
     */
    void deleteSession(String sessionId) throws Exception;

    /**
     * Read the stored session summary.
     *
     * @param sessionId session identifier
     * @return session summary or null
     * @throws Exception on storage error
     */
    SessionSummary getSessionSummary(String sessionId) throws Exception;

    /**
     * Store or update a session summary.
     *
     * @param summary summary to persist
     * @throws Exception on storage error
     */
    void upsertSessionSummary(SessionSummary summary) throws Exception;

    /**
     * Add a long-term memory entry.
     *
     * @param entry memory entry to persist
     * @throws Exception on storage error
     */
    void addLongTerm(LongTermMemoryEntry entry) throws Exception;

    /**
     * List long-term memories.
     *
     * @param limit max number of entries
     * @return list of long-term entries
     * @throws Exception on storage error
     */
    List<LongTermMemoryEntry> listLongTerm(int limit) throws Exception;

    /**
     * Clear long-term memories.
     *
     * @return number of rows deleted
     * @throws Exception on storage error
     */
    int clearLongTerm() throws Exception;

    /**
     * Redeclared from AutoCloseable; MemoryService.close forwards here.
     * MemoryService.renderForPrompt also tolerates a null or empty result from listLongTerm.
     */
    @Override
    void close() throws Exception;
}
