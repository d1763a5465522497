package org.cytoscape.cychat.internal.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.util.function.IntSupplier;

import javax.swing.JEditorPane;
import javax.swing.text.Caret;
import javax.swing.text.DefaultCaret;
import javax.swing.text.View;

/** Width-constrained HTML markdown view that wraps to its max-width cap and grows vertically as content wraps. */
public final class MarkdownPane extends JEditorPane {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient because IntSupplier is not serializable, so a deserialized pane has no cap
	 * supplier.
	 */
	private final transient IntSupplier maxWidth;

	/** 
	 * @param markdown initial markdown content to render
	 * @param maxWidth supplies the current wrap cap in pixels each time the pane is measured
	 */
	public MarkdownPane(final String markdown, final IntSupplier maxWidth) {
		// Width 0 leaves the body unsized. Wrapping to the cap is done in getPreferredSize
		// instead.
		super("text/html", MarkdownRenderer.toHtml(markdown == null ? "" : markdown, 0));
		this.maxWidth = maxWidth;
		setEditable(false);
		setOpaque(false);
		setBorder(null);
		setAlignmentX(Component.LEFT_ALIGNMENT);
		Caret caret = getCaret();
		if (caret instanceof DefaultCaret defaultCaret) {
			// Stops setText from moving the caret and scrolling an enclosing viewport to it.
			defaultCaret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
		}
	}

	/** 
	 * @param markdown new markdown content to render
	 */
	public void setMarkdown(final String markdown) {
		setText(MarkdownRenderer.toHtml(markdown == null ? "" : markdown, 0));
	}

	@Override
	public Dimension getPreferredSize() {
		// Current wrap cap, never narrower than 60px
		int cap = Math.max(60, maxWidth.getAsInt());
		// Content that fits within the cap keeps its natural size
		Dimension natural = super.getPreferredSize();
		if(natural.width <= cap) return natural;
		// A pane already laid out at the cap was just measured at the width it paints at, so that
		// height stands; laying the root view out again would re-wrap and revalidate it, without end
		if (getWidth() == cap) return new Dimension(cap, natural.height);
		// Otherwise measure the wrapped height at the capped width
		View root = (getUI() == null) ? null : getUI().getRootView(this);
		if (root != null) {
			// Laying the root view out at the cap with unbounded height makes the Y span reflect
			// the wrapped lines.
			root.setSize(cap, Integer.MAX_VALUE);
			int h = (int) Math.ceil(root.getPreferredSpan(View.Y_AXIS));
			// A zero or negative span falls back to the natural height.
			if (h > 0) return new Dimension(cap, h);
		}
		return new Dimension(cap, natural.height);
	}

	@Override
	public Dimension getMaximumSize() {
		// Capping the maximum at the preferred size stops box layouts from stretching the pane
		// wider than its wrap width.
		return getPreferredSize();
	}
}
