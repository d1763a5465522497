/*
 * Checks that the model combo of the New Chat and Settings dialogs follows a provider switch,
 * including when the Ollama list asked for first arrives only after the switch. Each test opens
 * the blocking dialog through open, finds it by title with awaitDialog, changes the provider in
 * the non-editable combo, waits with settled until the editable model combo is enabled again, then
 * closes the dialog through its JOptionPane and reads show's return value from the future. The
 * holdFirst flag, the releaseFirst latch and the served counter are shared between the test thread
 * and the server's handler thread, and awaitServed orders the late answer before the assertions.
 */
package org.cytoscape.cychat.internal.ui;

import static org.cytoscape.cychat.internal.ui.ChatSwitchingTest.tree;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.cytoscape.cychat.internal.runtime.AppPreferences;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * The model list of the New Chat and Settings dialogs when the provider is switched. Ollama's list
 * comes from a small /api/tags server on 127.0.0.1 whose first answer can be held back; the other
 * providers have no key here, so their list is empty at once.
 */
class ModelDialogsTest {

    @TempDir
    Path home;

    private HttpServer tags;
    private final CountDownLatch releaseFirst = new CountDownLatch(1);
    private final AtomicInteger served = new AtomicInteger();
    /**
     * Set by the test thread and read by the server's handler thread.
     */
    private volatile boolean holdFirst;
    private AppPreferences prefs;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port, and the one it chose is read back into the
        // Ollama base URL below.
        tags = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tags.createContext("/api/tags", ex -> {
            // With holdFirst set, every request that arrives before any answer has been counted
            // waits on the latch; the 5 second bound keeps a handler that is never released from
            // blocking forever.
            if (holdFirst && served.get() == 0) {
                try { releaseFirst.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            }
            byte[] body = "{\"models\":[{\"name\":\"llama3.1:8b\"}]}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
            // Counted only after the exchange is closed, so a nonzero count means the whole answer
            // has been sent.
            served.incrementAndGet();
        });
        tags.start();
        // Preferences live under the per-test temporary directory and start out on Ollama with
        // llama3.1:8b and this server's URL.
        prefs = new AppPreferences(home.resolve("config"), null, null);
        prefs.setAgentProvider("ollama");
        prefs.setAgentModelForProvider("ollama", "llama3.1:8b");
        prefs.setAgentOllamaBaseUrl("http://127.0.0.1:" + tags.getAddress().getPort());
    }

    @AfterEach
    void stop() throws Exception {
        // Releasing first lets a handler still held on the latch finish instead of waiting out its
        // 5 seconds.
        releaseFirst.countDown();
        // A dialog left open by a failed case is closed, so show() returns.
        SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof JDialog && w.isShowing()).forEach(Window::dispose));
        tags.stop(0);
    }

    @Test
    void newChatProviderSwitchedAfterTheFirstListTakesThatProvidersModel() throws Exception {
        CompletableFuture<Object> closed = open(() -> NewSessionDialog.show(null, prefs, List.of()));
        JDialog dialog = awaitDialog("New Chat Session");
        JComboBox<?> model = settled(dialog);
        assertEquals("llama3.1:8b", model.getEditor().getItem());

        select(dialog, "anthropic");
        settled(dialog);
        assertEquals("claude-sonnet-4-6", model.getEditor().getItem());
        SwingUtilities.invokeAndWait(() -> optionPane(dialog).setValue("Cancel"));
        // Cancel makes show return null, which the future carries back.
        assertNull(closed.get(5, TimeUnit.SECONDS));
    }

    @Test
    void newChatDropsTheLateListOfTheProviderSwitchedAwayFrom() throws Exception {
        // Holding the first /api/tags answer leaves the Ollama fetch pending while the provider
        // becomes gemini.
        holdFirst = true;
        CompletableFuture<Object> closed = open(() -> NewSessionDialog.show(null, prefs, List.of()));
        JDialog dialog = awaitDialog("New Chat Session");
        select(dialog, "gemini");
        JComboBox<?> model = settled(dialog);
        // Only now does the Ollama answer go out, after gemini's empty list has already settled
        // the combo.
        releaseFirst.countDown();
        awaitServed();
        // The late Ollama list must neither replace the gemini model in the editor nor add any
        // items.
        assertEquals("gemini-2.5-flash", model.getEditor().getItem());
        assertEquals(0, model.getItemCount());
        SwingUtilities.invokeAndWait(() -> optionPane(dialog).setValue("Cancel"));
        assertNull(closed.get(5, TimeUnit.SECONDS));
    }

    @Test
    void settingsSwitchedDuringASlowFetchSavesTheNewProvidersModel() throws Exception {
        // The provider switches to anthropic while the Ollama fetch is still held, and saving must
        // keep anthropic's model in both the returned Result and the preferences.
        holdFirst = true;
        CompletableFuture<Object> closed = open(() -> SettingsDialog.show(null, prefs, "ollama", null));
        JDialog dialog = awaitDialog("CyChat Settings");
        select(dialog, "anthropic");
        settled(dialog);
        releaseFirst.countDown();
        awaitServed();

        SwingUtilities.invokeAndWait(() -> optionPane(dialog).setValue(JOptionPane.OK_OPTION));
        SettingsDialog.Result result = (SettingsDialog.Result) closed.get(5, TimeUnit.SECONDS);
        assertEquals("anthropic", result.provider);
        assertEquals("claude-sonnet-4-6", result.model);
        assertEquals("claude-sonnet-4-6", prefs.getAgentModelForProvider("anthropic"));
    }

    private static CompletableFuture<Object> open(Supplier<Object> show) {
        CompletableFuture<Object> closed = new CompletableFuture<>();
        // invokeLater, not invokeAndWait, because show blocks until the dialog closes; a modal
        // dialog keeps dispatching events meanwhile, so the test's later invokeAndWait calls still
        // run.
        SwingUtilities.invokeLater(() -> closed.complete(show.get()));
        return closed;
    }

    private static JDialog awaitDialog(String title) throws Exception {
        // Polls for about 5 seconds (100 tries, 50 ms apart) before failing.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) return (JDialog) w;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("dialog " + title + " not shown");
    }

    /** Waits until the newest model fetch has finished (the model combo is enabled again). */
    private static JComboBox<?> settled(JDialog dialog) throws Exception {
        // The first editable combo is taken as the model list; select takes the first non-editable
        // one as the provider list.
        JComboBox<?> model = combos(dialog).filter(JComboBox::isEditable).findFirst().orElseThrow();
        for (int i = 0; i < 100 && !model.isEnabled(); i++) Thread.sleep(50);
        assertTrue(model.isEnabled());
        return model;
    }

    /** Waits until the held fetch is answered, then lets its late result reach the event thread. */
    private void awaitServed() throws Exception {
        for (int i = 0; i < 100 && served.get() == 0; i++) Thread.sleep(50);
        // The fixed 500 ms sleep gives the dialog's fetch time to read the answer and post its
        // result; the empty invokeAndWait returns only after everything already queued on the
        // event thread has run.
        Thread.sleep(500);
        SwingUtilities.invokeAndWait(() -> { });
    }

    private static void select(JDialog dialog, String provider) throws Exception {
        SwingUtilities.invokeAndWait(() -> combos(dialog).filter(c -> !c.isEditable()).findFirst().orElseThrow()
                .setSelectedItem(provider));
    }

    private static Stream<JComboBox<?>> combos(Container root) {
        // Narrows the component stream from ChatSwitchingTest.tree to the combo boxes.
        return tree(root).filter(JComboBox.class::isInstance).map(c -> (JComboBox<?>) c);
    }

    private static JOptionPane optionPane(JDialog dialog) {
        // The tests close the dialog by setting this pane's value, as a button press would.
        return (JOptionPane) tree(dialog).filter(JOptionPane.class::isInstance).findFirst().orElseThrow();
    }
}
