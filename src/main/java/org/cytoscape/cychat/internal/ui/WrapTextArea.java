/*
 * Read-only, word-wrapping, transparent text area that sizes itself to its content, up to a width
 * read from a supplier at each layout. getPreferredSize measures the widest line, caps that width,
 * then lets JTextArea compute the wrapped height at it. getMaximumSize returns the same size so
 * that stretching layouts keep the area at its preferred size.
 */
package org.cytoscape.cychat.internal.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.util.function.IntSupplier;

import javax.swing.JTextArea;
import javax.swing.text.Caret;
import javax.swing.text.DefaultCaret;

public final class WrapTextArea extends JTextArea {
    private static final long serialVersionUID = 1L;

    private final transient IntSupplier maxWidth;

    public WrapTextArea(final String text, final IntSupplier maxWidth) {
        super(text == null ? "" : text);
        this.maxWidth = maxWidth;

        this.setEditable(false);
        this.setFocusable(true);
        this.setLineWrap(true);
        this.setWrapStyleWord(true);
        this.setOpaque(false);
        this.setBorder(null);
        this.setMargin(new Insets(0, 0, 0, 0));
        this.setAlignmentX(Component.LEFT_ALIGNMENT);

        final Caret caret = this.getCaret();
        if (caret instanceof DefaultCaret defaultCaret) {
            // NEVER_UPDATE stops the caret from moving with text changes, so it does not scroll
            // the enclosing view.
            defaultCaret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        }
    }

    @Override
    public Dimension getPreferredSize() {
        // A floor of 60 px keeps a usable width when the supplier reports zero before the first
        // layout.
        final int cap = Math.max(60, this.maxWidth.getAsInt());
        final FontMetrics fm = this.getFontMetrics(this.getFont());

        // Shrink to the widest line, but never beyond the supplied cap.
        int widestLogical = 1;
        for (final String line : this.getText().split("\n", -1)) {
            widestLogical = Math.max(widestLogical, fm.stringWidth(line));
        }

        // Example: a widest line of 300 px with a 680 px cap gives 302; a 900 px line gives 680
        // and the text wraps. setSize fixes this width so the superclass computes the wrapped
        // height for it.
        final int width = Math.min(widestLogical + 2, cap);
        this.setSize(width, Short.MAX_VALUE);
        final int height = super.getPreferredSize().height;
        return new Dimension(width, height);
    }

    @Override
    public Dimension getMaximumSize() {
        return this.getPreferredSize();
    }
}
