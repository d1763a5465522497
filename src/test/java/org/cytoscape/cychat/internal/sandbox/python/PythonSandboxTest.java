/*
 * Runs ShellExecutor.executePython against one ScriptRunnerManager set up for the whole class,
 * covering one-shot runs, runs through a PersistentPythonRunner, and the discovery probe script
 * talking to a local HTTP server. installRunner points user.home at a class-wide temporary
 * directory, makes sure the runner file sits beside the checksum manifest, initialises the manager
 * and creates the session workspace. Every test then shares srm and workspace. runUserCode and
 * runAgentCode fix the two call shapes, so each test varies only the code and the timeout.
 */
package org.cytoscape.cychat.internal.sandbox.python;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.cytoscape.cychat.internal.context.PromptLoader;
import org.cytoscape.cychat.internal.context.SessionState;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Python through the bundled script-runner the way the app does: one-shot runs as
 * ChatPanelNotebookActions and the discovery pre-warm call ShellExecutor, and the persistent
 * worker as ProviderToolDispatcher calls it. Needs python3 on PATH.
 */
class PythonSandboxTest {

    /**
     * A relative path, resolved against the working directory; the checksum test hashes this same
     * file.
     */
    private static final String RUNNER_STUB = "stubs/script-runner/script-runner-linux-x86_64";

    /**
     * Static, so the directory outlives single tests and can back the shared runner.
     */
    @TempDir
    static Path home;
    private static String savedHome;
    /**
     * Set only in installRunner and shared by every test.
     */
    private static ScriptRunnerManager srm;
    private static Path workspace;

    @BeforeAll
    static void installRunner() throws Exception {
        // AppPaths writes under user.home; keep it out of the real home.
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        // The Maven build copies the runner stand-in next to the other python/ resources; a plain
        // copy of src/main/resources (check.sh) lacks it, so it is added the same way here.
        URL manifest = ScriptRunnerManager.class.getClassLoader()
                .getResource(ScriptRunnerManager.CHECKSUM_RESOURCE_PATH);
        // Path.of on the resource URI works only when resources are plain files on disk;
        // resolveSibling puts the runner in the manifest's own directory.
        Path runnerResource = Path.of(manifest.toURI()).resolveSibling("script-runner-linux-x86_64");
        // Copying only when the file is absent leaves any runner the build already placed
        // untouched.
        if (!Files.exists(runnerResource)) {
            Files.copy(Path.of(RUNNER_STUB), runnerResource, StandardCopyOption.REPLACE_EXISTING);
        }
        srm = new ScriptRunnerManager(home.resolve("python-runner"));
        // Extraction, checksum verification and the --help health check.
        srm.initialize();
        // The directory name s1 matches the session id used when the probe output is parsed.
        workspace = Files.createDirectories(home.resolve("sessions").resolve("s1"));
    }

    @AfterAll
    static void restoreHome() {
        // Restores the value saved before the class ran, so later test classes see the real home.
        System.setProperty("user.home", savedHome);
    }

    @Test
    void bundledRunnerMatchesItsChecksum() throws Exception {
        // Compares the hash recorded for this runner name with the hash of the stub file in the
        // source tree.
        assertEquals(ScriptRunnerManager.expectedSha256For("script-runner-linux-x86_64"),
                ScriptRunnerManager.sha256(Path.of(RUNNER_STUB)));
    }

    @Test
    void oneShotRunsPrintFailRejectAndTimeOut() {
        // 300_000 ms, five minutes, is a limit that ordinary code never reaches.
        ShellExecutor.PythonResult ok = runUserCode("x = 6 * 7\nprint(x)", 300_000L);
        assertEquals("success", ok.status, ok.stderr);
        assertEquals("42", ok.stdout.trim());

        // A runtime exception gives status error with the traceback on stderr, while rejected
        // stays false because the code parsed.
        ShellExecutor.PythonResult failed = runUserCode("def f():\n    raise ValueError('boom')\nf()", 300_000L);
        assertEquals("error", failed.status);
        assertFalse(failed.rejected);
        assertTrue(failed.stderr.startsWith("Traceback (most recent call last):"), failed.stderr);
        assertTrue(failed.stderr.contains("ValueError: boom"), failed.stderr);

        // The unclosed parenthesis fails parsing, so the run is rejected before anything executes.
        ShellExecutor.PythonResult bad = runUserCode("print('never'\n", 300_000L);
        assertTrue(bad.rejected);
        assertTrue(bad.stderr.startsWith("AST validation rejected code: SyntaxError"), bad.stderr);

        long start = System.nanoTime();
        ShellExecutor.PythonResult slow = runUserCode("import time\ntime.sleep(30)", 1_000L);
        assertEquals("timeout", slow.status);
        // 15_000_000_000 ns is 15 s, half the 30-second sleep, so the run must have been cut off
        // rather than left to finish.
        assertTrue(System.nanoTime() - start < 15_000_000_000L);
    }

    @Test
    void oneShotNotebookRunGetsTheNotebookFlag() {
        // The true flag passed by runUserCode should show up as CYCHAT_NOTEBOOK_MODE=1; an unset
        // variable would print None.
        ShellExecutor.PythonResult ok = runUserCode(
                "import os\nprint(os.environ.get('CYCHAT_NOTEBOOK_MODE'))", 300_000L);
        assertEquals("success", ok.status, ok.stderr);
        assertEquals("1", ok.stdout.trim());
    }

    @Test
    void persistentWorkerKeepsVariablesAndReportsFailures() {
        PersistentPythonRunner runner = new PersistentPythonRunner(srm);
        // The failure message is getLastFailureDetail.
        assertTrue(runner.start(), runner.getLastFailureDetail());
        try {
            // x is set here and read in the next call, which works only if both calls run in one
            // interpreter. A null timeout leaves the limit to executePython.
            assertEquals("success", runAgentCode(runner, "x = 41", null).status);
            ShellExecutor.PythonResult next = runAgentCode(runner, "print(x + 1)", null);
            assertEquals("success", next.status, next.stderr);
            assertEquals("42", next.stdout.trim());

            // json.loads('{') parses as Python but raises JSONDecodeError when run, so it is an
            // error with a traceback, not a rejection.
            ShellExecutor.PythonResult failed = runAgentCode(runner, "import json\njson.loads('{')", null);
            assertEquals("error", failed.status);
            assertTrue(failed.stderr.startsWith("Traceback (most recent call last):"), failed.stderr);
            assertTrue(failed.stderr.contains("JSONDecodeError"), failed.stderr);

            // The missing colon after the for header is a SyntaxError, caught before the worker
            // runs anything.
            ShellExecutor.PythonResult bad = runAgentCode(runner, "for i in range(3) print(i)", null);
            assertTrue(bad.rejected);
            assertTrue(bad.stderr.startsWith("AST validation rejected code: SyntaxError"), bad.stderr);

            long start = System.nanoTime();
            ShellExecutor.PythonResult slow = runAgentCode(runner, "import time\ntime.sleep(30)", 1_000L);
            assertEquals("timeout", slow.status);
            // The persistent path must end the run within 5 s, a tighter bound than in the
            // one-shot case.
            assertTrue(System.nanoTime() - start < 5_000_000_000L);
            // Still the same worker afterwards.
            assertTrue(runner.isAlive());
            // x still holds 41, so the timeout ended the code but kept the worker and its
            // variables.
            assertEquals("42", runAgentCode(runner, "print(x + 1)", null).stdout.trim());
        } finally {
            runner.stop();
        }
        assertFalse(runner.isAlive());
    }

    @Test
    void stoppedPersistentRunKeepsItsInterruptAndIsNotRunAgain() throws Exception {
        PersistentPythonRunner runner = new PersistentPythonRunner(srm);
        assertTrue(runner.start(), runner.getLastFailureDetail());
        Path runs = home.resolve("runs.txt");
        // Each execution appends one line before sleeping 3 s, so the line count tells how many
        // times the code ran.
        String code = "import time\nopen('" + runs + "', 'a').write('run\\n')\ntime.sleep(3)";
        // A one-element array lets the lambda hand a result back to the test thread.
        boolean[] keptInterrupt = {false};
        try {
            // As Stop interrupts the request thread (ChatRequestController.stopCurrentRequest).
            Thread request = new Thread(() -> {
                runAgentCode(runner, code, null);
                keptInterrupt[0] = Thread.currentThread().isInterrupted();
            });
            request.start();
            // Polls up to 100 × 100 ms, 10 s, until the file exists, so the interrupt lands while
            // the code is running.
            for (int i = 0; i < 100 && !Files.exists(runs); i++) {
                Thread.sleep(100);
            }
            request.interrupt();
            // The 30 s bound means a stuck thread fails the assertions below instead of hanging
            // the test.
            request.join(30_000);
            // Exactly one line: the interrupted request was not run a second time.
            assertEquals(1, Files.readAllLines(runs).size());
            // Read inside the thread after executePython returned, so it shows the interrupt flag
            // was still set.
            assertTrue(keptInterrupt[0]);
        } finally {
            runner.stop();
        }
    }

    @Test
    void discoveryProbeReadsCyRestAndReportsWhenItIsDown() throws Exception {
        // Port 0 lets the system pick a free port; backlog 0 uses the system default.
        HttpServer cyrest = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Canned responses by request path: network yeast with SUID 52 is current, with 330 nodes
        // and 359 edges, and there are two styles.
        Map<String, String> answers = Map.of(
                "/v1/version", "{\"apiVersion\":\"v1\"}",
                "/v1/networks.names", "[{\"SUID\":52,\"name\":\"yeast\"}]",
                "/v1/networks/currentNetwork", "{\"data\":{\"networkSUID\":52},\"errors\":[]}",
                "/v1/networks/52/nodes/count", "{\"count\":330}",
                "/v1/networks/52/edges/count", "{\"count\":359}",
                "/v1/apply/styles", "[\"default\",\"Marquee\"]");
        cyrest.createContext("/", exchange -> {
            String body = answers.get(exchange.getRequestURI().getPath());
            // Any other path gets a 404 whose body is {}.
            byte[] bytes = (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8);
            // The exact byte count is passed, so the response goes out with a fixed length rather
            // than chunked.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        cyrest.start();
        // Built from the port actually bound, so the probe reaches this server.
        String base = "http://127.0.0.1:" + cyrest.getAddress().getPort() + "/v1";
        String probe = PromptLoader.loadResource("/python/discovery_probe.py");
        try {
            // A one-shot run with no runner, the notebook flag off and a 15 s limit.
            ShellExecutor.PythonResult up = ShellExecutor.executePython(
                    probe, 15_000L, null, workspace, srm, base, false);
            assertEquals("success", up.status, up.stderr);
            // Parses the trimmed stdout for session s1 into the cache text whose lines are checked
            // below.
            String text = SessionState.fromDiscoveryProbe("s1", up.stdout.trim(), "").toDiscoveryCacheText();
            assertTrue(text.contains("Current Network: yeast (SUID 52)"), text);
            assertTrue(text.contains("Current Network Counts: 330 nodes, 359 edges"), text);
            assertTrue(text.contains("Styles (2): default, Marquee"), text);
            assertFalse(text.contains("Discovery Error"), text);
        } finally {
            // stop(0) closes at once without waiting for open exchanges.
            cyrest.stop(0);
        }

        // Same base URL with the server gone: the probe still exits with success and reports the
        // failure in its output.
        ShellExecutor.PythonResult down = ShellExecutor.executePython(
                probe, 15_000L, null, workspace, srm, base, false);
        assertEquals("success", down.status, down.stderr);
        String text = SessionState.fromDiscoveryProbe("s1", down.stdout.trim(), "").toDiscoveryCacheText();
        assertTrue(text.contains("Discovery Error: CyREST not reachable at " + base), text);
    }

    /** As ChatPanelNotebookActions.executeUserPython runs the user's code. */
    private static ShellExecutor.PythonResult runUserCode(String code, long timeoutMs) {
        // Notebook flag on, with a fixed base URL that none of the user-code snippets contact.
        return ShellExecutor.executePython(code, timeoutMs, null, workspace, srm,
                "http://127.0.0.1:1234/v1", true);
    }

    /** As ProviderToolDispatcher.runPython runs the agent's code. */
    private static ShellExecutor.PythonResult runAgentCode(PersistentPythonRunner runner, String code, Long timeoutMs) {
        // Notebook flag off; the runner is passed so the call goes to that worker.
        return ShellExecutor.executePython(code, timeoutMs, null, workspace, srm,
                "http://127.0.0.1:1234/v1", false, runner);
    }
}
