/*
 * Runs CyActivator.start and stop against OSGi objects built as dynamic proxies. The BundleContext
 * proxy returns a CySwingApplication only when asked for that class and records every
 * registerService call. When a CytoPanelComponent registers, it also appends that component as a
 * tab of the WEST panel. The single test checks the tab, the toolbar action and the ten cychat
 * commands, and waits for the agent runtime. It then reveals a hidden panel through the action and
 * finally checks that stop unregistered everything and ended the runtime.
 */
package org.cytoscape.cychat.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import org.cytoscape.application.swing.CyAction;
import org.cytoscape.application.swing.CySwingApplication;
import org.cytoscape.application.swing.CytoPanel;
import org.cytoscape.application.swing.CytoPanelComponent;
import org.cytoscape.application.swing.CytoPanelName;
import org.cytoscape.application.swing.CytoPanelState;
import org.cytoscape.cychat.internal.provider.AgentOrchestrator;
import org.cytoscape.cychat.internal.provider.AgentRuntimeManager;
import org.cytoscape.cychat.internal.runtime.AppPreferences;
import org.cytoscape.cychat.internal.ui.ChatPanel;
import org.cytoscape.work.TaskFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Starts and stops the bundle activator as Cytoscape does, against a BundleContext that serves a
 * CySwingApplication whose WEST CytoPanel docks what is registered as a CytoPanelComponent.
 */
class CyActivatorTest {

    @TempDir
    Path home;

    /** The WEST panel: one tab already there; CytoPanelComponents are added as they register. */
    static final class WestPanel implements CytoPanel {
        /**
         * The panel starts with one tab at index 0, so the chat tab added at registration lands at
         * index 1, the index the reveal assertion expects.
         */
        final List<Component> tabs = new ArrayList<>(List.of(new javax.swing.JPanel()));
        CytoPanelState state = CytoPanelState.HIDE;
        int selected = 0;

        @Override public CytoPanelState getState() { return state; }
        @Override public void setState(CytoPanelState s) { state = s; }
        @Override public void setSelectedIndex(int i) { selected = i; }
        @Override public int indexOfComponent(Component c) { return tabs.indexOf(c); }
    }

    /**
     * The one-slot boolean array serves as a mutable flag because record components are final; the
     * registration proxy sets it when unregister is called.
     */
    record Registration(String clazz, Object service, Dictionary<String, ?> props, boolean[] unregistered) { }

    /**
     * Builds a proxy that implements only the given interface and answers every call through the
     * handler.
     */
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler h) {
        return type.cast(Proxy.newProxyInstance(CyActivatorTest.class.getClassLoader(), new Class<?>[] {type}, h));
    }

    @Test
    void startDocksTheChatTabAndRegistersTheCommandsAndStopShutsItDown() throws Exception {
        // Points user.home at the per-test directory, so anything the app stores under the home
        // directory lands there.
        System.setProperty("user.home", home.toString());
        WestPanel west = new WestPanel();
        CySwingApplication swingApp = name -> name == CytoPanelName.WEST ? west : null;
        ServiceReference<?> swingRef = proxy(ServiceReference.class, (p, m, a) -> null);
        List<Registration> registrations = new ArrayList<>();
        // Any BundleContext method other than the three handled ones throws, so the test fails if
        // start or stop asks for something this context does not serve.
        BundleContext context = proxy(BundleContext.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getServiceReference":
                    return a[0] == CySwingApplication.class ? swingRef : null;
                case "getService":
                    return a[0] == swingRef ? swingApp : null;
                case "registerService":
                    // a[0] is taken as a single class-name string, and later lookups match
                    // registrations by that string.
                    Registration r = new Registration((String) a[0], a[1], (Dictionary<String, ?>) a[2], new boolean[1]);
                    registrations.add(r);
                    if (a[1] instanceof CytoPanelComponent) {
                        west.tabs.add(((CytoPanelComponent) a[1]).getComponent());
                    }
                    return proxy(ServiceRegistration.class, (rp, rm, ra) -> {
                        if (rm.getName().equals("unregister")) {
                            r.unregistered()[0] = true;
                        }
                        return null;
                    });
                default:
                    throw new UnsupportedOperationException(m.getName());
            }
        });

        // The first-launch notice was acknowledged before, so no modal dialog waits.
        new AppPreferences().acknowledgePrivacyNotice();
        CyActivator activator = new CyActivator();
        activator.start(context);

        CytoPanelComponent tab = (CytoPanelComponent) only(registrations, CytoPanelComponent.class).service();
        assertEquals(CytoPanelName.WEST, tab.getCytoPanelName());
        assertEquals("CyChat", tab.getTitle());
        assertNotNull(tab.getIcon());
        CyAction action = (CyAction) only(registrations, CyAction.class).service();
        assertEquals("Apps", action.getPreferredMenu());
        assertTrue(action.isInToolBar());

        // Each TaskFactory registration becomes "namespace command" and the list is sorted, so
        // registration order does not matter, but a missing or extra command fails the comparison.
        List<String> commands = registrations.stream().filter(r -> r.clazz().equals(TaskFactory.class.getName()))
                .map(r -> r.props().get("commandNamespace") + " " + r.props().get("command")).sorted().toList();
        assertEquals(Stream.of("ask", "new chat", "list chats", "rename chat", "delete chat", "set api key",
                "export workflow", "test", "reset memory", "help").map(c -> "cychat " + c).sorted().toList(), commands);

        // The chat's agent runtime starts in the background; stop must end it.
        AgentRuntimeManager runtime = ((AgentOrchestrator) ((ChatPanel) tab).getOrchestrator()).getManager();
        // Polls every 50 ms, at most 300 times (about 15 seconds), because the runtime is started
        // on a background thread.
        for (int i = 0; i < 300 && !runtime.isRunning(); i++) {
            Thread.sleep(50);
        }
        assertTrue(runtime.isRunning());

        // The welcome message reveals the tab by itself; let that settle, then hide the panel.
        for (int i = 0; i < 3; i++) {
            // Each empty invokeAndWait returns only after the events queued before it have run, so
            // three rounds also flush events that those events queue.
            SwingUtilities.invokeAndWait(() -> { });
        }
        west.state = CytoPanelState.HIDE;
        west.selected = 0;
        action.actionPerformed(null);
        // DOCK together with index 1 shows that the hidden panel was docked and the chat tab,
        // second in tabs, was selected.
        assertEquals(CytoPanelState.DOCK, west.state);
        assertEquals(1, west.selected);

        activator.stop(context);
        // Every recorded registration, including tab, action and commands, must have been
        // unregistered; the class name becomes the failure message.
        for (Registration r : registrations) {
            assertTrue(r.unregistered()[0], r.clazz());
        }
        assertFalse(runtime.isRunning());
    }

    /**
     * Fails unless exactly one registration carries this class name, so a duplicate tab or action
     * also fails the test.
     */
    private static Registration only(List<Registration> registrations, Class<?> type) {
        List<Registration> found = registrations.stream().filter(r -> r.clazz().equals(type.getName())).toList();
        assertEquals(1, found.size(), type.getName());
        return found.get(0);
    }
}
