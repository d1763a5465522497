/*
 * Drives a ChatPanel and a ChatRequestController through Swing, polling the component tree with
 * the tree and awaitTranscript helpers from ChatSwitchingTest. Each panel test points user.home at
 * a temporary directory that is kept afterwards, builds AppPreferences there and shuts the panel
 * down in finally. The last test builds its own controller with a two-thread pool and a scripted
 * agent, to check that Stop reaches the newest request while an earlier one is still running.
 */
package org.cytoscape.cychat.internal.ui;

import static org.cytoscape.cychat.internal.ui.ChatSwitchingTest.awaitTranscript;
import static org.cytoscape.cychat.internal.ui.ChatSwitchingTest.tree;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.cytoscape.cychat.internal.OllamaStandIn;
import org.cytoscape.cychat.internal.context.VariableStore;
import org.cytoscape.cychat.internal.runtime.AppPreferences;
import org.cytoscape.cychat.internal.session.SessionService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * P1, ask the agent from the panel: the request is sent with the Send button, the model's
 * run_python call waits on the approval bubble, runs in the Python sandbox once approved, and its
 * output comes back to the model and into the answer. Runs against the Ollama stand-in.
 */
class ChatPanelAskTest {

    // Not deleted afterwards: the app's background memory writes may still land in it.
    @TempDir(cleanup = CleanupMode.NEVER)
    Path home;

    @Test
    void approvedPythonRunsAndItsOutputReachesTheAnswer() throws Exception {
        try (OllamaStandIn ollama = new OllamaStandIn()) {
            System.setProperty("user.home", home.toString());
            AppPreferences prefs = new AppPreferences(home.resolve("config"), null, null);
            prefs.setAgentProvider("ollama");
            prefs.setAgentModelForProvider("ollama", "stub-model");
            prefs.setAgentOllamaBaseUrl(ollama.url());
            prefs.acknowledgePrivacyNotice();
            // With auto-approval off, the run_python call stops at an Approve button instead of
            // running straight away.
            prefs.setAutoApprovePython(false);
            ChatPanel panel = new ChatPanel(prefs, new VariableStore(home.resolve("vars.json")));
            try {
                // The first RoundIconButton in tree order is taken to be Send.
                AbstractButton send = (AbstractButton) find(panel, RoundIconButton.class);
                // Waits up to 300 × 100 ms, 30 s, for Send to become enabled.
                for (int i = 0; i < 300 && !send.isEnabled(); i++) {
                    Thread.sleep(100);
                }
                SwingUtilities.invokeAndWait(() -> {
                    // reduce keeps the last match, so the input is the last editable text area in
                    // depth-first order.
                    JTextArea input = (JTextArea) tree(panel).filter(c -> c instanceof JTextArea
                            && ((JTextArea) c).isEditable()).reduce((first, last) -> last).orElseThrow();
                    // The fenced block prints "answer is 42", which is what the transcript is
                    // later searched for.
                    input.setText("run this\n```python\nanswer = 6 * 7\nprint('answer is', answer)\n```");
                    send.doClick();
                });
                // The code waits on the approval bubble until Approve is clicked.
                AbstractButton approve = null;
                // Polls up to 30 s; if no Approve button appears, approve stays null and
                // approve::doClick throws NullPointerException.
                for (int i = 0; i < 300 && approve == null; i++) {
                    Thread.sleep(100);
                    approve = (AbstractButton) tree(panel).filter(c -> c instanceof AbstractButton
                            && "Approve".equals(((AbstractButton) c).getText())).findFirst().orElse(null);
                }
                SwingUtilities.invokeAndWait(approve::doClick);
                awaitTranscript(panel, "is 42");
            } finally {
                panel.shutdownForBundleStop();
            }
        }
    }

    @Test
    void finalReplyUnderTheCyChatLabelShowsTheTraceNarrative() throws Exception {
        // No provider is set; this test only feeds messages in through the command methods.
        System.setProperty("user.home", home.toString());
        AppPreferences prefs = new AppPreferences(home.resolve("config"), null, null);
        prefs.acknowledgePrivacyNotice();
        ChatPanel panel = new ChatPanel(prefs, new VariableStore(home.resolve("vars.json")));
        try {
            // Waiting for the welcome text first means the startup replay has finished before the
            // messages are added.
            awaitTranscript(panel, "Welcome to CyChat!");
            panel.appendUserMessageFromCommand("what changed?");
            // A debug message carrying TRACE_PAYLOAD JSON with narrative_markdown comes before the
            // final CyChat reply; the narrative must show in the transcript.
            panel.appendChatFromCommand("debug", "TRACE_PAYLOAD {\"narrative_markdown\":\"Narrated answer\"}");
            panel.appendChatFromCommand("CyChat", "raw answer");
            awaitTranscript(panel, "Narrated answer");
        } finally {
            panel.shutdownForBundleStop();
        }
    }

    @Test
    void stopAfterResendCancelsTheNewRequestWhileTheOldOneStillUnwinds() throws Exception {
        System.setProperty("user.home", home.toString());
        AppPreferences prefs = new AppPreferences(home.resolve("config"), null, null);
        prefs.setAgentProvider("ollama");
        // Two fixed threads, so the second request can run beside the still-blocked first one.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        CountDownLatch firstStarted = new CountDownLatch(1);
        CountDownLatch firstRelease = new CountDownLatch(1);
        CountDownLatch secondStarted = new CountDownLatch(1);
        CountDownLatch secondInterrupted = new CountDownLatch(1);
        InputBar input = new InputBar(() -> { });
        // The agent factory returns a lambda that branches on the user text; the trailing
        // callbacks do nothing.
        ChatRequestController requests = new ChatRequestController(input, prefs, null,
                new SessionService(home.resolve("chats"), new ObjectMapper()), executor,
                () -> (user, key, id, provider, config, meta, vars, observer) -> {
                    if ("one".equals(user)) {
                        // The old task ignores the stop for a while, as a turn still unwinding does.
                        firstStarted.countDown();
                        // Swallows each interrupt and waits again until firstRelease opens, so the
                        // first task outlives the Stop.
                        while (firstRelease.getCount() > 0) {
                            try {
                                firstRelease.await();
                            } catch (InterruptedException stillUnwinding) {
                                // keeps waiting
                            }
                        }
                        return "";
                    }
                    secondStarted.countDown();
                    try {
                        // Only an interrupt ends this 30 s sleep early and counts down
                        // secondInterrupted.
                        Thread.sleep(30_000);
                    } catch (InterruptedException stopped) {
                        secondInterrupted.countDown();
                    }
                    return "";
                }, () -> { }, text -> { }, (who, text) -> { }, () -> { }, () -> { });
        try {
            // Sent on the event thread, as a click would be.
            SwingUtilities.invokeAndWait(() -> { input.setText("one"); requests.onSend(); });
            assertTrue(firstStarted.await(10, TimeUnit.SECONDS));
            // Stop and resend in one event, so the second request starts while the first is still
            // blocked.
            SwingUtilities.invokeAndWait(() -> { requests.stopCurrentRequest(); input.setText("two"); requests.onSend(); });
            assertTrue(secondStarted.await(10, TimeUnit.SECONDS));
            firstRelease.countDown();
            // Polls up to 200 × 50 ms, 10 s, until the pool reports one finished task, the old
            // request.
            for (int i = 0; i < 200 && executor.getCompletedTaskCount() < 1; i++) {
                Thread.sleep(50);
            }
            // This Stop comes after the old task ended and must still interrupt the second
            // request.
            SwingUtilities.invokeAndWait(requests::stopCurrentRequest);
            assertTrue(secondInterrupted.await(10, TimeUnit.SECONDS), "stop never reached the new request");
        } finally {
            // shutdownNow interrupts whatever is still running.
            executor.shutdownNow();
        }
    }

    /**
     * The first component of the type in depth-first order; orElseThrow fails the test if there is
     * none.
     */
    private static Component find(ChatPanel panel, Class<?> type) {
        return tree(panel).filter(type::isInstance).findFirst().orElseThrow();
    }
}
