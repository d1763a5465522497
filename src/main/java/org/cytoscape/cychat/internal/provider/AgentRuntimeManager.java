package org.cytoscape.cychat.internal.provider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.cytoscape.cychat.internal.runtime.AppPaths;
import org.cytoscape.cychat.internal.sandbox.python.ScriptRunnerManager;

/**
 * Manages the lifecycle of agent sessions and script execution.
 */
public final class AgentRuntimeManager {
    /**
     * Manages one session at a time. A failed script-runner start does not stop initialization;
     * the warning is reported when the next session starts.
     */
    private static final Logger LOG = Logger.getLogger(AgentRuntimeManager.class.getName());

    private final ScriptRunnerManager scriptRunnerManager;
    private volatile AgentSettings currentSettings;
    /** Session dir created by {@link #start(AgentSettings, String)}. */
    private volatile Path currentSessionDir;
    private final AtomicBoolean running;
    private volatile Consumer<String> statusCallback;
    private volatile String runnerInitWarning;

    /**
     * Creates a new runtime manager with its own script runner.
     */
    public AgentRuntimeManager() {
        this.scriptRunnerManager = new ScriptRunnerManager();
        this.running = new AtomicBoolean(false);
    }

    /**
     * Sets the status callback.
     *
     * @param callback Callback to receive status updates
     */
    public void setStatusCallback(Consumer<String> callback) {
        this.statusCallback = callback;
    }

    /**
     * Initializes the runtime manager, creating directories and starting script runner.
     *
     * @param settings Agent settings configuration
     * @throws Exception if initialization fails
     */
    public void initialize(AgentSettings settings) throws Exception {
        Files.createDirectories(AppPaths.getSessionsDir());
        // The sweep runs on every initialize, including from restart(). Its failures are logged at
        // FINE and never abort initialization.
        sweepStaleTempFiles();

        // A script-runner failure is turned into a warning so the manager can still start
        // sessions. A later successful initialize clears the old warning.
        try {
            scriptRunnerManager.initialize();
            runnerInitWarning = null;
        } catch (Exception e) {
            runnerInitWarning = "Script-runner unavailable: " + e.getMessage();
            LOG.log(Level.WARNING, runnerInitWarning, e);
        }
    }

    private static final List<String> TEMP_PREFIXES = List.of(
		"agent_snippet_", "agent_resource_", "persistent_worker_");
    private static final Duration STALE_TEMP_AGE = Duration.ofDays(1);

    /** Best-effort removal of app-owned temp files older than {@link #STALE_TEMP_AGE}. */
    private void sweepStaleTempFiles() {
        Path tempDir = AppPaths.getTempDir();
        if (!Files.isDirectory(tempDir)) return;
        // With a one-day age limit, a file changed 23 hours ago is kept and one changed 25 hours
        // ago is deleted. A file changed exactly at the cutoff is also deleted, because only times
        // strictly after it are kept.
        Instant cutoff = Instant.now().minus(STALE_TEMP_AGE);
        try (Stream<Path> files = Files.list(tempDir)) {
            files.filter(Files::isRegularFile).forEach(file -> {
                String name = file.getFileName().toString();
                // Only regular files with an app-owned prefix are touched. Other files and all
                // directories in the temp dir are left alone.
                if (TEMP_PREFIXES.stream().noneMatch(name::startsWith)) return;
                try {
                    if (Files.getLastModifiedTime(file).toInstant().isAfter(cutoff)) return;
                    Files.deleteIfExists(file);
                } catch (IOException ex) {
                    LOG.log(Level.FINE, "Failed to sweep stale temp file " + file, ex);
                }
            });
        } catch (IOException e) {
            LOG.log(Level.FINE, "Failed to list the temp directory for sweeping", e);
        }
    }

    /**
     * Starts a new agent session with the given settings.
     *
     * @param settings Agent settings configuration
     * @param sessionId Unique session identifier
     * @throws Exception if session start fails
     */
    public void start(AgentSettings settings, String sessionId) throws Exception {
        // Settings are stored before the directory is created. If createDirectories throws, the
        // new settings stay set while running is unchanged.
        this.currentSettings = settings;
        updateStatus("starting");

        Path sessionDir = AppPaths.getSessionsDir().resolve(sessionId);
        Files.createDirectories(sessionDir);
        this.currentSessionDir = sessionDir;

        // running becomes true only once the session directory exists.
        running.set(true);
        updateStatus("ready");
        // The warning follows "ready", so the callback receives both statuses in that order.
        if (runnerInitWarning != null) {
            updateStatus("warning: " + runnerInitWarning);
        }
    }

    /**
     * Stops the current agent session.
     */
    public void stop() {
        running.set(false);
        currentSessionDir = null;
        updateStatus("stopped");
    }

    /**
     * Restarts the agent with new settings.
     *
     * @param settings New agent settings
     * @param sessionId Session identifier
     */
    public void restart(AgentSettings settings, String sessionId) throws Exception {
        // State is cleared without sending "stopped". If initialize throws, which only the
        // directory creation can cause, the manager stays stopped.
        running.set(false);
        currentSessionDir = null;

        initialize(settings);
        start(settings, sessionId);
    }

    /**
     * Returns the current running status.
     *
     * @return true if running, false otherwise
     */
    public boolean isRunning() {
        return running.get();
    }

    /**
     * Returns the current agent settings.
     *
     * @return Current settings or null
     */
    public AgentSettings getCurrentSettings() {
        return currentSettings;
    }

    /**
     * Returns the script runner manager.
     *
     * @return Script runner manager instance
     */
    public ScriptRunnerManager getScriptRunnerManager() {
        return scriptRunnerManager;
    }

    /** Workspace directory for the current session, or the sessions root before any session starts. */
    public Path getCurrentWorkspaceDir() {
        Path s = currentSessionDir;
        return s != null ? s : AppPaths.getSessionsDir();
    }

    // --- Internal ---

    private void updateStatus(String status) {
        // The volatile field is read once, so a concurrent setStatusCallback(null) cannot null it
        // between the check and the call.
        Consumer<String> cb = statusCallback;
        if (cb != null) {
            cb.accept(status);
        }
    }

    /**
     * Removes on-disk workspaces under {@code sessions/} whose id is not in {@code liveSessionIds},
     * sparing the current session's workspace. Does nothing when {@code liveSessionIds} is null or empty.
     */
    public void reclaimOrphanWorkspaces(Set<String> liveSessionIds) {
        // Returning early on an empty set means an empty live list never deletes every workspace.
        if (liveSessionIds == null || liveSessionIds.isEmpty()) return;
        // The directory is read once, so a concurrent stop() cannot change mid-loop which
        // directory is spared.
        Path inUse = currentSessionDir;
        try (Stream<Path> dirs = Files.list(AppPaths.getSessionsDir())) {
            dirs.filter(Files::isDirectory).forEach(dir -> {
                // Only top-level directories are considered; plain files under sessions/ are kept.
                if (liveSessionIds.contains(dir.getFileName().toString())) return;
                if (inUse != null && dir.equals(inUse)) return;
                deleteRecursively(dir);
            });
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Failed to list agent session workspaces for reclaim", e);
        }
    }

    private static void deleteRecursively(Path dir) {
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order visits children before their parents, so each directory is empty by
            // the time it is deleted. Failures are logged per path and deletion carries on; a
            // parent of a failed path then fails too.
            walk
                .sorted(Comparator.reverseOrder())
                .forEach(p -> {
                    try { Files.delete(p); }
                    catch (IOException ex) {
                        Logger.getLogger(AgentRuntimeManager.class.getName())
                            .log(Level.WARNING, "Failed to delete workspace path " + p, ex);
                    }
                });
        } catch (IOException e) {
            Logger.getLogger(AgentRuntimeManager.class.getName())
                .log(Level.WARNING, "Failed to walk workspace path " + dir, e);
        }
    }
}
