/*
 * Answers the help command with the catalog's help text. run builds the text, reveals the panel
 * and, when a panel exists, appends the text there as a System message. getResults returns it as a
 * string, or paired with the namespace-qualified command names from CommandCatalog.
 */
package org.cytoscape.cychat.internal.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cytoscape.application.swing.CytoPanel;
import org.cytoscape.cychat.internal.ui.ChatPanel;
import org.cytoscape.cychat.internal.ui.UiUtil;
import org.cytoscape.work.AbstractTask;
import org.cytoscape.work.ObservableTask;
import org.cytoscape.work.TaskMonitor;
import org.json.JSONObject;

public final class HelpCommandTask extends AbstractTask implements ObservableTask {
    private final ChatPanel chatPanel;
    private final CytoPanel cytoPanel;
    private String resultText;

    public HelpCommandTask(ChatPanel chatPanel, CytoPanel cytoPanel) {
        this.chatPanel = chatPanel;
        this.cytoPanel = cytoPanel;
    }

    @Override
    public void run(TaskMonitor monitor) {
        // The text is rebuilt from the catalog on each run, so it always matches the registered
        // command list.
        resultText = CommandCatalog.helpText();
        UiUtil.revealChatPanel(chatPanel, cytoPanel);
        if (chatPanel != null) {
            chatPanel.appendChatFromCommand("System", resultText);
        }
    }

    public String getResultText() {
        return resultText;
    }

    public List<Class<?>> getResultClasses() {
        return Arrays.asList(String.class, Map.class, JSONObject.class);
    }

    /**
     * String is checked first. Map and JSONObject share one LinkedHashMap, so "result" comes
     * before "commands". The JSONObject is then built from that map.
     */
    public <R> R getResults(Class<? extends R> type) {
        if (String.class.equals(type)) {
            return type.cast(resultText);
        }
        if (Map.class.equals(type) || JSONObject.class.equals(type)) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("result", resultText);
            List<String> commands = new ArrayList<>(CommandCatalog.commandNames());
            out.put("commands", commands);
            if (JSONObject.class.equals(type)) {
                return type.cast(new JSONObject(out));
            }
            return type.cast(out);
        }
        return null;
    }
}
