/* Stand-in for the Cytoscape desktop: its window. A WEST side panel with a tab per registered CytoPanelComponent,
 * an Apps menu and a toolbar for registered CyActions, a status area that shows bundle start failures, and a
 * command line that runs registered commands. It is the CySwingApplication service the bundle gets. */
package org.cytoscape.cychat.stubs.host;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.cytoscape.application.swing.CyAction;
import org.cytoscape.application.swing.CySwingApplication;
import org.cytoscape.application.swing.CytoPanel;
import org.cytoscape.application.swing.CytoPanelComponent;
import org.cytoscape.application.swing.CytoPanelName;
import org.cytoscape.application.swing.CytoPanelState;
import org.cytoscape.work.ObservableTask;

final class HostWindow implements CySwingApplication {
    static final String TITLE = "Cytoscape host stand-in";

    private final CommandRunner runner;
    private final JFrame frame = new JFrame(TITLE);
    private final JPanel desktop = new JPanel(new BorderLayout());
    private final JTabbedPane westTabs = new JTabbedPane();
    private final WestPanel westPanel = new WestPanel();
    private final JMenuBar menuBar = new JMenuBar();
    private final JMenu appsMenu = new JMenu("Apps");
    private final Map<String, JMenu> otherMenus = new LinkedHashMap<>();
    private final JToolBar toolBar = new JToolBar();
    private final JTextArea problem = new JTextArea();
    private final JTextArea statusArea = new JTextArea();
    private final JTextArea output = new JTextArea();
    private final JTextField commandField = new JTextField();
    private final List<CyAction> actions = new ArrayList<>();
    private final Map<CytoPanelComponent, Component> tabs = new LinkedHashMap<>();
    private final ExecutorService commandThreads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "host-command");
        t.setDaemon(true);
        return t;
    });

    /** Builds the window; call on the EDT. onClose runs (off the EDT) when the window is closed. */
    HostWindow(CommandRunner runner, Runnable onClose) {
        this.runner = runner;
        JMenu fileMenu = new JMenu("File");
        JMenuItem exit = new JMenuItem("Exit");
        exit.addActionListener(e -> new Thread(onClose, "host-exit").start());
        fileMenu.add(exit);
        menuBar.add(fileMenu);
        menuBar.add(appsMenu);
        frame.setJMenuBar(menuBar);
        toolBar.setFloatable(false);
        toolBar.add(new JLabel(" "));

        problem.setEditable(false);
        problem.setLineWrap(true);
        problem.setWrapStyleWord(true);
        problem.setForeground(new Color(170, 0, 0));
        problem.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        problem.setVisible(false);
        statusArea.setEditable(false);
        statusArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        JPanel center = new JPanel(new BorderLayout());
        center.add(problem, BorderLayout.NORTH);
        center.add(new JScrollPane(statusArea), BorderLayout.CENTER);
        center.setBorder(BorderFactory.createTitledBorder("Host (no networks)"));
        westTabs.setPreferredSize(new Dimension(460, 500));
        desktop.add(westTabs, BorderLayout.WEST);
        desktop.add(center, BorderLayout.CENTER);

        output.setEditable(false);
        output.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        commandField.addActionListener(e -> {
            String line = commandField.getText().trim();
            commandField.setText("");
            if (!line.isEmpty()) {
                runLine(line);
            }
        });
        JPanel commandPanel = new JPanel(new BorderLayout());
        commandPanel.add(new JScrollPane(output), BorderLayout.CENTER);
        JPanel inputRow = new JPanel(new BorderLayout());
        inputRow.add(new JLabel(" Command: "), BorderLayout.WEST);
        inputRow.add(commandField, BorderLayout.CENTER);
        commandPanel.add(inputRow, BorderLayout.SOUTH);
        commandPanel.setBorder(BorderFactory.createTitledBorder("Command Line"));
        commandPanel.setPreferredSize(new Dimension(1200, 260));

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, desktop, commandPanel);
        split.setResizeWeight(1.0);
        frame.getContentPane().add(toolBar, BorderLayout.NORTH);
        frame.getContentPane().add(split, BorderLayout.CENTER);
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                new Thread(onClose, "host-exit").start();
            }
        });
        frame.setSize(1200, 820);
        frame.setLocationRelativeTo(null);
    }

    void show() {
        onEdt(() -> frame.setVisible(true));
    }

    /**
     * Unlike Cytoscape, which gives a CytoPanel for every CytoPanelName, this stub returns null
     * for EAST, SOUTH and SOUTH_WEST, so a caller asking for those panels must cope with null.
     */
    @Override
    public CytoPanel getCytoPanel(CytoPanelName name) {
        // This host lays out only the WEST side panel.
        return name == CytoPanelName.WEST ? westPanel : null;
    }

    /** Appends a line to the host status area (any thread). */
    void status(String line) {
        System.out.println("[host] " + line);
        onEdt(() -> statusArea.append(line + "\n"));
    }

    /** Shows why something failed in red above the status area, with the full trace below it. */
    void showProblem(String headline, Throwable error) {
        StringBuilder text = new StringBuilder(headline);
        for (Throwable t = error; t != null; t = t.getCause()) {
            text.append("\n").append(t == error ? "" : "Caused by: ").append(t);
        }
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        System.err.println("[host] " + headline);
        error.printStackTrace();
        onEdt(() -> {
            problem.setText(text.toString());
            problem.setVisible(true);
            statusArea.append(headline + "\n" + trace + "\n");
            desktop.revalidate();
        });
    }

    /** Appends a line to the command output area and stdout (any thread). */
    void log(String line) {
        System.out.println(line);
        onEdt(() -> {
            output.append(line + "\n");
            output.setCaretPosition(output.getDocument().getLength());
        });
    }

    void addPanelComponent(CytoPanelComponent panel) {
        onEdt(() -> {
            // A component registered for any panel other than WEST is only reported in the status
            // area and never shown, whereas Cytoscape docks it in the panel it names.
            if (panel.getCytoPanelName() != CytoPanelName.WEST) {
                status("Not shown (only WEST is laid out): panel " + panel.getTitle() + " for " + panel.getCytoPanelName());
                return;
            }
            Component component = panel.getComponent();
            tabs.put(panel, component);
            westTabs.addTab(panel.getTitle(), panel.getIcon(), component);
            status("WEST panel tab added: " + panel.getTitle());
        });
    }

    void removePanelComponent(CytoPanelComponent panel) {
        onEdt(() -> {
            Component component = tabs.remove(panel);
            if (component != null) {
                westTabs.remove(component);
                status("WEST panel tab removed: " + panel.getTitle());
            }
        });
    }

    void addAction(CyAction action) {
        onEdt(() -> {
            actions.add(action);
            rebuildActions();
        });
    }

    void removeAction(CyAction action) {
        onEdt(() -> {
            actions.remove(action);
            rebuildActions();
        });
    }

    /** Menu items under each action's preferred menu ("Apps", or dotted "Apps.Sub"), toolbar buttons by gravity. */
    private void rebuildActions() {
        appsMenu.removeAll();
        for (JMenu menu : otherMenus.values()) {
            menu.removeAll();
        }
        toolBar.removeAll();
        // Menu items are added in registration order, and getMenuGravity is never consulted,
        // unlike Cytoscape, which orders menu items by that gravity.
        for (CyAction action : actions) {
            String preferred = action.getPreferredMenu();
            if (preferred == null || preferred.isBlank()) {
                continue;
            }
            String[] path = preferred.split("\\.");
            JMenu menu = topMenu(path[0].trim());
            for (int i = 1; i < path.length; i++) {
                menu = subMenu(menu, path[i].trim());
            }
            menu.add(new JMenuItem(action));
        }
        List<CyAction> inToolBar = new ArrayList<>();
        for (CyAction action : actions) {
            if (action.isInToolBar()) {
                inToolBar.add(action);
            }
        }
        inToolBar.sort(Comparator.comparingDouble(CyAction::getToolbarGravity));
        for (CyAction action : inToolBar) {
            JButton button = new JButton(action);
            Object icon = action.getValue(Action.LARGE_ICON_KEY) != null
                    ? action.getValue(Action.LARGE_ICON_KEY) : action.getValue(Action.SMALL_ICON);
            button.setHideActionText(icon != null);
            button.setToolTipText(String.valueOf(action.getValue(Action.NAME)));
            toolBar.add(button);
        }
        if (inToolBar.isEmpty()) {
            toolBar.add(new JLabel(" "));
        }
        menuBar.revalidate();
        toolBar.revalidate();
        toolBar.repaint();
    }

    private JMenu topMenu(String name) {
        if (name.equals(appsMenu.getText())) {
            return appsMenu;
        }
        return otherMenus.computeIfAbsent(name, n -> {
            JMenu menu = new JMenu(n);
            menuBar.add(menu);
            return menu;
        });
    }

    private static JMenu subMenu(JMenu parent, String name) {
        for (Component c : parent.getMenuComponents()) {
            if (c instanceof JMenu && name.equals(((JMenu) c).getText())) {
                return (JMenu) c;
            }
        }
        JMenu menu = new JMenu(name);
        parent.add(menu);
        return menu;
    }

    /** Runs one command line off the EDT; "help" or "help NAMESPACE" lists the registered commands. */
    private void runLine(String line) {
        log("> " + line);
        commandThreads.submit(() -> {
            try {
                List<String[]> tokens = CommandRunner.tokenize(line);
                if (tokens.size() <= 2 && tokens.get(0).length == 1 && tokens.get(0)[0].equalsIgnoreCase("help")
                        && (tokens.size() == 1 || tokens.get(1).length == 1)) {
                    log(runner.listing(tokens.size() == 1 ? null : tokens.get(1)[0]));
                    return;
                }
                CommandRunner.Invocation invocation = runner.parse(line);
                ObservableTask task = runner.run(invocation.command, invocation.args, CommandRunner.monitor("  ", this::log));
                String result = CommandRunner.resultText(task);
                log(result.isEmpty() ? "Finished." : result);
            } catch (Throwable e) {
                log("Error: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
            }
        });
    }

    /** The WEST CytoPanel handed to the bundle: its state places the tabs docked, floating, or hidden. */
    private final class WestPanel implements CytoPanel {
        private volatile CytoPanelState state = CytoPanelState.DOCK;
        private JFrame floatWindow;

        @Override
        public CytoPanelState getState() {
            return state;
        }

        @Override
        public void setState(CytoPanelState newState) {
            onEdtAndWait(() -> {
                if (newState == state) {
                    return null;
                }
                state = newState;
                if (floatWindow != null) {
                    floatWindow.getContentPane().remove(westTabs);
                    floatWindow.dispose();
                    floatWindow = null;
                }
                desktop.remove(westTabs);
                if (newState == CytoPanelState.DOCK) {
                    desktop.add(westTabs, BorderLayout.WEST);
                } else if (newState == CytoPanelState.FLOAT) {
                    floatWindow = new JFrame(TITLE + " - West");
                    floatWindow.getContentPane().add(westTabs);
                    floatWindow.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                    floatWindow.addWindowListener(new WindowAdapter() {
                        @Override
                        public void windowClosing(WindowEvent e) {
                            setState(CytoPanelState.DOCK);
                        }
                    });
                    floatWindow.pack();
                    floatWindow.setLocationRelativeTo(frame);
                    floatWindow.setVisible(true);
                }
                desktop.revalidate();
                desktop.repaint();
                return null;
            });
        }

        @Override
        public void setSelectedIndex(int index) {
            onEdtAndWait(() -> {
                westTabs.setSelectedIndex(index);
                return null;
            });
        }

        @Override
        public int indexOfComponent(Component component) {
            return onEdtAndWait(() -> westTabs.indexOfComponent(component));
        }
    }

    private static void onEdt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    private static <T> T onEdtAndWait(Callable<T> c) {
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                return c.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        List<T> result = new ArrayList<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.add(c.call());
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        return result.get(0);
    }
}
