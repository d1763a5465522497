package org.cytoscape.cychat.internal.sandbox.python;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The approval row driven through its own buttons, as the user does in the transcript. */
class RunPythonApprovalRowTest {

    @Test
    void approveAfterCancelledEditShowsTheCodeThatRuns() throws Exception {
        RunPythonApprovalRow row = RunPythonApprovalRow.create("print('orig')");
        SwingUtilities.invokeAndWait(() -> {
            click(row, "Edit");
            shown(row.getRow(), JTextArea.class).get(0).setText("print('EDITED')");
            click(row, "Cancel");
            click(row, "Approve");
        });
        assertEquals("print('orig')", row.getFuture().get(5, TimeUnit.SECONDS).finalCode());
        // The resolved card is built in a later event; this waits for it, then expands the code.
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> click(row, "▸ Show code"));
        SwingUtilities.invokeAndWait(() -> {
            List<String> labels = new ArrayList<>();
            shown(row.getRow(), JLabel.class).forEach(l -> labels.add(l.getText()));
            assertEquals(List.of("Approved", "print('orig')"), labels);
            assertEquals("print('orig')", shown(row.getRow(), JTextArea.class).get(0).getText());
        });
    }

    private static void click(RunPythonApprovalRow row, String text) {
        shown(row.getRow(), AbstractButton.class).stream()
                .filter(b -> text.equals(b.getText())).findFirst().orElseThrow().doClick();
    }

    /** Components of the given type in the visible card (hidden cards are skipped). */
    private static <T> List<T> shown(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (!c.isVisible()) continue;
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container k) found.addAll(shown(k, type));
        }
        return found;
    }
}
