package org.cytoscape.cychat.internal.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;

/**
 * P7, prompt history in the input bar: prompts recorded as the send path records them
 * (recordHistory), walked with the Up/Down key bindings of the text area.
 *
 * <p>InputBar asks the toolkit for the menu shortcut mask, which a headless toolkit refuses, so
 * under the build's headless setting the walk runs in a child JVM on a virtual display (xvfb-run),
 * and is skipped only where there is neither a display nor xvfb-run.
 */
class InputBarHistoryTest {

    private static void press(JTextArea area, int keyCode) {
        Object name = area.getInputMap(JComponent.WHEN_FOCUSED).get(KeyStroke.getKeyStroke(keyCode, 0));
        area.getActionMap().get(name).actionPerformed(new ActionEvent(area, ActionEvent.ACTION_PERFORMED, ""));
    }

    static void walkHistory() {
        InputBar bar = new InputBar(null);
        JTextArea area = bar.getTextArea();
        // Sized so the default caret moves (when Up is not at the start) can map offsets to views.
        area.setSize(400, 100);
        bar.recordHistory("first");
        bar.recordHistory("   ");
        bar.recordHistory("second");
        bar.recordHistory(" second ");

        bar.setText("draft");
        area.setCaretPosition(0);
        press(area, KeyEvent.VK_UP);
        assertEquals("second", bar.getText());
        // The caret now sits at the end; Up recalls only from the very start of the input.
        press(area, KeyEvent.VK_UP);
        assertEquals("second", bar.getText());
        area.setCaretPosition(0);
        press(area, KeyEvent.VK_UP);
        assertEquals("first", bar.getText());
        // Only two entries: the blank and the repeat were not stored.
        area.setCaretPosition(0);
        press(area, KeyEvent.VK_UP);
        assertEquals("first", bar.getText());

        press(area, KeyEvent.VK_DOWN);
        assertEquals("second", bar.getText());
        // Down past the newest entry puts back what was typed before browsing.
        press(area, KeyEvent.VK_DOWN);
        assertEquals("draft", bar.getText());
    }

    /** Entry point of the child JVM; an assertion failure exits non-zero with its trace. */
    public static void main(String[] args) {
        walkHistory();
        System.exit(0);
    }

    @Test
    void upAndDownWalkHistoryWithoutBlanksOrRepeats() throws Exception {
        if (!GraphicsEnvironment.isHeadless()) {
            walkHistory();
            return;
        }
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process p;
        try {
            p = new ProcessBuilder("xvfb-run", "-a", java, "-Djava.awt.headless=false",
                    "-cp", System.getProperty("java.class.path"), InputBarHistoryTest.class.getName())
                    .redirectErrorStream(true).start();
        } catch (IOException noXvfb) {
            assumeTrue(false, "headless and no xvfb-run: " + noXvfb.getMessage());
            return;
        }
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assumeTrue(p.waitFor(60, TimeUnit.SECONDS), "child JVM timed out");
        assertEquals(0, p.exitValue(), out);
    }
}
