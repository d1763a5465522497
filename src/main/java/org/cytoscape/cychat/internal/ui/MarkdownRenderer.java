package org.cytoscape.cychat.internal.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders a block of LLM markdown into self-contained HTML for a
 * {@link javax.swing.JEditorPane}'s {@code HTMLEditorKit}.
 *
 * <p>This is a <em>small, dependency-free</em> subset rather than a full
 * CommonMark implementation. Supported:
 *
 * <ul>
 *   <li>Fenced code blocks ({@code ```lang ... ```}) → {@code <pre><code>}</li>
 *   <li>Headings ({@code #} through {@code ###}) → {@code <h3>}–{@code <h5>}</li>
 *   <li>Unordered ({@code - item}, {@code * item}) and ordered
 *       ({@code 1. item}) lists</li>
 *   <li>Inline code ({@code `code`}), bold ({@code **bold**}), italic
 *       ({@code *italic*} / {@code _italic_})</li>
 *   <li>Paragraphs; single newlines inside a block become {@code <br>}</li>
 * </ul>
 *
 * <p>Anything unrecognised degrades to escaped plain text, so content is never
 * lost. Output is a complete {@code <html>} document with inline CSS, with the
 * body width set to {@code bodyWidthPx} when positive.
 */
public final class MarkdownRenderer {

    private static final Pattern FENCE         = Pattern.compile("```(?:\\w*)\\r?\\n(.*?)\\r?\\n```",   Pattern.DOTALL);
    private static final Pattern INLINE_CODE   = Pattern.compile("`([^`]+)`");
    private static final Pattern BOLD          = Pattern.compile("\\*\\*([^*]+)\\*\\*");
    private static final Pattern ITALIC_STAR   = Pattern.compile("(?<![*])\\*(?![*])([^*]+)(?<![*])\\*(?![*])");
    private static final Pattern ITALIC_UNDER  = Pattern.compile("(?<!_)_(?!_)([^_]+)(?<!_)_(?!_)");
    private static final Pattern HEADING       = Pattern.compile("^(#{1,3})\\s+(.+)$");
    private static final Pattern UL_ITEM       = Pattern.compile("^[-*]\\s+(.+)$");
    private static final Pattern OL_ITEM       = Pattern.compile("^(\\d+)\\.\\s+(.+)$");

    private MarkdownRenderer() {}

    /**
     * Converts a markdown string to a full HTML document.
     *
     * @param markdown   the raw LLM text
     * @param bodyWidthPx the body width to inline into the CSS ({@code <= 0} → natural width)
     * @return a {@code <html>}-wrapped fragment ready for {@code setText}
     */
    static String toHtml(final String markdown, final int bodyWidthPx) {
        if (markdown == null || markdown.isBlank())
            return "<html><body></body></html>";

        // 1. Extract fenced code blocks and replace with sentinels so nothing
        //    inside them gets inline-formatted.
        List<String> codeBlocks = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        Matcher fm = FENCE.matcher(markdown);
        while (fm.find()) {
            codeBlocks.add(escapeHtml(fm.group(1)));
            fm.appendReplacement(sb, "\0CODE" + (codeBlocks.size() - 1) + "\0");
        }
        fm.appendTail(sb);
        String processed = sb.toString();

        // 2. Split on blank lines into logical blocks.
        String[] rawBlocks = processed.split("\\r?\\n\\s*\\r?\\n+");

        StringBuilder html = new StringBuilder();
        for (String block : rawBlocks) {
            String trimmed = block.strip();
            if (trimmed.isEmpty()) continue;

            // Re-inserted code block, when the block is that one sentinel alone.
            if (trimmed.startsWith("\0CODE") && trimmed.indexOf('\0', 1) == trimmed.length() - 1) {
                int idx = Integer.parseInt(trimmed.substring(5, trimmed.length() - 1));
                html.append("<pre><code>").append(codeBlocks.get(idx)).append("</code></pre>");
                continue;
            }

            String[] lines = trimmed.split("\\r?\\n");

            // Heading (single-line block starting with #).
            if (lines.length == 1) {
                Matcher hm = HEADING.matcher(lines[0]);
                if (hm.matches()) {
                    int level = Math.min(hm.group(1).length(), 3) + 2; // # → h3
                    html.append("<h").append(level).append(">")
                        .append(inline(hm.group(2)))
                        .append("</h").append(level).append(">");
                    continue;
                }
            }

            // Lists — only when EVERY line is a list item of one kind.
            boolean allUl = true, allOl = true;
            for (String l : lines) {
                String t = l.strip();
                if (t.isEmpty()) continue;
                if (!UL_ITEM.matcher(t).matches()) allUl = false;
                if (!OL_ITEM.matcher(t).matches()) allOl = false;
            }
            if (allUl && lines.length > 0) {
                html.append("<ul>");
                for (String l : lines) {
                    Matcher lm = UL_ITEM.matcher(l.strip());
                    if (lm.matches())
                        html.append("<li>").append(inline(lm.group(1))).append("</li>");
                }
                html.append("</ul>");
                continue;
            }
            if (allOl && lines.length > 0) {
                // Numbers come from the markdown itself; each item is rendered
                // as a table row with the number in its own cell.
                html.append("<table cellspacing='0' cellpadding='0' style='margin:4px 0'>");
                for (String l : lines) {
                    Matcher lm = OL_ITEM.matcher(l.strip());
                    if (lm.matches()) {
                        html.append("<tr><td valign='top'>")
                            .append(lm.group(1)).append(".&nbsp;&nbsp;")
                            .append("</td><td>").append(inline(lm.group(2)))
                            .append("</td></tr>");
                    }
                }
                html.append("</table>");
                continue;
            }

            // Mixed content, but we still honour headings and list items per line
            // so a heading or list glued to preceding prose doesn't get eaten.
            StringBuilder para = new StringBuilder("<p>");
            for (int i = 0; i < lines.length; i++) {
                String line  = lines[i];
                String trim  = line.strip();
                Matcher hm   = HEADING.matcher(trim);

                if (hm.matches()) {
                    int level = Math.min(hm.group(1).length(), 3) + 2; // # → h3
                    if (para.length() > 3) { para.append("</p>"); html.append(para); para = new StringBuilder("<p>"); }
                    html.append("<h").append(level).append(">").append(inline(hm.group(2)))
                        .append("</h").append(level).append(">");
                    continue;
                }

                Matcher ulm = UL_ITEM.matcher(trim);
                Matcher olm = OL_ITEM.matcher(trim);
                if (ulm.matches() || olm.matches()) {
                    // Close any open paragraph before emitting a list item
                    if (para.length() > 3) { para.append("</p>"); html.append(para); para = new StringBuilder("<p>"); }
                    // Emit individual list items (don't group with adjacent items)
                    if (olm.matches()) {
                        html.append("<table cellspacing='0' cellpadding='0'><tr><td valign='top'>")
                            .append(olm.group(1)).append(".&nbsp;&nbsp;")
                            .append("</td><td>").append(inline(olm.group(2))).append("</td></tr></table>");
                    } else {
                        html.append("<ul><li>").append(inline(ulm.group(1))).append("</li></ul>");
                    }
                    continue;
                }

                if (para.length() == 3) para = new StringBuilder("<p>");
                else para.append("<br>");
                para.append(inline(line));
            }
            if (para.length() > 3) { para.append("</p>"); html.append(para); }
        }

        String result = html.toString();
        // Re-insert code blocks whose sentinels ended up inside other blocks.
        for (int i = 0; i < codeBlocks.size(); i++) {
            result = result.replace("\0CODE" + i + "\0",
                    "<pre><code>" + codeBlocks.get(i) + "</code></pre>");
        }

        String bodyWidth = bodyWidthPx > 0 ? ";width:" + bodyWidthPx + "px" : "";
        var theme = Theme.get();
        String fg = theme.hex(theme.text);
        String codeBg = theme.hex(theme.codeBg);
        return "<html><head><style>"
            + "body{font-family:sans-serif;font-size:12px;margin:0;padding:0;"
            + "color:" + fg + bodyWidth + "}"
            + "code{font-family:monospace;background:" + codeBg + ";padding:1px 3px;border-radius:2px}"
            + "pre{background:" + codeBg + ";padding:6px;border-radius:3px;"
            + "white-space:pre-wrap;word-wrap:break-word}"
            + "pre code{background:none;padding:0}"
            + "ul,ol{margin:4px 0;padding-left:20px}"
            + "li{margin:2px 0}"
            + "h3,h4,h5{margin:6px 0 2px 0}"
            + "p{margin:3px 0}"
            + "</style></head><body>"
            + result
            + "</body></html>";
    }

    /**
     * Inline formatting: code spans are protected, then bold and italic are
     * converted and the code spans put back. Input is escaped first so literal
     * HTML in the prose can't inject markup.
     */
    private static String inline(final String text) {
        if (text == null) return "";
        // Protect code spans from bold/italic transforms.
        List<String> codes = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        Matcher cm = INLINE_CODE.matcher(text);
        while (cm.find()) {
            codes.add("<code>" + escapeHtml(cm.group(1)) + "</code>");
            cm.appendReplacement(sb, "\u0001CODE" + (codes.size() - 1) + "\u0001");
        }
        cm.appendTail(sb);

        String r = escapeHtml(sb.toString());
        r = BOLD.matcher(r).replaceAll("<b>$1</b>");
        r = ITALIC_STAR.matcher(r).replaceAll("<i>$1</i>");
        r = ITALIC_UNDER.matcher(r).replaceAll("<i>$1</i>");
        for (int i = 0; i < codes.size(); i++)
            r = r.replace("\u0001CODE" + i + "\u0001", codes.get(i));
        return r;
    }

    private static String escapeHtml(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                   .replace("\"", "&quot;");
    }
}
