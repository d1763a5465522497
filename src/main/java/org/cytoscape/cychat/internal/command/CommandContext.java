/*
 * Immutable bundle of the four collaborators that CommandCatalog hands to every task constructor.
 * Its accessors are package-private, so only the command package reads them. Nothing here checks
 * for null; tasks such as DeleteChatCommandTask test chatPanel and prefs for null themselves.
 */
package org.cytoscape.cychat.internal.command;

import org.cytoscape.application.swing.CytoPanel;
import org.cytoscape.cychat.internal.context.VariableStore;
import org.cytoscape.cychat.internal.runtime.AppPreferences;
import org.cytoscape.cychat.internal.ui.ChatPanel;

public final class CommandContext {
    private final AppPreferences prefs;
    private final VariableStore variableStore;
    private final ChatPanel chatPanel;
    private final CytoPanel cytoPanel;

    public CommandContext(AppPreferences prefs,
                          VariableStore variableStore,
                          ChatPanel chatPanel,
                          CytoPanel cytoPanel) {
        this.prefs = prefs;
        this.variableStore = variableStore;
        this.chatPanel = chatPanel;
        this.cytoPanel = cytoPanel;
    }

    AppPreferences prefs() {
        return prefs;
    }

    VariableStore variableStore() {
        return variableStore;
    }

    ChatPanel chatPanel() {
        return chatPanel;
    }

    CytoPanel cytoPanel() {
        return cytoPanel;
    }
}
