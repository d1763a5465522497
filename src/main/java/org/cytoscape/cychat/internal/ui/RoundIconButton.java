/*
 * Draws a fixed 30-pixel circle behind the button's own content. The fill uses the theme's
 * activityLlm colour, made translucent when the button is disabled and darker while it is pressed.
 * The normal JButton painting then runs on top, with its content fill and border turned off.
 */
package org.cytoscape.cychat.internal.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;

/**
 * The composer's Send/Stop button: a filled circle painted behind the white icon.
 */
public class RoundIconButton extends JButton {

    private static final int DIAMETER = 30;

    public RoundIconButton() {
        setContentAreaFilled(false);
        setBorderPainted(false);
        setFocusPainted(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Preferred, minimum and maximum sizes are all the same, so no layout can stretch the
        // circle into an oval.
        final Dimension size = new Dimension(DIAMETER, DIAMETER);
        setPreferredSize(size);
        setMinimumSize(size);
        setMaximumSize(size);
    }

    @Override
    protected void paintComponent(final Graphics g) {
        final Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Color fill = Theme.get().activityLlm;
            if (!isEnabled()) {
                fill = new Color(fill.getRed(), fill.getGreen(), fill.getBlue(), 90);
            } else if (getModel().isPressed()) {
                fill = fill.darker();
            }
            g2.setColor(fill);
            // A one-pixel margin on each side keeps the anti-aliased edge inside the bounds: at
            // 30x30 the circle is 28 wide and drawn from (1,1).
            final int d = Math.min(getWidth(), getHeight()) - 2;
            g2.fillOval((getWidth() - d) / 2, (getHeight() - d) / 2, d, d);
        } finally {
            g2.dispose();
        }
        super.paintComponent(g);
    }
}
