/*
 * Turns text test-prompt definitions into Java collections. splitMarkdownPrompts cuts markdown
 * into prompt bodies at "## Prompt " headings, and parseYamlTasks reads a restricted YAML subset
 * line by line into one ordered map per list item. The YAML reader is a single pass whose locals
 * track the current task, its prompts map and an open block scalar; a block closes on a less
 * indented non-blank line or at end of input. Shared helpers split key and value on the first
 * colon, strip one pair of matching quotes and count leading spaces.
 */
package org.cytoscape.cychat.internal.command;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses test prompts from markdown files (## Prompt N sections) and simple YAML task lists.
 */
public final class TestPromptSetParser {
    private TestPromptSetParser() {
    }

    /**
     * Split markdown content into prompts on ## Prompt N headings.
     */
    public static List<String> splitMarkdownPrompts(String content) {
        List<String> prompts = new ArrayList<>();
        // The \r?\n split accepts both LF and CRLF files, and the -1 limit keeps trailing empty
        // lines.
        String[] lines = content.split("\r?\n", -1);
        // Stays null until the first heading, so any text before it is discarded.
        StringBuilder current = null;
        for (String line : lines) {
            // A heading must start at column 0 with exactly "## Prompt "; the heading line itself
            // never enters a body, and meeting it flushes the previous section.
            if (line.startsWith("## Prompt ")) {
                if (current != null) {
                    String body = trimPromptBody(current.toString());
                    // Sections that are empty after cleanup are dropped, so fewer prompts than
                    // headings can be returned.
                    if (!body.isEmpty()) {
                        prompts.add(body);
                    }
                }
                current = new StringBuilder();
                continue;
            }
            if (current != null) {
                current.append(line).append('\n');
            }
        }
        if (current != null) {
            String body = trimPromptBody(current.toString());
            if (!body.isEmpty()) {
                prompts.add(body);
            }
        }
        return prompts;
    }

    /**
     * Drops lines that are exactly "---" once trimmed, then trims the whole body, so
     * "\nHello\n---\n" becomes "Hello".
     */
    private static String trimPromptBody(String body) {
        String[] lines = body.split("\r?\n", -1);
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            if (line.trim().equals("---")) {
                continue;
            }
            sb.append(line).append('\n');
        }
        return sb.toString().trim();
    }

    /**
     * Parse a YAML test file with a tasks list; each item holds scalar fields and an optional prompts map.
     */
    public static List<Map<String, Object>> parseYamlTasks(String content) {
        List<Map<String, Object>> tasks = new ArrayList<>();
        String[] lines = content.split("\r?\n", -1);
        Map<String, Object> currentTask = null;
        Map<String, Object> currentPrompts = null;
        String currentPromptKey = null;
        // Non-null while a "|" or ">" block scalar is being collected; blockIndent is the column
        // its content starts at.
        StringBuilder blockValue = null;
        int blockIndent = -1;
        char blockStyle = 0; // '|' or '>'
        // Column of the current task's "prompts:" key, or -1 when the task has no prompts map.
        int promptsIndent = -1;

        for (int i = 0; i < lines.length; i++) {
            String raw = lines[i];
            String trimmed = raw.trim();

            // While a block is open, every line is examined here first.
            if (blockValue != null) {
                int indent = leadingSpaces(raw);
                // A blank line inside a block keeps a newline in either style, which in folded
                // style acts as a paragraph break.
                if (trimmed.isEmpty()) {
                    blockValue.append('\n');
                    continue;
                }
                // Lines at or beyond blockIndent belong to the block, and substring keeps any
                // extra indentation: with blockIndent 6, a line with 8 leading spaces and "x" adds
                // "  x".
                if (indent >= blockIndent) {
                    if (blockStyle == '>') {
                        // Folded block: join lines with spaces
                        if (blockValue.length() > 0 && blockValue.charAt(blockValue.length() - 1) != '\n') {
                            blockValue.append(' ');
                        }
                        blockValue.append(raw.substring(blockIndent));
                    } else {
                        // Literal block: preserve lines
                        blockValue.append(raw.substring(blockIndent)).append('\n');
                    }
                    continue;
                }
                // Block ended — store value and fall through
                if (currentPrompts != null && currentPromptKey != null) {
                    currentPrompts.put(currentPromptKey, blockValue.toString().trim());
                    currentPromptKey = null;
                }
                blockValue = null;
                blockIndent = -1;
                blockStyle = 0;
            }

            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }

            int indent = leadingSpaces(raw);

            // Check for tasks: header
            if (trimmed.startsWith("- ") && indent == 0 && "tasks:".equals(trimmedLine(raw))) {
                continue; // skip tasks: line itself
            }
            // The header is skipped wherever it appears; nesting under it is not checked.
            if ("tasks:".equals(trimmed)) {
                continue;
            }

            // Task item start
            if (trimmed.startsWith("- ")) {
                if (currentTask != null) {
                    tasks.add(currentTask);
                }
                currentTask = new LinkedHashMap<>();
                currentPrompts = null;
                currentPromptKey = null;
                promptsIndent = -1;
                String afterDash = trimmed.substring(2).trim();
                parseScalarKeyValue(afterDash, currentTask);
                continue;
            }

            // Lines before the first list item are ignored.
            if (currentTask == null) {
                continue;
            }

            // Inside task: check for prompts nested map
            if (currentPrompts != null && promptsIndent > 0 && indent > promptsIndent) {
                int sep = trimmed.indexOf(':');
                if (sep >= 0) {
                    String key = trimmed.substring(0, sep).trim();
                    String value = trimmed.substring(sep + 1).trim();
                    // A bare "|" or ">" opens a block for this key; any other value is stored
                    // directly after quote stripping.
                    if (value.equals("|") || value.equals(">")) {
                        currentPromptKey = key;
                        blockStyle = value.charAt(0);
                        blockValue = new StringBuilder();
                        // Find next non-blank line indent
                        blockIndent = -1;
                        // Looks ahead to the next non-blank line to fix the block's content
                        // column.
                        for (int j = i + 1; j < lines.length; j++) {
                            String l = lines[j];
                            if (!l.trim().isEmpty()) {
                                blockIndent = leadingSpaces(l);
                                break;
                            }
                        }
                        // If no deeper line follows (or none at all, leaving -1), the column falls
                        // back to key indent plus 2: a key at 6 followed by a line at 4 gives 8,
                        // so that line closes the block at once with an empty value.
                        if (blockIndent <= indent) {
                            blockIndent = indent + 2;
                        }
                        continue;
                    }
                    currentPrompts.put(key, stripYamlString(value));
                }
                continue;
            }

            // Check for prompts nested block start
            if (trimmed.startsWith("prompts:")) {
                currentPrompts = new LinkedHashMap<>();
                currentTask.put("prompts", currentPrompts);
                promptsIndent = indent;
                continue;
            }

            // Other top-level task fields
            parseScalarKeyValue(trimmed, currentTask);
        }

        // Flush pending block
        if (blockValue != null && currentPrompts != null && currentPromptKey != null) {
            currentPrompts.put(currentPromptKey, blockValue.toString().trim());
        }
        // Flush last task
        if (currentTask != null) {
            tasks.add(currentTask);
        }

        return tasks;
    }

    private static String trimmedLine(String raw) {
        return raw.trim();
    }

    private static void parseScalarKeyValue(String text, Map<String, Object> target) {
        int sep = text.indexOf(':');
        if (sep < 0) {
            return;
        }
        String key = text.substring(0, sep).trim();
        String value = text.substring(sep + 1).trim();
        if (value.isEmpty()) {
            // putIfAbsent keeps an existing value from being overwritten by an empty one.
            target.putIfAbsent(key, "");
            return;
        }
        target.put(key, stripYamlString(value));
    }

    /**
     * Removes one pair of matching outer quotes only; escapes are not processed, and a lone quote
     * character is returned unchanged.
     */
    private static String stripYamlString(String v) {
        if (v.length() >= 2) {
            char first = v.charAt(0);
            char last = v.charAt(v.length() - 1);
            if ((first == '"' && last == '"') || (first == '\'' && last == '\'')) {
                return v.substring(1, v.length() - 1);
            }
        }
        return v;
    }

    /**
     * Counts spaces only, so a tab-indented line has indentation 0.
     */
    private static int leadingSpaces(String s) {
        int n = 0;
        while (n < s.length() && s.charAt(n) == ' ') {
            n++;
        }
        return n;
    }
}
