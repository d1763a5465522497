/*
 * Runs the ask and test commands end to end against one OllamaStub process shared by the whole
 * class. Before each test, preferences in a fresh temp home select the ollama provider, stub-model
 * and that process's URL. Commands go through CommandTasksTest.run, which builds each task from
 * its catalog binding and sets its public fields.
 */
package org.cytoscape.cychat.internal.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.cytoscape.cychat.internal.OllamaStandIn;
import org.cytoscape.cychat.internal.context.VariableStore;
import org.cytoscape.cychat.internal.runtime.AppPreferences;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/**
 * cychat ask and cychat test, run without a panel through their registered factories against the Ollama
 * stand-in (stubs/ollama) on a port picked here.
 */
class AgentCommandsTest {

    private static OllamaStandIn ollama;
    private static String ollamaUrl;

    // Not deleted afterwards: the app's background memory writes may still land in it.
    @TempDir(cleanup = CleanupMode.NEVER)
    Path home;

    private CommandContext context;

    @BeforeAll
    static void startOllamaStandIn() throws Exception {
        ollama = new OllamaStandIn();
        ollamaUrl = ollama.url();
    }

    @AfterAll
    static void stopOllamaStandIn() {
        ollama.close();
    }

    @BeforeEach
    void setUp() {
        System.setProperty("user.home", home.toString());
        AppPreferences prefs = new AppPreferences(home.resolve("config"), null, null);
        prefs.setAgentProvider("ollama");
        prefs.setAgentModelForProvider("ollama", "stub-model");
        prefs.setAgentOllamaBaseUrl(ollamaUrl);
        context = new CommandContext(prefs, new VariableStore(home.resolve("vars.json")), null, null);
    }

    @Test
    void askReturnsTheAgentsAnswer() throws Exception {
        // With no message set, ask returns a plain error string instead of throwing.
        assertEquals("Missing required message.", CommandTasksTest.run(context, "ask"));
        // Creates a chat first, so the asks below run in a chat whose provider is ollama at this
        // URL.
        CommandTasksTest.run(context, "new chat", "title", "Ask", "provider", "ollama", "ollamaBaseUrl", ollamaUrl);
        String answer = CommandTasksTest.run(context, "ask", "message", "count the nodes please");
        // The assertion relies only on the answer containing the prompt text that was sent.
        assertTrue(answer.contains("count the nodes please"), answer);

        // Without a panel the auto-approve preference lets the model's Python run, and the run
        // becomes a code cell of the exported workflow.
        answer = CommandTasksTest.run(context, "ask", "message", "run\n```python\nprint('total', 6 * 7)\n```");
        // 42 is 6 * 7, so the answer must carry the output printed by the executed code, not just
        // the code itself.
        assertTrue(answer.contains("total 42"), answer);
        Path notebook = home.resolve("ask.ipynb");
        // The exported notebook must contain the source of the code that just ran.
        CommandTasksTest.run(context, "export workflow", "path", notebook.toString());
        assertTrue(Files.readString(notebook).contains("print('total', 6 * 7)"));
    }

    @Test
    void testRunsMarkdownAndYamlPromptSets() throws Exception {
        Path prompts = home.resolve("set.md");
        // The two "## Prompt N" headings split the file into two prompts that run in one chat,
        // which the "2 prompt(s) in 1 chat(s)" check confirms.
        Files.writeString(prompts, "# set\n## Prompt 1\nfirst question\n## Prompt 2\nsecond question\n");
        Path report = home.resolve("report.json");
        String result = CommandTasksTest.run(context, "test", "path", prompts.toString(),
                "provider", "ollama", "model", "stub-model", "ollamaBaseUrl", ollamaUrl, "out", report.toString());
        assertTrue(result.startsWith("Ran 2 prompt(s) in 1 chat(s) (0 error(s))"), result);
        JSONObject json = new JSONObject(Files.readString(report));
        assertTrue(json.toString().contains("second question"), json.toString());
        // A path that does not exist yields a "File not found" result, not an exception.
        assertTrue(CommandTasksTest.run(context, "test", "path", home.resolve("set.txt").toString())
                .startsWith("File not found"));

        // A .yaml set: one chat per task and persona, filtered here to one persona.
        Path tasks = home.resolve("tasks.yaml");
        // t1 has a novice prompt (a two-line block scalar) and an expert one, and t2 has only a
        // novice one. Persona NOVICE must match the lower-case keys and keeps one prompt per task,
        // each task in its own chat, giving 2 prompts in 2 chats.
        Files.writeString(tasks, "tasks:\n  - id: t1\n    prompts:\n      novice: |\n        list my networks\n"
                + "        please\n      expert: skipped\n  - id: t2\n    prompts:\n      novice: count the nodes\n");
        result = CommandTasksTest.run(context, "test", "path", tasks.toString(), "persona", "NOVICE",
                "provider", "ollama", "model", "stub-model", "ollamaBaseUrl", ollamaUrl);
        assertTrue(result.startsWith("Ran 2 prompt(s) in 2 chat(s) (0 error(s))"), result);
    }
}
