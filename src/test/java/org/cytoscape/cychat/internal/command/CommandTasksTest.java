/*
 * Runs each cychat command directly, without Cytoscape's command framework. run() finds the
 * CommandCatalog binding whose command property matches and takes the first task from its factory.
 * It assigns tunables to public fields by reflection, runs the task with a null monitor and
 * returns its String result. Each test gets a fresh temp home and preferences, so chats, variables
 * and keys do not carry over between tests.
 */
package org.cytoscape.cychat.internal.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.cytoscape.cychat.internal.context.VariableStore;
import org.cytoscape.cychat.internal.runtime.AppPreferences;
import org.cytoscape.work.ObservableTask;
import org.cytoscape.work.TaskIterator;
import org.cytoscape.work.json.JSONResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each cychat command, run without a panel through the factory its catalog binding registers.
 */
class CommandTasksTest {

    @TempDir
    Path home;

    private AppPreferences prefs;
    private CommandContext context;

    @BeforeEach
    void setUp() {
        System.setProperty("user.home", home.toString());
        prefs = new AppPreferences(home.resolve("config"), null, null);
        // The memory summarizer of delete chat is pointed at a closed local port.
        prefs.setAgentProvider("ollama");
        prefs.setAgentOllamaBaseUrl("http://127.0.0.1:9");
        context = new CommandContext(prefs, new VariableStore(home.resolve("vars.json")), null, null);
    }

    /**
     * keyValues are name, value pairs, so an odd count throws ArrayIndexOutOfBoundsException on
     * the last name. Each name must be a public field of the task, or getField throws
     * NoSuchFieldException. boolean fields get Boolean.valueOf and every other field the raw
     * string.
     */
    static String run(CommandContext context, String command, String... keyValues) throws Exception {
        Map<String, String> tunables = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            tunables.put(keyValues[i], keyValues[i + 1]);
        }
        // Only the first binding whose command matches is run; if none matches, the loop falls
        // through to the AssertionError.
        for (CommandCatalog.CommandBinding binding : CommandCatalog.bindings(context)) {
            if (!command.equals(binding.properties().getProperty("command"))) {
                continue;
            }
            TaskIterator it = binding.taskFactory().createTaskIterator();
            // Only the first task of the iterator is run; any later tasks are ignored.
            ObservableTask task = (ObservableTask) it.next();
            for (Map.Entry<String, String> e : tunables.entrySet()) {
                Field f = task.getClass().getField(e.getKey());
                f.set(task, f.getType() == boolean.class ? Boolean.valueOf(e.getValue()) : e.getValue());
            }
            task.run(null);
            return task.getResults(String.class);
        }
        throw new AssertionError("not registered: " + command);
    }

    @Test
    void helpListsEveryRegisteredCommand() throws Exception {
        String help = run(context, "help");
        for (CommandCatalog.CommandBinding binding : CommandCatalog.bindings(context)) {
            // Help must contain "cychat " plus each binding's command, so a command registered but
            // left out of help fails here.
            assertTrue(help.contains("cychat " + binding.properties().getProperty("command")), help);
        }
    }

    @Test
    void chatsAreCreatedListedRenamedAndDeleted() throws Exception {
        assertTrue(run(context, "new chat", "title", "Alpha", "provider", "ollama").startsWith("Created new chat: Alpha"));
        assertTrue(run(context, "list chats").contains("Alpha"));
        assertEquals("Missing required title.", run(context, "rename chat", "chat", "Alpha"));
        // "alp" finds the chat titled Alpha, so rename accepts a partial, lower-case match of the
        // title.
        assertTrue(run(context, "rename chat", "chat", "alp", "title", "Beta").startsWith("Renamed chat to: Beta"));
        assertTrue(run(context, "delete chat", "chat", "Beta").startsWith("Deleted chat: Beta"));
        // Deleting a chat that no longer exists yields a message containing "No chat found"
        // instead of failing.
        assertTrue(run(context, "delete chat", "chat", "Beta").contains("No chat found for: Beta"));
        assertTrue(!run(context, "list chats").contains("Beta"));
    }

    @Test
    void listChatsGivesJsonWithTheActiveIdAndChatRows() throws Exception {
        run(context, "new chat", "title", "Alpha", "provider", "ollama", "model", "stub-model");
        for (CommandCatalog.CommandBinding binding : CommandCatalog.bindings(context)) {
            if (!"list chats".equals(binding.properties().getProperty("command"))) {
                continue;
            }
            // The binding advertises JSON support in its properties, and the task must then list
            // JSONResult among its result classes.
            assertEquals("true", binding.properties().getProperty("commandSupportsJSON"));
            ObservableTask task = (ObservableTask) binding.taskFactory().createTaskIterator().next();
            task.run(null);
            assertTrue(task.getResultClasses().contains(JSONResult.class));
            JSONObject json = new JSONObject(task.getResults(JSONResult.class).getJSON());
            JSONArray chats = json.getJSONArray("chats");
            assertEquals(1, chats.length(), json.toString());
            assertEquals("Alpha", chats.getJSONObject(0).getString("title"));
            assertEquals("stub-model", chats.getJSONObject(0).getString("model"));
            // With one chat created, the active session id equals that chat's id.
            assertEquals(json.getString("activeSessionId"), chats.getJSONObject(0).getString("id"));
            return;
        }
        throw new AssertionError("not registered: list chats");
    }

    @Test
    void setApiKeyStoresTheKeyForTheProvider() throws Exception {
        // "OpenAI" is reported as "openai", so the provider name is matched regardless of case; an
        // unknown name yields an "Unknown provider" message.
        assertEquals("API key updated for: openai", run(context, "set api key", "apiKey", "sk-test", "provider", "OpenAI"));
        assertEquals("sk-test", prefs.getOpenAiApiKey());
        assertTrue(run(context, "set api key", "apiKey", "x", "provider", "nope").startsWith("Unknown provider: nope"));
    }

    @Test
    void exportWritesANotebookForTheChat() throws Exception {
        run(context, "new chat", "title", "Notes", "provider", "ollama");
        assertEquals("Missing required path.", run(context, "export workflow", "chat", "Notes"));
        Path out = home.resolve("out");
        String result = run(context, "export workflow", "chat", "Notes", "path", out.toString());
        // The path has no extension and ".ipynb" is appended: "out" becomes "out.ipynb", which is
        // read back below.
        assertTrue(result.startsWith("Notebook saved to: " + out + ".ipynb"), result);
        assertTrue(Files.readString(home.resolve("out.ipynb")).contains("\"cells\""));
    }

    @Test
    void resetMemoryReportsWhatItCleared() throws Exception {
        // A fresh home has nothing to clear, so both counts are 0 under the default scope "all".
        assertEquals("Memory reset (scope=all): 0 long-term entries, 0 error patterns cleared.",
                run(context, "reset memory"));
    }
}
