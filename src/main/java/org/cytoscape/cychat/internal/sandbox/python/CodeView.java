package org.cytoscape.cychat.internal.sandbox.python;

import java.awt.Dimension;
import java.util.function.IntSupplier;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Shared viewer for code text areas: a scroll pane whose height follows the
 * code, within given bounds.
 */
final class CodeView {
  /** Room kept free inside the scroll pane for its own border padding. */
  private static final int VERTICAL_CHROME = 16;

  private CodeView() {
  }

  /**
   * Wrap {@code area} in a scroll pane whose preferred height grows with the
   * text and is clamped between {@code minHeight} and {@code maxHeight}.
   * Beyond {@code maxHeight} the pane scrolls.
   *
   * @param area        the already-configured text area.
   * @param contentWidth  supplier for the width the scroll pane should claim;
   *                    at least {@code 160} is used.
   * @param minHeight   pixel floor for the view.
   * @param maxHeight   pixel ceiling for the view.
   */
  static JScrollPane wrap(JTextArea area, IntSupplier contentWidth,
                          int minHeight, int maxHeight) {
    // With wrapping off, getLineCount matches the logical code lines the height is computed from,
    // and long lines scroll sideways.
    area.setLineWrap(false);
    JScrollPane scroll = new JScrollPane(area) {
      private static final long serialVersionUID = 1L;

      @Override
      public Dimension getPreferredSize() {
        int width = Math.max(160, contentWidth.getAsInt());
        // A floor of 14 px keeps the height sensible if font metrics report a smaller line.
        int lineHeight = Math.max(14, area.getFontMetrics(area.getFont()).getHeight());
        int lines = Math.max(1, area.getLineCount());
        // Example: 10 lines at 16 px gives 10 * 16 + 16 = 176, which is then clamped into the
        // min/max range.
        int natural = lines * lineHeight + VERTICAL_CHROME;
        // If minHeight exceeds maxHeight, maxHeight wins.
        int height = Math.min(maxHeight, Math.max(minHeight, natural));
        return new Dimension(width, height);
      }

      // Pin the pane to exactly its preferred size so the enclosing layout
      // can't stretch it.
      @Override
      public Dimension getMaximumSize() {
        return getPreferredSize();
      }
    };
    scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    // Matching the background avoids a visible band around short code.
    scroll.getViewport().setBackground(area.getBackground());
    scroll.setBackground(area.getBackground());

    // When the text changes, the preferred size changes too. Notify the
    // parent layout so reflow happens.
    area.getDocument().addDocumentListener(new DocumentListener() {
      @Override public void insertUpdate(DocumentEvent e) { scroll.revalidate(); }
      @Override public void removeUpdate(DocumentEvent e) { scroll.revalidate(); }
      @Override public void changedUpdate(DocumentEvent e) { scroll.revalidate(); }
    });
    return scroll;
  }
}
