package org.cytoscape.cychat.internal;

import java.util.Properties;

import org.cytoscape.application.swing.CyAction;
import org.cytoscape.application.swing.CySwingApplication;
import org.cytoscape.application.swing.CytoPanel;
import org.cytoscape.application.swing.CytoPanelComponent;
import org.cytoscape.application.swing.CytoPanelName;
import org.cytoscape.cychat.internal.command.CommandCatalog;
import org.cytoscape.cychat.internal.command.CommandContext;
import org.cytoscape.cychat.internal.context.VariableStore;
import org.cytoscape.cychat.internal.runtime.AppPaths;
import org.cytoscape.cychat.internal.runtime.AppPreferences;
import org.cytoscape.cychat.internal.ui.ChatPanel;
import org.cytoscape.cychat.internal.ui.MenuAction;
import org.cytoscape.service.util.AbstractCyActivator;
import org.cytoscape.work.TaskFactory;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bundle activator that adds the chat panel to the WEST CytoPanel and registers a menu action that
 * opens it.
 */
public class CyActivator extends AbstractCyActivator {

    private static final Logger LOG = LoggerFactory.getLogger(CyActivator.class);

    // Held for the lifetime of the bundle; null before start() or after
    // shutDown().
    private volatile ChatPanel panel;

    @Override
    public void start(BundleContext context) {
        LOG.info("CyChat bundle started");

        // Get CyServices from service registry
        CySwingApplication cySwingApplication = getService(context, CySwingApplication.class);
        CytoPanel cytoPanel = cySwingApplication.getCytoPanel(CytoPanelName.WEST);

        // Initialize application components
        AppPreferences prefs = new AppPreferences();
        VariableStore variableStore = new VariableStore(AppPaths.getVariableStorePath());

        // Create panel
        ChatPanel panel = new ChatPanel(prefs, variableStore);
        // Kept in a field before registration so that shutDown() can reach the same instance.
        this.panel = panel;
        panel.setCytoPanel(cytoPanel);

        MenuAction action = new MenuAction(cytoPanel, panel);

        // Register services
        // The properties are empty, so the panel is registered without any extra service
        // properties.
        registerService(context, panel, CytoPanelComponent.class, new Properties());
        registerService(context, action, CyAction.class, new Properties());

        // The cychat commands, each under its catalog properties.
        CommandContext commandContext = new CommandContext(prefs, variableStore, panel, cytoPanel);
        for (CommandCatalog.CommandBinding binding : CommandCatalog.bindings(commandContext)) {
            registerService(context, binding.taskFactory(), TaskFactory.class, binding.properties());
        }
    }

    /**
     * Shuts down the chat panel, if one was created, before the bundle stops.
     */
    @Override
    public void shutDown() {
        // The field is read once and cleared before the shutdown call, so a later shutDown() finds
        // null and does not shut down the same panel a second time.
        ChatPanel currentPanel = panel;
        panel = null;
        if (currentPanel != null) {
            currentPanel.shutdownForBundleStop();
        }
        LOG.info("CyChat bundle stopped");
    }
}
