package org.cytoscape.cychat.internal.ui;

import static org.cytoscape.cychat.internal.ui.ChatSwitchingTest.awaitTranscript;
import static org.cytoscape.cychat.internal.ui.ChatSwitchingTest.tree;

import java.awt.Component;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.cytoscape.cychat.internal.OllamaStandIn;
import org.cytoscape.cychat.internal.context.VariableStore;
import org.cytoscape.cychat.internal.runtime.AppPreferences;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * P1, ask the agent from the panel: the request is sent with the Send button, the model's
 * run_python call waits on the approval bubble, runs in the Python sandbox once approved, and its
 * output comes back to the model and into the answer. Runs against the Ollama stand-in.
 */
class ChatPanelAskTest {

    @TempDir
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
            prefs.setAutoApprovePython(false);
            ChatPanel panel = new ChatPanel(prefs, new VariableStore(home.resolve("vars.json")));
            try {
                AbstractButton send = (AbstractButton) find(panel, RoundIconButton.class);
                for (int i = 0; i < 300 && !send.isEnabled(); i++) {
                    Thread.sleep(100);
                }
                SwingUtilities.invokeAndWait(() -> {
                    JTextArea input = (JTextArea) tree(panel).filter(c -> c instanceof JTextArea
                            && ((JTextArea) c).isEditable()).reduce((first, last) -> last).orElseThrow();
                    input.setText("run this\n```python\nanswer = 6 * 7\nprint('answer is', answer)\n```");
                    send.doClick();
                });
                // The code waits on the approval bubble until Approve is clicked.
                AbstractButton approve = null;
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

    private static Component find(ChatPanel panel, Class<?> type) {
        return tree(panel).filter(type::isInstance).findFirst().orElseThrow();
    }
}
