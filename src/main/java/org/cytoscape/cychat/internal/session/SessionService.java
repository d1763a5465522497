/*
 * Keeps chat sessions on disk under one log directory: titles in a properties file, per-session
 * settings in JSON metadata files, the active session id in a pointer file, chat events in a
 * per-session store behind SessionEventDb, and workflow runs in per-session JSONL files.
 * loadSessions finds sessions by scanning for event databases and legacy text logs, moving those
 * logs into the event store on the way, and then chooses the active session. The create,
 * duplicate, rename and delete methods keep the title map, the metadata file and the event store
 * in step. The log methods first restore the active session from its pointer file if none is set,
 * then append an event to that session. Tool arguments and traces have values under secret-looking
 * keys masked before they are stored.
 */
package org.cytoscape.cychat.internal.session;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cytoscape.cychat.internal.runtime.AppPaths;
import org.cytoscape.cychat.internal.runtime.FilePermissionSupport;

public final class SessionService {
    private static final Logger LOG = Logger.getLogger(SessionService.class.getName());

    /**
     * Mutable record of one session; only id is final, and updateSessionMetadata rewrites the
     * other fields with their trimmed, blank-to-null forms after a successful write. A createdAt
     * of 0 means unknown.
     */
    public static final class SessionInfo {
        public final String id;
        public String title;
        public String provider;
        public String model;
        public String ollamaBaseUrl;
        public long createdAt;

        public SessionInfo(String id, String title) {
            this(id, title, null, null, null, 0L);
        }

        public SessionInfo(String id, String title, String provider, String model, String ollamaBaseUrl, long createdAt) {
            this.id = id;
            this.title = title;
            this.provider = provider;
            this.model = model;
            this.ollamaBaseUrl = ollamaBaseUrl;
            this.createdAt = createdAt;
        }

        @Override
        public String toString() {
            // Falls back to the id when no title is set, so a list of sessions never shows a null
            // label.
            return title != null ? title : id;
        }
    }

    private final Path logRoot;
    private final Path sessionsPropsPath;
    private final Path activeSessionPath;
    /**
     * In-memory title map keyed by session id. loadSessionTitles merges the file into it without
     * clearing it first, so keys already in memory survive a reload even if the file lacks them.
     */
    private final Properties sessionsProps = new Properties();
    private final ObjectMapper om;
    private final SessionEventDb eventDb;
    /**
     * Null until setActiveSession or ensureActiveSession sets it; deleteSession sets it back to
     * null when the deleted session was the active one.
     */
    private String activeSessionId;

    public SessionService(Path logRoot, ObjectMapper om) {
        this.logRoot = logRoot;
        this.sessionsPropsPath = logRoot.resolve("sessions.properties");
        this.activeSessionPath = logRoot.resolve("active_session.txt");
        this.om = om;
        this.eventDb = new SessionEventDb(logRoot, om);
    }

    public Path getLogRoot() {
        return logRoot;
    }

    /**
     * Sidecar file that logWorkflowRun and readWorkflowRuns use, named "<id>.runs.jsonl".
     */
    Path workflowRunsPath(String sessionId) {
        return logRoot.resolve(sessionId + ".runs.jsonl");
    }

    /**
     * Returns sessions in discovery order: event databases first, then legacy logs not yet backed
     * by a database. Scanning for databases first stops a session that already has one from being
     * migrated again. When the stored active id is not among the results, the first item becomes
     * active.
     */
    public List<SessionInfo> loadSessions() throws IOException {
        FilePermissionSupport.ensurePrivateDirectory(logRoot);
        loadSessionTitles();

        Set<String> discovered = new LinkedHashSet<>();

        // Discover sessions with existing SQLite databases
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(logRoot, "*.chat.db")) {
            for (Path p : ds) {
                String name = p.getFileName().toString();
                // Strips the ".chat.db" suffix, e.g. "abc.chat.db" gives the id "abc".
                discovered.add(name.substring(0, name.length() - ".chat.db".length()));
            }
        }

        // Discover legacy JSONL sessions and auto-migrate
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(logRoot, "*.txt")) {
            for (Path p : ds) {
                String name = p.getFileName().toString();
                // Drops the four characters of ".txt". The pointer file also matches "*.txt", so
                // it is skipped on the next line. Files already renamed to ".txt.migrated" do not
                // match the glob.
                String id = name.substring(0, name.length() - 4);
                if ("active_session".equals(id)) continue;
                if (!discovered.contains(id)) {
                    migrateToSqlite(id);
                    discovered.add(id);
                }
            }
        }

        List<SessionInfo> items = new ArrayList<>();
        for (String id : discovered) {
            items.add(getSessionMetadata(id));
        }

        // With no sessions found, the active session is left alone and nothing is written.
        if (items.isEmpty()) return items;

        String activeId = readActiveSessionId();
        boolean foundActive = false;
        if (activeId != null) {
            for (SessionInfo item : items) {
                if (item.id.equals(activeId)) {
                    foundActive = true;
                    break;
                }
            }
        }
        // setActiveSession runs even when the id is unchanged, so the pointer file is rewritten
        // and the session's event store is touched on every load.
        if (activeId != null && foundActive) {
            setActiveSession(activeId);
        } else {
            setActiveSession(items.get(0).id);
        }

        return items;
    }

    public SessionInfo createSession() throws IOException {
        return createSession(null, null, null, null);
    }

    public SessionInfo createSession(String provider, String model, String ollamaBaseUrl) throws IOException {
        return createSession(null, provider, model, ollamaBaseUrl);
    }

    /**
     * The event store is touched before the title or metadata is written, so a failure there
     * throws without leaving a title entry behind. A blank title gets "New chat " plus the local
     * time to the minute.
     */
    public SessionInfo createSession(String title, String provider, String model, String ollamaBaseUrl) throws IOException {
        String id = UUID.randomUUID().toString();
        String resolvedTitle = normalize(title);
        if (resolvedTitle == null) {
            resolvedTitle = "New chat " + LocalDateTime.now().format(
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        }
        FilePermissionSupport.ensurePrivateDirectory(logRoot);
        try {
            eventDb.touch(id);
        } catch (Exception e) {
            throw new IOException("Failed to create session event db for " + id, e);
        }
        sessionsProps.setProperty(id, resolvedTitle);
        storeSessionTitles();
        // Blank provider, model or URL strings become null here, so the metadata file stores null
        // rather than "".
        SessionInfo info = new SessionInfo(id, resolvedTitle, normalize(provider), normalize(model),
                normalize(ollamaBaseUrl), System.currentTimeMillis());
        updateSessionMetadata(id, info);
        // A new session always becomes the active one, and the pointer file is rewritten.
        setActiveSession(id);
        return info;
    }

    /**
     * Blank titles are ignored. The trimmed title goes to both the properties file and the
     * metadata JSON, because getSessionMetadata prefers the JSON title when one is present.
     */
    public void renameSession(String id, String newTitle) {
        if (newTitle == null || newTitle.trim().isEmpty()) return;
        String trimmedTitle = newTitle.trim();
        sessionsProps.setProperty(id, trimmedTitle);
        storeSessionTitles();
        SessionInfo info = getSessionMetadata(id);
        if (info != null) {
            info.title = trimmedTitle;
            updateSessionMetadata(id, info);
        }
    }

    /**
     * Copies the source session's event store and settings into a new id and makes the copy
     * active. Legacy logs of the source are migrated first if it has no database yet. The second
     * existence check throws when migration produced no database file.
     */
    public SessionInfo duplicateSession(String sourceId) throws IOException {
        if (sourceId == null || sourceId.trim().isEmpty()) {
            throw new IOException("Missing source session id.");
        }
        FilePermissionSupport.ensurePrivateDirectory(logRoot);
        loadSessionTitles();

        String source = sourceId.trim();
        // Ensure source session is migrated
        if (!Files.exists(eventDb.dbPath(source))) {
            migrateToSqlite(source);
        }
        if (!Files.exists(eventDb.dbPath(source))) {
            throw new IOException("Source session not found: " + source);
        }

        String id = UUID.randomUUID().toString();
        // A source with no stored title falls back to the "Chat <prefix>" default, so the copy
        // still gets a readable name.
        String sourceTitle = sessionsProps.getProperty(source, defaultTitleFor(source));
        // e.g. "Project A" becomes "Copy of Project A"; a blank title becomes "Copy".
        String title = duplicateTitleFor(sourceTitle);

        // Copy SQLite database
        eventDb.copy(source, id);

        sessionsProps.setProperty(id, title);
        storeSessionTitles();
        SessionInfo sourceInfo = getSessionMetadata(source);
        // Provider, model and URL come from the source's metadata, but createdAt is the copy's own
        // creation time.
        SessionInfo duplicated = new SessionInfo(
                id,
                title,
                sourceInfo != null ? sourceInfo.provider : null,
                sourceInfo != null ? sourceInfo.model : null,
                sourceInfo != null ? sourceInfo.ollamaBaseUrl : null,
                System.currentTimeMillis()
        );
        updateSessionMetadata(id, duplicated);
        setActiveSession(id);
        return duplicated;
    }

    /**
     * Returns true only when the deleted session was the active one, so the caller knows to choose
     * a new active session. File errors are logged, not thrown. All per-session files share one
     * try block, so the first failure skips the deletes that follow it.
     */
    public boolean deleteSession(String id) {
        if (id == null) return false;
        sessionsProps.remove(id);
        storeSessionTitles();

        try {
            eventDb.delete(id);
            Files.deleteIfExists(logRoot.resolve(id + ".txt"));
            Files.deleteIfExists(logRoot.resolve(id + ".txt.migrated"));
            Files.deleteIfExists(logRoot.resolve(id + ".seq"));
            Files.deleteIfExists(logRoot.resolve(id + ".lock"));
            Files.deleteIfExists(logRoot.resolve(id + ".export.json"));
            Files.deleteIfExists(metadataPathFor(id));
            Files.deleteIfExists(workflowRunsPath(id));
            // Both the rotated logs and their ".migrated" renames are removed, covering sessions
            // deleted before and after migration.
            for (Path rotated : rotatedLogsFor(id)) {
                Files.deleteIfExists(rotated);
                Files.deleteIfExists(Path.of(rotated + ".migrated"));
            }
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Failed to delete session files for " + id, e);
        }

        try {
            Path sessionWorkspaceDir = AppPaths.getSessionsDir().resolve(id);
            if (Files.isDirectory(sessionWorkspaceDir)) {
                // Reverse path order puts children before their parents, so each directory is
                // already empty when its turn to be deleted comes. A path that fails to delete is
                // logged, and the walk moves on to the next path.
                Files.walk(sessionWorkspaceDir)
                        .sorted(Comparator.reverseOrder())
                        .forEach(p -> {
                            try {
                                Files.delete(p);
                            } catch (IOException e) {
                                LOG.log(Level.WARNING, "Failed to delete workspace path " + p, e);
                            }
                        });
            }
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Failed to delete session workspace for " + id, e);
        }

        // Only the in-memory id is cleared here; the pointer file keeps its contents.
        if (id.equals(activeSessionId)) {
            activeSessionId = null;
            return true;
        }
        return false;
    }

    /**
     * Returns null only for a null or blank id. Otherwise it returns an info built from the
     * metadata JSON when that file exists and can be read. The title comes from the JSON, then the
     * properties map, then the "Chat <prefix>" default. A missing or unreadable file gives nulls
     * and createdAt 0.
     */
    public SessionInfo getSessionMetadata(String sessionId) {
        if (sessionId == null || sessionId.trim().isEmpty()) return null;
        String id = sessionId.trim();
        loadSessionTitles();
        String title = sessionsProps.getProperty(id, defaultTitleFor(id));
        Path metadataPath = metadataPathFor(id);
        if (!Files.exists(metadataPath)) {
            return new SessionInfo(id, title, null, null, null, 0L);
        }
        try {
            JsonNode node = om.readTree(Files.readString(metadataPath, StandardCharsets.UTF_8));
            return new SessionInfo(
                    id,
                    textOrDefault(node.path("title"), title),
                    textOrNull(node.path("provider")),
                    textOrNull(node.path("model")),
                    textOrNull(node.path("ollamaBaseUrl")),
                    node.path("createdAt").asLong(0L)
            );
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Failed to read session metadata from " + metadataPath, e);
            return new SessionInfo(id, title, null, null, null, 0L);
        }
    }

    /**
     * Rewrites the whole "<id>.meta.json" file. A blank title falls back to the stored or default
     * title, and a non-positive createdAt becomes the current time. The caller's info is changed
     * only after the write succeeds.
     */
    public void updateSessionMetadata(String sessionId, SessionInfo info) {
        if (sessionId == null || sessionId.trim().isEmpty() || info == null) return;
        String id = sessionId.trim();
        String title = normalize(info.title);
        if (title == null) title = sessionsProps.getProperty(id, defaultTitleFor(id));
        // e.g. createdAt 0 is stored as the current epoch milliseconds, while an existing positive
        // value is kept as is.
        long createdAt = info.createdAt > 0 ? info.createdAt : System.currentTimeMillis();
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("id", id);
        metadata.put("title", title);
        metadata.put("provider", normalize(info.provider));
        metadata.put("model", normalize(info.model));
        metadata.put("ollamaBaseUrl", normalize(info.ollamaBaseUrl));
        metadata.put("createdAt", createdAt);
        try {
            String pretty = om.writerWithDefaultPrettyPrinter().writeValueAsString(metadata);
            FilePermissionSupport.writeStringPrivate(metadataPathFor(id), pretty, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
            // Copies the stored values back into the caller's object so it matches the file, such
            // as the filled-in title and createdAt.
            info.title = title;
            info.provider = normalize(info.provider);
            info.model = normalize(info.model);
            info.ollamaBaseUrl = normalize(info.ollamaBaseUrl);
            info.createdAt = createdAt;
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Failed to store session metadata for " + id, e);
        }
    }

    /**
     * Blank ids are ignored; the id is stored without trimming. A failed pointer-file write is
     * only logged, but a failure to create the event store is thrown.
     */
    public void setActiveSession(String id) throws IOException {
        if (id == null || id.trim().isEmpty()) return;
        this.activeSessionId = id;
        writeActiveSessionId(id);
        ensureFilesForSession(id);
    }

    /**
     * Registers a title and an event store for an externally supplied id if either is missing.
     * Returns true when either one was created. It does not change the active session.
     */
    public boolean ensureSession(String id) throws IOException {
        if (id == null || id.trim().isEmpty()) return false;
        FilePermissionSupport.ensurePrivateDirectory(logRoot);
        loadSessionTitles();
        boolean created = false;
        if (!sessionsProps.containsKey(id)) {
            sessionsProps.setProperty(id, defaultTitleFor(id));
            storeSessionTitles();
            created = true;
        }
        if (!Files.exists(eventDb.dbPath(id))) {
            try {
                eventDb.touch(id);
                created = true;
            } catch (Exception e) {
                throw new IOException("Failed to create session event db for " + id, e);
            }
        }
        return created;
    }

    /**
     * May restore the id from the pointer file on first call; returns null when no id has been set
     * and the file is missing.
     */
    public String getActiveSessionId() {
        ensureActiveSession();
        return activeSessionId;
    }

    /**
     * Reads the in-memory map without reloading the file, so it reflects the last load or change
     * made in this instance.
     */
    public String getSessionTitle(String id) {
        return sessionsProps.getProperty(id, defaultTitleFor(id));
    }

    public void replayChatHistory(String sessionId, BiConsumer<String, String> consumer) {
        replayChatHistory(sessionId, () -> true, consumer);
    }

    /**
     * The two-argument overload passes a supplier that always returns true; callers pass their own
     * to stop a long replay early.
     */
    public void replayChatHistory(String sessionId, BooleanSupplier shouldContinue, BiConsumer<String, String> consumer) {
        if (sessionId == null || consumer == null) return;
        eventDb.replay(sessionId, shouldContinue, consumer);
    }

    /**
     * Each call appends one CHAT event with a fresh random id and a UTC ISO-8601 timestamp from
     * Instant.toString. Storage failures are logged and swallowed.
     */
    public void logChat(String role, String text) {
        ensureActiveSession();
        try {
            ChatEvent evt = new ChatEvent(ChatEvent.Type.CHAT)
                    .with("sessionId", activeSessionId)
                    .with("id", UUID.randomUUID().toString())
                    .with("ts", Instant.now().toString())
                    .with("role", role)
                    .with("text", text);
            eventDb.append(activeSessionId, evt);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to log chat event for session " + activeSessionId, e);
        }
    }

    /**
     * USER events carry the session id again as workflowId and have no event id of their own.
     */
    public void logUserMessage(String text) {
        ensureActiveSession();
        try {
            ChatEvent evt = new ChatEvent(ChatEvent.Type.USER)
                    .with("sessionId", activeSessionId)
                    .with("workflowId", activeSessionId)
                    .with("ts", Instant.now().toString())
                    .with("text", text);
            eventDb.append(activeSessionId, evt);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to log user message for session " + activeSessionId, e);
        }
    }

    public String logCallStart(String toolName, Map<String, Object> args) {
        return logCallStart(toolName, args, null);
    }

    /**
     * Returns the generated call id even when the append fails, so the caller can always pass it
     * to logCallResult to pair the start and result events. Only top-level argument keys are
     * masked.
     */
    public String logCallStart(String toolName, Map<String, Object> args, ToolCodeTranslator.Translation translation) {
        ensureActiveSession();
        String callId = UUID.randomUUID().toString();
        try {
            ChatEvent evt = new ChatEvent(ChatEvent.Type.CALL)
                    .with("sessionId", activeSessionId)
                    .with("id", callId)
                    .with("ts", Instant.now().toString())
                    .with("toolName", toolName)
                    .with("args", redact(args));
            // The translation fields are added only when a translation is supplied; otherwise the
            // event carries only the basic call fields.
            if (translation != null) {
                evt.with("toolOrigin", translation.toolOrigin)
                        .with("pyTool", translation.pyTool)
                        .with("pyCall", translation.pyCall);
            }
            eventDb.append(activeSessionId, evt);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to log tool call start for session " + activeSessionId, e);
        }
        return callId;
    }

    /**
     * Reuses the caller's call id as the event id. The result and error strings are stored exactly
     * as given, with no masking.
     */
    public void logCallResult(String callId, String toolName, String status, long clientRoundTripMs,
                              String resultJsonOrNull, String errorOrNull) {
        ensureActiveSession();
        try {
            ChatEvent evt = new ChatEvent(ChatEvent.Type.RESULT)
                    .with("sessionId", activeSessionId)
                    .with("id", callId)
                    .with("ts", Instant.now().toString())
                    .with("toolName", toolName)
                    .with("status", status)
                    .with("clientRoundTripMs", clientRoundTripMs)
                    .with("result", resultJsonOrNull)
                    .with("error", errorOrNull);
            eventDb.append(activeSessionId, evt);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to log tool call result for session " + activeSessionId, e);
        }
    }

    public void logTrace(String traceId, String turnId, Map<String, Object> trace) {
        logTrace(traceId, turnId, trace, null, null);
    }

    /**
     * The trace is masked once, recursively, and the same masked object is stored under both
     * "trace" and "raw_trace_json". The summary is also masked, but the narrative text is not.
     */
    public void logTrace(String traceId, String turnId, Map<String, Object> trace,
                         Map<String, Object> traceSummaryJson, String narrativeMarkdown) {
        ensureActiveSession();
        try {
            Object redactedTrace = redactObject(trace);
            ChatEvent evt = new ChatEvent(ChatEvent.Type.TRACE)
                    .with("sessionId", activeSessionId)
                    .with("id", turnId)
                    .with("traceId", traceId)
                    .with("ts", Instant.now().toString())
                    .with("trace", redactedTrace)
                    .with("raw_trace_json", redactedTrace)
                    .with("trace_summary_json", redactObject(traceSummaryJson))
                    .with("narrative_markdown", narrativeMarkdown);
            eventDb.append(activeSessionId, evt);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to log trace event for session " + activeSessionId, e);
        }
    }

    /**
     * Adds one JSON line per run to the active session's runs file. Null or empty runs are
     * ignored.
     */
    public void logWorkflowRun(Map<String, Object> run) {
        if (run == null || run.isEmpty()) return;
        ensureActiveSession();
        try {
            String line = om.writeValueAsString(run);
            appendLine(workflowRunsPath(activeSessionId), line);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to persist workflow run for session " + activeSessionId, e);
        }
    }

    /**
     * Parses each non-blank line into a map. A malformed line is logged and skipped, and a read
     * failure returns the runs parsed so far.
     */
    public List<Map<String, Object>> readWorkflowRuns(String sessionId) {
        if (sessionId == null || sessionId.trim().isEmpty()) return List.of();
        Path p = workflowRunsPath(sessionId.trim());
        if (!Files.exists(p)) return List.of();
        List<Map<String, Object>> out = new ArrayList<>();
        try (BufferedReader br = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                try {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = om.readValue(line, Map.class);
                    out.add(map);
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Skipping malformed workflow run entry for session " + sessionId, e);
                }
            }
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Failed to read workflow runs for session " + sessionId, e);
        }
        return out;
    }

    /**
     * Creating the file through FilePermissionSupport before the first append means new files are
     * created by that helper, not by the plain write.
     */
    private void appendLine(Path path, String jsonLine) {
        if (path == null || jsonLine == null) return;
        try {
            FilePermissionSupport.createPrivateFileIfMissing(path);
            Files.writeString(path, jsonLine + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Failed to append to " + path, e);
        }
    }

    /**
     * Feeds rotated logs, in ascending numeric index, and then the plain "<id>.txt" log into the
     * event store as one ordered import. With no legacy files it only creates an empty store.
     */
    private void migrateToSqlite(String id) {
        List<Path> sources = new ArrayList<>(rotatedLogsFor(id));
        Path old = logRoot.resolve(id + ".txt");
        if (Files.exists(old)) {
            sources.add(old);
        }

        if (sources.isEmpty()) {
            try {
                eventDb.touch(id);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Failed to create session db for " + id, e);
            }
            return;
        }

        LOG.info("Migrating session " + id + " chat log to SQLite (" + sources.size() + " file(s))");
        eventDb.importJsonl(id, sources);

        // Rename source files to .migrated to prevent re-migration
        for (Path src : sources) {
            try {
                Path dst = Path.of(src + ".migrated");
                if (!Files.exists(dst)) {
                    Files.move(src, dst);
                }
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Could not rename migrated file " + src, e);
            }
        }
    }

    /**
     * Restores the active id from the pointer file only when none is set yet. It does nothing when
     * the file is missing, and an empty file gives "", which setActiveSession ignores.
     */
    private void ensureActiveSession() {
        if (activeSessionId != null) return;
        String id = readActiveSessionId();
        if (id == null) return;
        try {
            setActiveSession(id);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Failed to initialize active session state", e);
        }
    }

    /**
     * Wraps any failure from the event store in an IOException so callers handle a single
     * exception type.
     */
    private void ensureFilesForSession(String id) throws IOException {
        if (id == null) return;
        try {
            eventDb.touch(id);
        } catch (Exception e) {
            throw new IOException("Failed to initialize session event store for " + id, e);
        }
    }

    /**
     * A missing file leaves the map unchanged, and a read failure is only logged, so callers carry
     * on with the titles already in memory.
     */
    private void loadSessionTitles() {
        if (!Files.exists(sessionsPropsPath)) return;
        try (InputStream in = Files.newInputStream(sessionsPropsPath)) {
            sessionsProps.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Failed to load session titles from " + sessionsPropsPath, e);
        }
    }

    /**
     * Rewrites the whole file from the in-memory map, with Properties' header and date lines. The
     * file permissions are tightened after each write.
     */
    private void storeSessionTitles() {
        try (OutputStream out = Files.newOutputStream(sessionsPropsPath,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING)) {
            sessionsProps.store(new OutputStreamWriter(out, StandardCharsets.UTF_8), "CyChat sessions");
            FilePermissionSupport.tightenFile(sessionsPropsPath);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Failed to store session titles to " + sessionsPropsPath, e);
        }
    }

    /**
     * Trims the newline that writeActiveSessionId appends, so the id matches the discovered ids.
     */
    private String readActiveSessionId() {
        try {
            if (!Files.exists(activeSessionPath)) return null;
            return Files.readString(activeSessionPath, StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Failed to read active session id from " + activeSessionPath, e);
            return null;
        }
    }

    private void writeActiveSessionId(String id) {
        try {
            FilePermissionSupport.writeStringPrivate(activeSessionPath, id + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Failed to write active session id to " + activeSessionPath, e);
        }
    }

    private Path metadataPathFor(String id) {
        return logRoot.resolve(id + ".meta.json");
    }

    /**
     * Matches "<id>.log.*.jsonl" and sorts by numeric index, so ".log.2" comes before ".log.10"
     * where string order would not. A listing failure returns whatever was collected.
     */
    private List<Path> rotatedLogsFor(String sessionId) {
        List<Path> rotated = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(logRoot, sessionId + ".log.*.jsonl")) {
            for (Path path : ds) {
                rotated.add(path);
            }
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Failed to list rotated logs for session " + sessionId, e);
        }
        rotated.sort(Comparator.comparingInt(this::rotatedLogIndex));
        return rotated;
    }

    /**
     * e.g. "abc.log.12.jsonl": ".log." starts at 3 and ".jsonl" at 10, so characters 8 to 10 give
     * 12. A missing, empty or non-numeric index gives 0, which sorts first.
     */
    private int rotatedLogIndex(Path path) {
        if (path == null) return 0;
        String name = path.getFileName().toString();
        int prefix = name.indexOf(".log.");
        int suffix = name.lastIndexOf(".jsonl");
        if (prefix < 0 || suffix <= prefix + 5) return 0;
        try {
            return Integer.parseInt(name.substring(prefix + 5, suffix));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Shallow masking: only top-level keys are checked and nested maps are kept as they are. The
     * result is a new map, so the caller's arguments stay untouched.
     */
    private Map<String, Object> redact(Map<String, Object> args) {
        if (args == null) return null;
        Map<String, Object> copy = new LinkedHashMap<>(args);
        for (String k : args.keySet()) {
            if (isSecretKey(k)) {
                copy.put(k, "****");
            }
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    private Object redactObject(Object value) {
        if (value == null) return null;
        if (value instanceof Map<?, ?>) {
            Map<String, Object> in = (Map<String, Object>) value;
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : in.entrySet()) {
                String key = String.valueOf(e.getKey());
                out.put(key, isSecretKey(key) ? "****" : redactObject(e.getValue()));
            }
            return out;
        }
        if (value instanceof List<?>) {
            List<Object> list = (List<Object>) value;
            List<Object> out = new ArrayList<>();
            for (Object item : list) {
                out.add(redactObject(item));
            }
            return out;
        }
        return value;
    }

    /**
     * Case-insensitive substring match, e.g. "accessToken" lowers to "accesstoken", which contains
     * "token", so it is masked. Keys such as "tokens_used" are masked as well.
     */
    private boolean isSecretKey(String key) {
        if (key == null) return false;
        String k = key.trim().toLowerCase();
        return k.contains("api_key") || k.contains("apikey") || k.contains("api-key")
                || k.contains("token") || k.contains("password") || k.contains("secret")
                || k.contains("authorization") || k.contains("bearer") || k.contains("credential");
    }

    /**
     * Uses the id up to its first dash, e.g. "abc-def" gives "Chat abc". An id with no dash, or
     * one that starts with a dash, is used whole.
     */
    private static String defaultTitleFor(String id) {
        int dash = id.indexOf('-');
        String shortId = dash > 0 ? id.substring(0, dash) : id;
        return "Chat " + shortId;
    }

    private static String duplicateTitleFor(String sourceTitle) {
        String base = sourceTitle == null ? "" : sourceTitle.trim();
        return base.isEmpty() ? "Copy" : "Copy of " + base;
    }

    /**
     * Trims the value and turns null or whitespace-only strings into null, so "blank" and "absent"
     * are handled the same everywhere.
     */
    private static String normalize(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Missing nodes, JSON null and blank text all give null, so absent fields in the metadata JSON
     * read back as null.
     */
    private static String textOrNull(com.fasterxml.jackson.databind.JsonNode node) {
        if (node == null || node.isMissingNode() || node.isNull()) return null;
        return normalize(node.asText(null));
    }

    /**
     * Used for the metadata title, so a blank JSON title falls back to the title from the
     * properties map.
     */
    private static String textOrDefault(com.fasterxml.jackson.databind.JsonNode node, String defaultValue) {
        String text = textOrNull(node);
        return text != null ? text : defaultValue;
    }
}
