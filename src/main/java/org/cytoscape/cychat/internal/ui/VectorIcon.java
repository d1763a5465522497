/*
 * Draws square line icons at any pixel size from coordinates given as fractions of that size, so
 * one instance scales without image assets. paintIcon sets antialiasing, the colour and a
 * round-capped stroke of about a tenth of the size, then switches on the kind to a static painter
 * that draws from the x, y origin. themeForeground supplies a muted default colour by blending the
 * look-and-feel label colour toward the panel background.
 */
package org.cytoscape.cychat.internal.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Icon;
import javax.swing.UIManager;

public final class VectorIcon implements Icon {
    /**
     * Each kind has one case in paintIcon's switch; a kind with no case would paint nothing.
     */
    public enum Kind { PLUS, GEAR, DOWNLOAD, CODE, PENCIL, ELLIPSIS, SEND, STOP }

    private final Kind kind;
    private final int size;
    private final Color color;

    public VectorIcon(final Kind kind, final int sizePx, final Color color) {
        this.kind = kind;
        this.size = sizePx;
        this.color = color;
    }

    /**
     * Mixes 65% label foreground with 35% panel background. A missing label colour falls back to
     * dark grey, and a missing background returns the foreground unblended.
     */
    public static Color themeForeground() {
        Color fg = UIManager.getColor("Label.foreground");
        final Color bg = UIManager.getColor("Panel.background");
        if (fg == null) {
            fg = Color.DARK_GRAY;
        }
        if (bg == null) {
            return fg;
        }
        return blend(fg, bg, 0.65f);
    }

    /**
     * Mixes each channel linearly; for example, fg 0 and bg 255 at weight 0.65 give round(89.25) =
     * 89. Alpha is dropped, so the result is opaque.
     */
    private static Color blend(final Color fg, final Color bg, final float fgWeight) {
        final float bw = 1f - fgWeight;
        final int r = Math.round(fg.getRed() * fgWeight + bg.getRed() * bw);
        final int g = Math.round(fg.getGreen() * fgWeight + bg.getGreen() * bw);
        final int b = Math.round(fg.getBlue() * fgWeight + bg.getBlue() * bw);
        return new Color(r, g, b);
    }

    @Override
    public int getIconWidth() { return this.size; }
    @Override
    public int getIconHeight() { return this.size; }

    @Override
    public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
        // Works on a copy so that the hints, colour and stroke do not carry over to the caller's
        // Graphics; the copy is disposed at the end.
        final Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g2.setColor(this.color);

        // At least 1.3 px: a 20 px icon gets a 2 px stroke and a 12 px icon gets 1.3.
        final float stroke = Math.max(1.3f, this.size / 10f);
        g2.setStroke(new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        final float s = this.size;
        switch (this.kind) {
            case PLUS -> paintPlus(g2, x, y, s);
            case GEAR -> paintGear(g2, x, y, s);
            case DOWNLOAD -> paintDownload(g2, x, y, s);
            case CODE -> paintCode(g2, x, y, s);
            case PENCIL -> paintPencil(g2, x, y, s);
            case ELLIPSIS -> paintEllipsis(g2, x, y, s);
            case SEND -> paintSend(g2, x, y, s);
            case STOP -> paintStop(g2, x, y, s);
        }
        g2.dispose();
    }

    /**
     * Two strokes extend 30% of the size each way from the centre, so the cross spans 60% of the
     * icon.
     */
    private static void paintPlus(final Graphics2D g2, final int x, final int y, final float s) {
        final float cx = x + s / 2f;
        final float cy = y + s / 2f;
        final float len = s * 0.30f;
        g2.draw(new Line2D.Float(cx - len, cy, cx + len, cy));
        g2.draw(new Line2D.Float(cx, cy - len, cx, cy + len));
    }

    private static void paintGear(final Graphics2D g2, final int x, final int y, final float s) {
        final float cx = x + s / 2f;
        final float cy = y + s / 2f;
        final float rOuter = s * 0.46f;
        final float rInner = s * 0.34f;
        final int teeth = 8;

        // Alternating outer/inner radius points form the teeth outline.
        final Path2D.Float gear = new Path2D.Float();
        final int steps = teeth * 2;
        for (int i = 0; i < steps; i++) {
            final float r = (i % 2 == 0) ? rOuter : rInner;
            // Point i sits at i/16 of a full turn, shifted back by a quarter turn so point 0 is
            // straight up and the outline starts on an outer tip.
            final double ang = (Math.PI * 2.0 * i / steps) - Math.PI / 2.0;
            final float px = cx + (float) (Math.cos(ang) * r);
            final float py = cy + (float) (Math.sin(ang) * r);
            if (i == 0) {
                gear.moveTo(px, py);
            } else {
                gear.lineTo(px, py);
            }
        }
        gear.closePath();
        g2.draw(gear);

        // The centre hole has a radius of 14% of the size, well inside the 34% inner radius of the
        // teeth.
        final float hole = s * 0.14f;
        g2.draw(new Ellipse2D.Float(cx - hole, cy - hole, hole * 2f, hole * 2f));
    }

    /**
     * Draws an open tray from 20% to 80% of the width at 84% height with sides 20% tall, plus a
     * shaft from 12% to 62% height with two 18% arrowhead strokes.
     */
    private static void paintDownload(final Graphics2D g2, final int x, final int y, final float s) {
        final float cx = x + s / 2f;
        final float trayY = y + s * 0.84f;
        final float trayL = x + s * 0.20f;
        final float trayR = x + s * 0.80f;

        g2.draw(new Line2D.Float(trayL, trayY - s * 0.20f, trayL, trayY));
        g2.draw(new Line2D.Float(trayL, trayY, trayR, trayY));
        g2.draw(new Line2D.Float(trayR, trayY, trayR, trayY - s * 0.20f));

        g2.draw(new Line2D.Float(cx, y + s * 0.12f, cx, y + s * 0.62f));
        g2.draw(new Line2D.Float(cx, y + s * 0.62f, cx - s * 0.18f, y + s * 0.44f));
        g2.draw(new Line2D.Float(cx, y + s * 0.62f, cx + s * 0.18f, y + s * 0.44f));
    }

    /**
     * Draws two chevrons spanning 20–40% and 60–80% of the width, plus a slash from the upper
     * right to the lower left between them.
     */
    private static void paintCode(final Graphics2D g2, final int x, final int y, final float s) {
        final float midY = y + s * 0.50f;
        final float topY = y + s * 0.28f;
        final float botY = y + s * 0.72f;

        final Path2D.Float lt = new Path2D.Float();
        lt.moveTo(x + s * 0.40f, topY);
        lt.lineTo(x + s * 0.20f, midY);
        lt.lineTo(x + s * 0.40f, botY);
        g2.draw(lt);

        final Path2D.Float gt = new Path2D.Float();
        gt.moveTo(x + s * 0.60f, topY);
        gt.lineTo(x + s * 0.80f, midY);
        gt.lineTo(x + s * 0.60f, botY);
        g2.draw(gt);

        g2.draw(new Line2D.Float(x + s * 0.56f, y + s * 0.22f, x + s * 0.44f, y + s * 0.78f));
    }

    /**
     * A closed five-point outline runs from the lower-left tip to the upper-right end; the extra
     * line crosses the body near that end.
     */
    private static void paintPencil(final Graphics2D g2, final int x, final int y, final float s) {
        final Path2D.Float body = new Path2D.Float();
        body.moveTo(x + s * 0.20f, y + s * 0.80f);
        body.lineTo(x + s * 0.32f, y + s * 0.56f);
        body.lineTo(x + s * 0.66f, y + s * 0.20f);
        body.lineTo(x + s * 0.80f, y + s * 0.34f);
        body.lineTo(x + s * 0.44f, y + s * 0.68f);
        body.closePath();
        g2.draw(body);
        g2.draw(new Line2D.Float(x + s * 0.58f, y + s * 0.28f, x + s * 0.72f, y + s * 0.42f));
    }

    /**
     * Three filled dots sit at a quarter, half and three quarters of the width; the radius is 7.5%
     * of the size but never below 1.1 px.
     */
    private static void paintEllipsis(final Graphics2D g2, final int x, final int y, final float s) {
        final float cy = y + s / 2f;
        final float r = Math.max(1.1f, s * 0.075f);
        final float[] fracs = new float[] { 0.25f, 0.50f, 0.75f };
        for (final float f : fracs) {
            final float cx = x + s * f;
            g2.fill(new Ellipse2D.Float(cx - r, cy - r, r * 2f, r * 2f));
        }
    }

    /**
     * Upward arrow with a shaft from 80% to 20% height and two wings of 22% drawn at 45 degrees.
     */
    private static void paintSend(final Graphics2D g2, final int x, final int y, final float s) {
        final float cx = x + s / 2f;
        final float tipY = y + s * 0.20f;
        final float baseY = y + s * 0.80f;
        final float wing = s * 0.22f;
        g2.draw(new Line2D.Float(cx, baseY, cx, tipY));
        g2.draw(new Line2D.Float(cx, tipY, cx - wing, tipY + wing));
        g2.draw(new Line2D.Float(cx, tipY, cx + wing, tipY + wing));
    }

    /**
     * Fills a rounded square inset 28% on each side, so its side is 44% of the size; a 20 px icon
     * gets an 8.8 px square at offset 5.6.
     */
    private static void paintStop(final Graphics2D g2, final int x, final int y, final float s) {
        final float inset = s * 0.28f;
        final float w = s - inset * 2f;
        final float h = w;
        final float arc = s * 0.12f;
        g2.fill(new RoundRectangle2D.Float(x + inset, y + inset, w, h, arc, arc));
    }
}
