package org.cytoscape.cychat.internal.ui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;

/**
 * The transcript's column of rows: always as wide as the scroll pane's viewport, and as tall as it
 * while the content is shorter, so a centred empty state fills the view.
 */
public class ScrollableColumn extends JPanel implements Scrollable {

    public ScrollableColumn(final LayoutManager layout) {
        super(layout);
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(final Rectangle visibleRect, final int orientation, final int direction) {
        return 16;
    }

    @Override
    public int getScrollableBlockIncrement(final Rectangle visibleRect, final int orientation, final int direction) {
        return Math.max(16, visibleRect.height - 16);
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        final Container parent = getParent();
        return parent != null && getPreferredSize().height < parent.getHeight();
    }
}
