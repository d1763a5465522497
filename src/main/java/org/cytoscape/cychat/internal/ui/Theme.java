/*
 * Builds one shared palette of chat UI colours from the Look & Feel's panel background and label
 * foreground. The first call to `get` derives a `Palette` under double-checked locking and keeps
 * it in a volatile field, and `reload` clears that field so the next `get` derives it again.
 * `derive` picks the dark or light branch by the luminance of the panel background. The dark
 * branch computes most surfaces with `lift` and `mix` from the base surface, while the light
 * branch uses mostly fixed RGB values. All helpers clamp channels to 0..255.
 */
package org.cytoscape.cychat.internal.ui;

import java.awt.Color;

import javax.swing.UIManager;

// Central colour palette for the chat UI. Derived once from the active Look & Feel's
// `Panel.background`: a dark variant when that colour is dark, otherwise a light one.
public final class Theme {

    /**
     * Only the static members are meant to be used, so the constructor is private.
     */
    private Theme() {}

    /**
     * Holds an immutable set of colours; its constructor is private, so only `derive` can create
     * one.
     */
    public static final class Palette {
        /**
         * True when the panel background's luminance is below 0.5; it records which branch of
         * `derive` produced the colours.
         */
        public final boolean dark;

        // Surfaces and text.
        public final Color surface;
        public final Color text;
        public final Color mutedText;

        // Chat bubbles (by role) + inline code.
        public final Color userBubbleBg, userBubbleBorder;
        public final Color assistantBubbleBg, assistantBubbleBorder;
        public final Color systemBubbleBg, systemBubbleBorder;
        public final Color errorBubbleBg, errorBubbleBorder;
        public final Color codeBg;

        // Approval card (card → code blocks).
        public final Color approvalBg, approvalBorder;
        public final Color approvalCodeBg, approvalCodeBorder;
        public final Color approvalHeading;

        // Network card.
        public final Color networkLineBg, networkText;

        // Python card.
        public final Color pythonBg, pythonBorder;
        public final Color pythonCodeBg, pythonCodeBorder;
        public final Color pythonHeading;

        // Success / failure chips.
        public final Color successChipBg, successChipFg;
        public final Color failureChipBg, failureChipFg;

        // Activity LED.
        public final Color working, waiting, error;

        // Marker dots for LLM and Python activity.
        public final Color activityLlm, activityPython;

        /**
         * Every argument is a `Color` passed by position in the order of the field groups.
         * Swapping two arguments in `derive` still compiles and silently exchanges their colours.
         */
        private Palette(boolean dark, Color surface, Color text, Color mutedText,
                        Color userBubbleBg, Color userBubbleBorder,
                        Color assistantBubbleBg, Color assistantBubbleBorder,
                        Color systemBubbleBg, Color systemBubbleBorder,
                        Color errorBubbleBg, Color errorBubbleBorder,
                        Color codeBg,
                        Color approvalBg, Color approvalBorder,
                        Color approvalCodeBg, Color approvalCodeBorder, Color approvalHeading,
                        Color networkLineBg, Color networkText,
                        Color pythonBg, Color pythonBorder,
                        Color pythonCodeBg, Color pythonCodeBorder, Color pythonHeading,
                        Color successChipBg, Color successChipFg,
                        Color failureChipBg, Color failureChipFg,
                        Color working, Color waiting, Color error,
                        Color activityLlm, Color activityPython) {
            this.dark = dark;
            this.surface = surface; this.text = text; this.mutedText = mutedText;
            this.userBubbleBg = userBubbleBg; this.userBubbleBorder = userBubbleBorder;
            this.assistantBubbleBg = assistantBubbleBg; this.assistantBubbleBorder = assistantBubbleBorder;
            this.systemBubbleBg = systemBubbleBg; this.systemBubbleBorder = systemBubbleBorder;
            this.errorBubbleBg = errorBubbleBg; this.errorBubbleBorder = errorBubbleBorder;
            this.codeBg = codeBg;
            this.approvalBg = approvalBg; this.approvalBorder = approvalBorder;
            this.approvalCodeBg = approvalCodeBg; this.approvalCodeBorder = approvalCodeBorder;
            this.approvalHeading = approvalHeading;
            this.networkLineBg = networkLineBg; this.networkText = networkText;
            this.pythonBg = pythonBg; this.pythonBorder = pythonBorder;
            this.pythonCodeBg = pythonCodeBg; this.pythonCodeBorder = pythonCodeBorder;
            this.pythonHeading = pythonHeading;
            this.successChipBg = successChipBg; this.successChipFg = successChipFg;
            this.failureChipBg = failureChipBg; this.failureChipFg = failureChipFg;
            this.working = working; this.waiting = waiting; this.error = error;
            this.activityLlm = activityLlm; this.activityPython = activityPython;
        }

        /** Lowercase `#rrggbb` hex string, ignoring alpha. */
        public String hex(Color c) {
            // Example: `Color(64,110,200)` gives "#406ec8". Alpha is dropped, so a translucent
            // colour and its opaque form produce the same string.
            return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
        }
    }

    /**
     * Volatile so that the unsynchronized read in `get` sees a fully built `Palette` when another
     * thread has just published it.
     */
    private static volatile Palette cached;

    /**
     * Reads the field once without locking. On null it locks and reads again, so threads racing on
     * a null field do not each publish their own palette.
     */
    public static Palette get() {
        Palette p = cached;
        if (p == null) {
            synchronized (Theme.class) {
                p = cached;
                if (p == null) { p = derive(); cached = p; }
            }
        }
        // Returns the local copy and does not read `cached` again, so a `reload` running at the
        // same moment cannot make this call return null.
        return p;
    }

    /** Force a re-derive on the next {@link #get()}. */
    public static void reload() { cached = null; }

    /**
     * Reads `UIManager` each time it runs, so calling `reload()` after a Look & Feel change and
     * then `get()` picks up the new colours.
     */
    private static Palette derive() {
        // Fall back to a light grey when `Panel.background` is absent.
        Color panelBg = orDefault(UIManager.getColor("Panel.background"), new Color(0xF2F2F2));
        // `Label.foreground` is used for body text; fall back to a near-black.
        Color baseFg = orDefault(UIManager.getColor("Label.foreground"), new Color(0x1E1E1E));
        // Example: the 0xF2F2F2 fallback gives 242/255 ≈ 0.95, which is light. A panel of
        // (60,63,65) gives (17.94+36.98+7.41)/255 ≈ 0.24, which is dark.
        boolean dark = luminance(panelBg) < 0.5;
        // Dark example: (60,63,65) lifts to (66,69,71). A light theme always uses white, whatever
        // the panel colour is. Muted text then puts weight 0.55 on the foreground: 30·0.55 +
        // 255·0.45 ≈ 131 per channel.
        Color surface = dark ? lift(panelBg, 6) : Color.WHITE;
        // Muted text as a neutral mix of the foreground and the surface.
        Color muted = blend(baseFg, surface, 0.55f);

        // Dark surfaces follow the panel shade through `lift` and `mix`. Example: the error
        // bubble's red channel on (66,69,71) is 192·0.22 + 66·0.78 ≈ 94.
        if (dark) {
            return new Palette(true,
                surface,
                baseFg,
                muted,
                lift(surface, 22), lift(surface, 38),      // user bubble surface + stronger hairline
                lift(surface, 10), lift(surface, 26),      // assistant bubble
                lift(surface, 8),  lift(surface, 20),      // system bubble
                mix(surface, new Color(0xC0392B), 0.22f), new Color(0xA5503F),
                lift(surface, 18),
                mix(surface, new Color(0xE8A317), 0.16f), new Color(0x8A6A2A),
                mix(surface, new Color(0xE8A317), 0.09f), new Color(0x6E5524), new Color(0xE8C271),
                mix(surface, new Color(0xC0392B), 0.3f), new Color(0xE88C7D),
                mix(surface, new Color(0x3B82F6), 0.14f), new Color(0x3A5A85),
                mix(surface, new Color(0x3B82F6), 0.08f), new Color(0x33506F), new Color(0x8CB4F0),
                mix(surface, new Color(0x2E7D32), 0.24f), new Color(0x9BD79E),
                mix(surface, new Color(0xC0392B), 0.24f), new Color(0xF0A79B),
                muted, new Color(0xE0A93B), new Color(0xE3796B),
                new Color(0x7FA8F0), new Color(0x7CC98A));
        }
        // Only surface (white), text and muted text depend on the Look & Feel here. Every other
        // colour is a fixed constant.
        return new Palette(false,
            surface,
            baseFg,
            muted,
            new Color(230, 230, 230), new Color(200, 200, 200),
            new Color(248, 248, 248), new Color(220, 220, 220),
            new Color(250, 250, 250), new Color(235, 235, 235),
            new Color(255, 235, 235), new Color(220, 120, 120),
            new Color(240, 240, 240),
            new Color(255, 248, 225), new Color(230, 200, 120),
            new Color(250, 245, 230), new Color(210, 180, 100), new Color(120, 85, 10),
            new Color(255, 224, 224), new Color(160, 30, 30),
            new Color(238, 244, 252), new Color(150, 180, 220),
            new Color(248, 250, 255), new Color(190, 210, 240), new Color(40, 70, 130),
            new Color(230, 242, 230), new Color(30, 100, 30),
            new Color(245, 230, 230), new Color(140, 40, 40),
            new Color(130, 130, 130), new Color(190, 120, 0), new Color(170, 50, 50),
            new Color(64, 110, 200),   // activityLlm
            new Color(30, 130, 60));   // activityPython
    }

    /** Relative luminance, 0 (dark) … 1 (light). */
    static double luminance(Color c) {
        // Uses the well-known Rec. 601 luma weights, which add up to 1, so black maps to 0 and
        // white maps to 1.
        return (0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue()) / 255.0;
    }

    /** Raise each channel by `amount`, clamped to 0..255. */
    static Color lift(Color c, int amount) {
        // A negative amount darkens the colour. Clamping means (250,250,250) lifted by 22 becomes
        // pure white, so surfaces that are already near white lose the lift.
        return new Color(clamp(c.getRed() + amount),
                         clamp(c.getGreen() + amount),
                         clamp(c.getBlue() + amount));
    }

    /** Linear blend `a`*w + `b`*(1-w). */
    static Color blend(Color a, Color b, float w) {
        // With w = 1 the result is `a`, and with w = 0 it is `b`. When w is outside 0..1 the
        // result extrapolates, and the clamp holds it to a valid channel.
        float iw = 1f - w;
        return new Color(clamp(Math.round(a.getRed() * w + b.getRed() * iw)),
                         clamp(Math.round(a.getGreen() * w + b.getGreen() * iw)),
                         clamp(Math.round(a.getBlue() * w + b.getBlue() * iw)));
    }

    /** Tint a surface toward an accent by `accentWeight`. */
    static Color mix(Color base, Color accent, float accentWeight) {
        // The arguments are reordered, so the result is accent·weight + base·(1−weight). Example:
        // a weight of 0.22 keeps 78% of the base.
        return blend(accent, base, accentWeight);
    }

    /**
     * Keeps the values passed to `Color` in range, because the constructor throws
     * `IllegalArgumentException` for channels outside 0..255.
     */
    private static int clamp(int v) { return Math.max(0, Math.min(255, v)); }

    /**
     * `UIManager.getColor` returns null when the key is absent, and this substitutes the given
     * fallback.
     */
    private static Color orDefault(Color c, Color fallback) {
        return c != null ? c : fallback;
    }
}
