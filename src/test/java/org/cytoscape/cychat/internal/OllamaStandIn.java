/*
 * Launches stubs/ollama/OllamaStub.java as a separate Java process on a free loopback port and
 * blocks until that port accepts connections. Tests point the Ollama base URL at url(), and close
 * destroys the process.
 */
package org.cytoscape.cychat.internal;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

/**
 * The Ollama stand-in (stubs/ollama) started as a process on a free 127.0.0.1 port, for the tests
 * that run the agent end to end.
 */
public final class OllamaStandIn implements AutoCloseable {

    private final Process process;
    private final String url;

    public OllamaStandIn() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            // Port 0 makes the OS pick a free port; the socket is closed at once so the child
            // process can bind the same number.
            port = s.getLocalPort();
        }
        url = "http://127.0.0.1:" + port;
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        process = new ProcessBuilder(java, "stubs/ollama/OllamaStub.java", "--port", Integer.toString(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Tries to connect every 100 ms, at most 300 times (about 30 seconds); the first success
        // returns, otherwise the process is destroyed and construction fails.
        for (int i = 0; i < 300; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        process.destroy();
        throw new AssertionError("Ollama stand-in did not start");
    }

    public String url() {
        return url;
    }

    @Override
    public void close() {
        process.destroy();
    }
}
