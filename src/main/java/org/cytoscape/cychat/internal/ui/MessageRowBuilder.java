package org.cytoscape.cychat.internal.ui;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntSupplier;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.Timer;

import org.cytoscape.cychat.internal.runtime.AppPreferences;

/**
 * Builds chat message rows (assistant, user, system, debug, error) and
 * parses trace payloads.
 */
public final class MessageRowBuilder {

    private static final Logger LOG = Logger.getLogger(MessageRowBuilder.class.getName());
    // Own mapper, used for parsing only.
    private static final ObjectMapper SHARED_OM = new ObjectMapper();

    static final String TRACE_PAYLOAD_PREFIX = "TRACE_PAYLOAD ";
    // Width ratios: share of the usable viewport width a bubble may occupy, per row kind
    // (user, assistant, and centered debug/system rows).
    private static final double USER_WIDTH_FRACTION = 0.78;
    private static final double ASSISTANT_WIDTH_FRACTION = 0.92;
    private static final double CENTERED_WIDTH_FRACTION = 0.80;

    private static final int SIDE_GUTTER = 40;    // blank space flanking a user/assistant row
    private static final int CENTER_GUTTER = 80;  // blank space flanking a debug/system row
    private static final int BUBBLE_INSETS = 22;  // bubble padding (10 left + 10 right + 2 border)
    private static final int MIN_BUBBLE_WIDTH = 150;
    // Horizontal padding subtracted from the reported viewport width before sizing bubbles.
    private static final int COLUMN_PADDING = 20;
    // Bubble widths used before the viewport is realized.
    static final int USER_BUBBLE_MAX_WIDTH = 520;
    public static final int ASSISTANT_BUBBLE_MAX_WIDTH = 680;

    /**
     * Maximum total bubble width for a row: a fraction of the usable viewport width, kept
     * within the space left after the gutter and never narrower than
     * {@link #MIN_BUBBLE_WIDTH}. Pure function, no Swing.
     *
     * @param viewportWidth visible width of the chat scroll viewport; {@code <= 0} when the
     *                      panel isn't realized yet, in which case {@code fallback} is returned
     * @param fraction      share of the column the bubble may occupy
     * @param gutter        minimum blank space kept clear of the opposite edge
     * @param fallback      width to use before the viewport is realized
     */
    static int bubbleMaxWidth(int viewportWidth, double fraction, int gutter, int fallback) {
        // Zero or negative means the viewport isn't laid out yet, so the fixed fallback is used
        // instead of sizing against a bogus width.
        if (viewportWidth <= 0) {
            return fallback;
        }
        // Worked example for an assistant row at viewport 800: usable 780, available 740, target
        // round(780 × 0.92) = 718, result 718 and content width 696. At viewport 200: usable 180,
        // available 140 is raised to 150, target 166 is capped to 150. The 150 floor wins even
        // when it exceeds the space left beside the gutter.
        final int usable = viewportWidth - COLUMN_PADDING;
        final int available = usable - gutter;
        final int target = (int) Math.round(usable * fraction);
        return Math.max(MIN_BUBBLE_WIDTH, Math.min(target, Math.max(MIN_BUBBLE_WIDTH, available)));
    }

    /** Content width inside a bubble: the bubble width minus its insets, at least 60. */
    static int contentMaxWidth(int bubbleMax) {
        return Math.max(60, bubbleMax - BUBBLE_INSETS);
    }

    // ── Assistant bubble width + content budget ────────────────────

    /**
     * ASSISTANT bubble width. Fraction, gutter, and fallback match {@link #buildMessageRow}'s
     * assistant branch.
     */
    public static int assistantBubbleWidth(int viewportWidth) {
        return bubbleMaxWidth(viewportWidth, ASSISTANT_WIDTH_FRACTION, SIDE_GUTTER,
                ASSISTANT_BUBBLE_MAX_WIDTH);
    }

    /**
     * ASSISTANT content budget: the bubble width minus insets. Shares the
     * {@link #assistantBubbleWidth} math.
     */
    static int assistantContentWidth(int viewportWidth) {
        return contentMaxWidth(assistantBubbleWidth(viewportWidth));
    }

    /** Structured payload carried inside {@code TRACE_PAYLOAD {json}} message lines. */
    static final class TracePayload {
        final String status;
        final String narrativeMarkdown;
        final Object rawTraceJson;
        final Object traceSummaryJson;

        TracePayload(String status, String narrativeMarkdown, Object rawTraceJson, Object traceSummaryJson) {
            this.status = status;
            this.narrativeMarkdown = narrativeMarkdown;
            this.rawTraceJson = rawTraceJson;
            this.traceSummaryJson = traceSummaryJson;
        }
    }

    private final AppPreferences prefs;
    private final ObjectMapper om;
    private final Runnable scrollToBottom;
    // Supplies the chat scroll viewport's current visible width so bubbles can be sized
    // as a fraction of the real column. Defaults to "unknown" (0) until wired via
    // setViewportWidthSupplier.
    private IntSupplier viewportWidth = () -> 0;

    MessageRowBuilder(AppPreferences prefs, ObjectMapper om, Runnable scrollToBottom) {
        this.prefs = prefs;
        this.om = om;
        this.scrollToBottom = scrollToBottom;
    }

    /** Wire the live chat-viewport width source (see {@link #viewportWidth}). */
    void setViewportWidthSupplier(IntSupplier supplier) {
        // A null supplier is ignored, keeping the previous one, so the width source is never null.
        if (supplier != null) this.viewportWidth = supplier;
    }

    /**
     * A streaming assistant row: the full message row to embed in the chat, plus the
     * {@link MarkdownPane} inside its bubble.
     */
    static final class StreamingRow {
        final JComponent row;
        final MarkdownPane pane;

        StreamingRow(JComponent row, MarkdownPane pane) {
            this.row = row;
            this.pane = pane;
        }
    }

    /**
     * Build an empty assistant row whose {@link MarkdownPane} is ready to receive streamed
     * text. It shares the column width and bubble styling of {@link #buildMessageRow} for
     * {@code "cychat"}.
     */
    StreamingRow buildStreamingRow() {
        final Theme.Palette theme = Theme.get();
        // Must stay in step with the assistant branch of buildMessageRow so that streamed and
        // finished assistant rows get the same width.
        final IntSupplier bubbleMax = () -> bubbleMaxWidth(viewportWidth.getAsInt(), ASSISTANT_WIDTH_FRACTION,
                SIDE_GUTTER, ASSISTANT_BUBBLE_MAX_WIDTH);
        final IntSupplier contentMax = () -> contentMaxWidth(bubbleMax.getAsInt());

        final MarkdownPane pane = new MarkdownPane("", contentMax);
        final JPanel bubble = new JPanel(new BorderLayout());
        bubble.setOpaque(true);
        bubble.setBackground(theme.assistantBubbleBg);
        bubble.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(theme.assistantBubbleBorder, 1, true),
                BorderFactory.createEmptyBorder(8, 10, 8, 10)));
        bubble.add(pane, BorderLayout.CENTER);

        final JPanel row = new JPanel(new BorderLayout());
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.add(bubble, BorderLayout.WEST);
        row.add(Box.createHorizontalStrut(SIDE_GUTTER), BorderLayout.EAST);
        return new StreamingRow(row, pane);
    }

    JComponent buildMessageRow(String who, String text, String details) {
        // A null or unrecognised sender falls through every role check. It gets plain text,
        // assistant width and placement, the system background and the assistant outline. Error
        // rows are sized and placed the same way, only recoloured.
        final String w = who == null ? "" : who.trim().toLowerCase(Locale.ROOT);
        final boolean isUser = "you".equals(w) || "user".equals(w);
        final boolean isAssistant = "cychat".equals(w) || "assistant".equals(w);
        final boolean isError = "error".equals(w);
        final boolean isDebug = "debug".equals(w);
        final boolean isSystem = "system".equals(w);

        final JPanel row = new JPanel(new BorderLayout());
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);

        final JPanel bubble = new JPanel(new BorderLayout());
        bubble.setOpaque(true);

        // Max bubble width as a fraction of the *live* viewport. Columns are evaluated
        // lazily, so the width tracks the resizable chat area. Fallbacks apply only
        // before the viewport is realized.
        final double fraction;
        final int gutter;
        final int fallback;
        if (isUser) {
            fraction = USER_WIDTH_FRACTION; gutter = SIDE_GUTTER; fallback = USER_BUBBLE_MAX_WIDTH;
        } else if (isDebug || isSystem) {
            // Centered rows have a gutter strut on both sides.
            fraction = CENTERED_WIDTH_FRACTION; gutter = 2 * CENTER_GUTTER; fallback = ASSISTANT_BUBBLE_MAX_WIDTH;
        } else {
            fraction = ASSISTANT_WIDTH_FRACTION; gutter = SIDE_GUTTER; fallback = ASSISTANT_BUBBLE_MAX_WIDTH;
        }
        // The supplier is read on every evaluation rather than once here, so an existing row
        // re-wraps when the chat area is resized.
        final IntSupplier bubbleMax = () -> bubbleMaxWidth(viewportWidth.getAsInt(), fraction, gutter, fallback);
        // Text re-wraps to the bubble's inner width rather than growing to one long line.
        final IntSupplier contentMax = () -> contentMaxWidth(bubbleMax.getAsInt());

        final JComponent content;
        if (isAssistant) {
            content = new MarkdownPane(text, contentMax);
        } else {
            WrapTextArea ta = new WrapTextArea(text, contentMax);
            ta.setFont(new Font("SansSerif", Font.PLAIN, 12));
            ta.setForeground(Theme.get().text);
            content = ta;
        }

        if (isDebug || isSystem) {
            final JLabel tag = new JLabel(isDebug ? "Debug" : "System");
            tag.setFont(new Font("SansSerif", Font.PLAIN, 11));
            tag.setForeground(Theme.get().mutedText);
            bubble.add(tag, BorderLayout.NORTH);
        }

        // When folded, the text area built above is never added to the bubble. The font and colour
        // set on it later have no visible effect.
        if (isDebug && shouldFoldDebug(text)) {
            bubble.add(buildFoldedDetailsContent(text, "Debug details"), BorderLayout.CENTER);
        } else {
            bubble.add(content, BorderLayout.CENTER);
        }

        // Colors: role-distinct, themed bubbles with a faint outline for definition.
        Color bg;
        Color border;
        final Theme.Palette theme = Theme.get();
        if (isUser) {
            bg = theme.userBubbleBg; border = theme.userBubbleBorder;
        } else if (isAssistant) {
            bg = theme.assistantBubbleBg; border = theme.assistantBubbleBorder;
        } else if (isError) {
            bg = theme.errorBubbleBg; border = theme.errorBubbleBorder;
        } else if (isDebug || isSystem) {
            bg = theme.systemBubbleBg; border = theme.systemBubbleBorder;
            content.setFont(new Font("SansSerif", Font.PLAIN, 11));
            content.setForeground(theme.mutedText);
        } else {
            bg = theme.systemBubbleBg; border = theme.assistantBubbleBorder;
        }

        bubble.setBackground(bg);
        bubble.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(border, 1, true),
                BorderFactory.createEmptyBorder(8, 10, 8, 10)));

        // Align: user right, assistant left (flush to the column edge), debug/system
        // centered narrow.
        if (isUser) {
            row.add(Box.createHorizontalStrut(SIDE_GUTTER), BorderLayout.WEST);
            row.add(bubble, BorderLayout.EAST);
        } else if (isDebug || isSystem) {
            row.add(Box.createHorizontalStrut(CENTER_GUTTER), BorderLayout.WEST);
            row.add(bubble, BorderLayout.CENTER);
            row.add(Box.createHorizontalStrut(CENTER_GUTTER), BorderLayout.EAST);
        } else {
            row.add(bubble, BorderLayout.WEST);
            row.add(Box.createHorizontalStrut(SIDE_GUTTER), BorderLayout.EAST);
        }
        return row;
    }

    static TracePayload parseTracePayload(String details) {
        if (!hasValue(details)) {
            return null;
        }
        // If several lines carry the prefix, the last one wins. Leading whitespace before the
        // prefix is tolerated because each line is trimmed first.
        String[] lines = details.split("\\R");
        String json = null;
        for (String line : lines) {
            if (line == null) {
                continue;
            }
            String trimmed = line.trim();
            if (trimmed.startsWith(TRACE_PAYLOAD_PREFIX)) {
                json = trimmed.substring(TRACE_PAYLOAD_PREFIX.length()).trim();
            }
        }
        if (!hasValue(json)) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> payload = SHARED_OM.readValue(json, Map.class);
            // "Finished" applies only when the key is absent.
            String status = String.valueOf(payload.getOrDefault("status", "Finished"));
            // A missing or null narrative becomes an empty string, never null.
            String narrative = payload.get("narrative_markdown") == null ? "" : String.valueOf(payload.get("narrative_markdown"));
            return new TracePayload(status, narrative, payload.get("raw_trace_json"), payload.get("trace_summary_json"));
        } catch (Exception e) {
            LOG.fine("Failed to parse trace payload: " + e.getMessage());
            return null;
        }
    }

    private boolean shouldFoldDebug(String text) {
        if (text == null) {
            return false;
        }
        String t = text.trim();
        // The check runs on trimmed text, so a single trailing newline alone does not fold a
        // message. Text longer than 160 characters, multi-line text, or text that opens like JSON
        // is folded.
        return t.contains("\n") || t.length() > 160 || t.startsWith("{") || t.startsWith("[");
    }

    private JComponent buildFoldedDetailsContent(String text, String summaryTitle) {
        TracePayload payload = parseTracePayload(text);
        String full = text == null ? "" : text;
        if (payload != null) {
            // When the text holds a trace payload, the details area and the copy button show the
            // pretty-printed raw trace instead of the message text. A missing raw trace shows as
            // "{}".
            full = toPrettyJson(payload.rawTraceJson);
        }
        final String fullText = full;
        String summary = payload != null ? "Raw trace JSON" : summarizeDebug(full);
        if (summaryTitle != null && !summaryTitle.trim().isEmpty()) {
            summary = summaryTitle.trim() + " " + summary;
        }

        JPanel panel = new JPanel(new BorderLayout(0, 6));
        panel.setOpaque(false);

        JPanel head = new JPanel(new BorderLayout(8, 0));
        head.setOpaque(false);
        JLabel summaryLabel = new JLabel(summary);
        summaryLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
        summaryLabel.setForeground(Theme.get().mutedText);
        head.add(summaryLabel, BorderLayout.CENTER);

        JPanel controls = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        controls.setOpaque(false);
        JButton copy = new JButton("\u2398");
        copy.setFont(new Font("SansSerif", Font.PLAIN, 11));
        copy.setMargin(new Insets(2, 6, 2, 6));
        copy.setToolTipText("Copy full details");
        copy.addActionListener(e -> copyDetailsToClipboard(fullText, copy));
        controls.add(copy);

        JToggleButton toggle = new JToggleButton("Show details");
        toggle.setFont(new Font("SansSerif", Font.PLAIN, 11));
        toggle.setMargin(new Insets(2, 6, 2, 6));
        controls.add(toggle);
        head.add(controls, BorderLayout.EAST);
        panel.add(head, BorderLayout.NORTH);

        JTextArea details = new JTextArea(fullText);
        details.setEditable(false);
        details.setLineWrap(true);
        // Character-level wrapping lets long unbroken tokens, such as JSON strings, break instead
        // of widening the bubble.
        details.setWrapStyleWord(false);
        details.setOpaque(false);
        details.setBorder(BorderFactory.createEmptyBorder());
        details.setFont(new Font("Monospaced", Font.PLAIN, 11));
        details.setForeground(Theme.get().mutedText);
        // A null prefs object means details start hidden.
        boolean showByDefault = prefs != null && prefs.uiSettings().showDeveloperDetailsByDefault();
        details.setVisible(showByDefault);
        panel.add(details, BorderLayout.CENTER);

        toggle.setSelected(showByDefault);
        toggle.setText(showByDefault ? "Hide details" : "Show details");
        toggle.addActionListener(e -> {
            boolean show = toggle.isSelected();
            toggle.setText(show ? "Hide details" : "Show details");
            details.setVisible(show);
            panel.revalidate();
            panel.repaint();
            // Expanding the details grows the row, so the chat is scrolled back to the bottom to
            // keep the newest content in view.
            if (scrollToBottom != null) {
                scrollToBottom.run();
            }
        });
        return panel;
    }

    private String toPrettyJson(Object value) {
        if (value == null) {
            return "{}";
        }
        try {
            return om.writerWithDefaultPrettyPrinter().writeValueAsString(value);
        } catch (Exception e) {
            // If serialization fails, the value's toString form is shown rather than nothing.
            return String.valueOf(value);
        }
    }

    private static void copyDetailsToClipboard(String details, JButton button) {
        String text = details == null ? "" : details;
        try {
            StringSelection content = new StringSelection(text);
            // The system clipboard can be unavailable at the moment of the call. That case reports
            // "Failed" on the button instead of propagating.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(content, null);
            indicateCopyStatus(button, true);
        } catch (IllegalStateException ex) {
            indicateCopyStatus(button, false);
        }
    }

    private static void indicateCopyStatus(JButton button, boolean success) {
        if (button == null) {
            return;
        }
        // The label is captured before it is replaced so it can be restored. Disabling the button
        // until the timer fires prevents a second click from capturing "Copied" as the label to
        // restore.
        final String original = button.getText();
        button.setText(success ? "Copied" : "Failed");
        button.setEnabled(false);
        final Timer timer = new Timer(1200, e -> {
            button.setText(original);
            button.setEnabled(true);
        });
        // The timer fires once after 1.2 seconds. It runs on the Swing event thread, so the button
        // can be updated directly.
        timer.setRepeats(false);
        timer.start();
    }

    private static String summarizeDebug(String text) {
        if (text == null || text.trim().isEmpty()) {
            return "Debug details";
        }
        String[] lines = text.split("\\R");
        // Splitting non-blank text always yields at least one element, so the fallback is only
        // defensive.
        String first = lines.length > 0 ? lines[0].trim() : text.trim();
        if (first.length() > 120) {
            return first.substring(0, 120) + "...";
        }
        // A blank first line, as when the text starts with a line break, falls through to a
        // whitespace-collapsed summary cut to 120 characters.
        if (!first.isEmpty()) {
            return first;
        }
        String compact = text.trim().replaceAll("\\s+", " ");
        return compact.length() > 120 ? compact.substring(0, 120) + "..." : compact;
    }

    static boolean hasValue(String text) {
        // Whitespace-only text counts as having no value.
        return text != null && !text.trim().isEmpty();
    }
}
