package org.cytoscape.cychat.internal.ui;

import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Status strip showing the activity label and the busy label side by side.
 */
public final class StatusStrip {

    private final JPanel view;

    public StatusStrip(JLabel activityLabel, JLabel busyLabel) {
        // Left-aligned with an 8 px gap between the labels; the empty border pads the sides and
        // bottom only.
        view = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        view.setOpaque(false);
        view.setBorder(BorderFactory.createEmptyBorder(0, 12, 4, 12));
        view.add(activityLabel);
        view.add(busyLabel);
    }

    public JPanel getView() { return view; }
}
