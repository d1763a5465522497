/*
 * Builds a ChatPanel on AppPreferences pointed at an OllamaStandIn, then switches, renames,
 * duplicates and deletes chats through the panel's command methods, the session picker and its
 * popup menu. After each step it checks SessionService, the picker items and the replayed
 * transcript. A second test checks that a locked SessionSidebar ignores mouse clicks and fires no
 * callback. The static helpers are shared with ChatPanelAskTest: tree streams the component
 * hierarchy, transcript gathers all text, and awaitTranscript polls it.
 */
package org.cytoscape.cychat.internal.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.text.JTextComponent;

import org.cytoscape.cychat.internal.OllamaStandIn;
import org.cytoscape.cychat.internal.context.MemoryService;
import org.cytoscape.cychat.internal.context.VariableStore;
import org.cytoscape.cychat.internal.runtime.AppPreferences;
import org.cytoscape.cychat.internal.session.SessionService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Chats switched, renamed, duplicated and deleted through the panel the activator builds, the
 * picker's way where it needs no dialog; delete summarises into long-term memory through the
 * Ollama stand-in (stubs/ollama), which echoes the summary request.
 */
class ChatSwitchingTest {

    @TempDir
    Path home;

    @Test
    void switchReplaysRenameDuplicateAndDeleteSummarisesFirst() throws Exception {
        // Closed in finally, after the panel has shut down.
        OllamaStandIn ollama = new OllamaStandIn();
        String url = ollama.url();
        ChatPanel panel = null;
        try {
            System.setProperty("user.home", home.toString());
            AppPreferences prefs = new AppPreferences(home.resolve("config"), null, null);
            prefs.setAgentProvider("ollama");
            prefs.setAgentModelForProvider("ollama", "stub-model");
            prefs.setAgentOllamaBaseUrl(url);
            prefs.setOllamaApiKey("local");
            prefs.acknowledgePrivacyNotice();
            panel = new ChatPanel(prefs, new VariableStore(home.resolve("vars.json")));
            SessionService sessions = panel.getSessionService();
            // The chat open at startup; it is the one later reselected, duplicated and deleted.
            String first = sessions.getActiveSessionId();
            // The stand-in echoes the summary request, whose transcript carries this JSON.
            panel.appendUserMessageFromCommand("{\"session_summary\":\"yeast chat\",\"facts\":[\"The lab studies yeast\"]}");

            // The new chat becomes active at once.
            String second = panel.createNewChatFromCommand("ollama", "stub-model", url).id;
            assertEquals(second, sessions.getActiveSessionId());
            assertTrue(panel.renameSessionFromCommand(second, "Renamed"));
            assertEquals("Renamed", sessions.getSessionTitle(second));

            // The first JComboBox in the tree is taken to be the picker.
            JComboBox<?> picker = (JComboBox<?>) tree(panel).filter(JComboBox.class::isInstance).findFirst().orElseThrow();
            assertEquals("Renamed", ((SessionItem) picker.getSelectedItem()).title);
            // While the new chat is shown, the first chat's message is absent.
            assertFalse(transcript(panel).contains("The lab studies yeast"));
            // Selecting the first chat's item on the event thread makes it active, and its replay
            // brings the message back.
            SwingUtilities.invokeAndWait(() -> picker.setSelectedItem(itemFor(picker, first)));
            assertEquals(first, sessions.getActiveSessionId());
            awaitTranscript(panel, "The lab studies yeast");

            // Duplicate lives in the picker's popup menu, which is searched like the panel.
            JMenuItem duplicate = (JMenuItem) tree(picker.getComponentPopupMenu()).filter(c -> c instanceof JMenuItem
                    && "Duplicate chat".equals(((JMenuItem) c).getText())).findFirst().orElseThrow();
            SwingUtilities.invokeAndWait(duplicate::doClick);
            String copy = sessions.getActiveSessionId();
            assertNotEquals(first, copy);
            // The copy's title is "Copy of " plus the source title, here "First chat".
            assertEquals("Copy of First chat", ((SessionItem) picker.getSelectedItem()).title);
            awaitTranscript(panel, "The lab studies yeast");

            // Deletes a chat that is not the active one.
            assertTrue(panel.deleteSessionFromCommand(first));
            assertTrue(sessions.loadSessions().stream().noneMatch(s -> s.id.equals(first)));
            assertNull(itemFor(picker, first));
            // The fact from the echoed JSON must be in long-term memory tied to the deleted chat's
            // id.
            try (MemoryService memory = prefs.createMemoryService()) {
                assertTrue(memory.listLongTerm(50).stream().anyMatch(e -> "fact".equals(e.type())
                        && "The lab studies yeast".equals(e.content()) && first.equals(e.sourceSessionId())));
            }
        } finally {
            // panel is still null if setup failed before the panel was built.
            if (panel != null) {
                panel.shutdownForBundleStop();
            }
            ollama.close();
        }
    }

    @Test
    void sidebarLockedForBusyIgnoresDoubleAndRightClicks() throws Exception {
        // Counts every callback; the count must stay at zero.
        AtomicInteger calls = new AtomicInteger();
        SessionSidebar sidebar = new SessionSidebar(new SessionSidebar.Callbacks() {
            @Override public void onSessionSelected(ListSelectionEvent e) { calls.incrementAndGet(); }
            @Override public void onCreateNewChat() { calls.incrementAndGet(); }
            @Override public void onRenameChat(SessionSidebar.SessionItem session) { calls.incrementAndGet(); }
            @Override public void onRenameSelectedChat() { calls.incrementAndGet(); }
            @Override public void onDuplicateSelectedChat() { calls.incrementAndGet(); }
            @Override public void onDeleteSelectedChat() { calls.incrementAndGet(); }
        });
        SwingUtilities.invokeAndWait(() -> {
            sidebar.getModel().addElement(new SessionSidebar.SessionItem("a", "First", null, null));
            sidebar.getModel().addElement(new SessionSidebar.SessionItem("b", "Second", null, null));
            sidebar.setLockedForBusy(true, "busy");
            JList<?> list = sidebar.getList();
            // A double click with button 1 at (5, 30).
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 30, 2, false, MouseEvent.BUTTON1));
            // A right click with popupTrigger set, at the same point.
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 30, 1, true, MouseEvent.BUTTON3));
            assertEquals(-1, list.getSelectedIndex());
        });
        assertEquals(0, calls.get());
    }

    /**
     * Linear scan; returns null once the id is gone from the picker, as after delete.
     */
    private static SessionItem itemFor(JComboBox<?> picker, String id) {
        return IntStream.range(0, picker.getItemCount()).mapToObj(i -> (SessionItem) picker.getItemAt(i))
                .filter(item -> item.id.equals(id)).findFirst().orElse(null);
    }

    /** Waits for the replay (background read, then the event thread) to show the text. */
    static void awaitTranscript(Container panel, String text) throws Exception {
        // Polls up to 200 × 50 ms, 10 s.
        for (int i = 0; i < 200; i++) {
            if (transcript(panel).contains(text)) {
                return;
            }
            Thread.sleep(50);
        }
        // The message includes the transcript as it last stood.
        throw new AssertionError("transcript never showed: " + text + "\n" + transcript(panel));
    }

    /** The text of every text component in the panel, read on the event thread. */
    static String transcript(Container panel) throws Exception {
        // The newline after each component's text keeps neighbouring texts from running together.
        StringBuilder all = new StringBuilder();
        SwingUtilities.invokeAndWait(() -> tree(panel).filter(JTextComponent.class::isInstance)
                .forEach(c -> all.append(((JTextComponent) c).getText()).append('\n')));
        return all.toString();
    }

    /**
     * A depth-first, pre-order stream of c and all its descendants, hidden ones included.
     */
    static Stream<Component> tree(Component c) {
        return Stream.concat(Stream.of(c), c instanceof Container
                ? Arrays.stream(((Container) c).getComponents()).flatMap(ChatSwitchingTest::tree) : Stream.empty());
    }
}
