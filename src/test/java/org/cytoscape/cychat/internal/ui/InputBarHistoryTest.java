package org.cytoscape.cychat.internal.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;

/**
 * P7, prompt history in the input bar: prompts recorded as the send path records them
 * (recordHistory), walked with the Up/Down key bindings of the text area.
 */
class InputBarHistoryTest {

    private static void press(JTextArea area, int keyCode) {
        Object name = area.getInputMap(JComponent.WHEN_FOCUSED).get(KeyStroke.getKeyStroke(keyCode, 0));
        area.getActionMap().get(name).actionPerformed(new ActionEvent(area, ActionEvent.ACTION_PERFORMED, ""));
    }

    @Test
    void upAndDownWalkHistoryWithoutBlanksOrRepeats() {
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
}
