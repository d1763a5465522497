package org.cytoscape.cychat.internal.ui;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** A wrapped assistant message, laid out as a message row lays it out (BorderLayout.WEST). */
class MarkdownPaneTest {

    @Test
    void wrappedPaneAtItsCapIsNotInvalidatedByMeasuringAgain() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            MarkdownPane pane = new MarkdownPane("word ".repeat(80), () -> 200);
            JFrame frame = new JFrame();
            try {
                frame.add(pane, BorderLayout.WEST);
                frame.pack();
                Dimension laidOut = pane.getSize();
                assertEquals(200, laidOut.width);
                // Painting lays the text out at the width it is painted at, as on screen.
                BufferedImage image = new BufferedImage(laidOut.width, laidOut.height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = image.createGraphics();
                pane.paint(g);
                g.dispose();
                frame.validate();

                // The next layout pass measures the pane again; it must not queue yet another one.
                assertEquals(laidOut, pane.getPreferredSize());
                assertTrue(pane.isValid());
            } finally {
                frame.dispose();
            }
        });
    }

    @Test
    void twoCodeBlocksWithoutABlankLineBetweenThemBothShow() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (String between : new String[] {"\n", "\nthen\n"}) {
                MarkdownPane pane = new MarkdownPane("```python\nfirst()\n```" + between + "```\nsecond()\n```", () -> 300);
                String shown = assertDoesNotThrow(() -> pane.getDocument().getText(0, pane.getDocument().getLength()));
                assertTrue(shown.contains("first()") && shown.contains("second()"), shown);
            }
        });
    }
}
