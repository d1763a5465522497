/*
 * Holds the fixed table of cychat commands and turns it into registrable task factories and help
 * text. Each CommandSpec pairs a command name, usage line, short and long descriptions, example
 * JSON, a JSON-support flag and a builder. The builder captures a CommandContext and wraps a task
 * constructor in a CommandTaskFactory. bindings() runs every builder against one context, so all
 * factories share that context's preferences, variable store and panels.
 * CommandBinding.properties() exposes each spec as the service properties Cytoscape's command
 * framework reads. HelpCommandTask uses helpText() and commandNames(), which walk the same list,
 * so help output matches the registered commands.
 */
package org.cytoscape.cychat.internal.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.cytoscape.work.TaskFactory;

public final class CommandCatalog {
    /**
     * Shared prefix for the commandNamespace property and for the names commandNames() builds. The
     * usage strings spell out "cychat" themselves, so changing this value does not change the help
     * text.
     */
    private static final String NAMESPACE = "cychat";

    /**
     * List.of keeps entry order and is immutable, and a null entry throws when the class loads.
     * Bindings, help lines and commandNames all follow this order.
     */
    private static final List<CommandSpec> COMMANDS = List.of(
            new CommandSpec(
                    "ask",
                    "cychat ask message=\"...\" [apiKey=\"...\"] [ollamaBaseUrl=\"...\"] [cyrestBaseUrl=\"...\"] [chatId=\"...\"]",
                    "Send a message to CyChat and return the response.",
                    "Send a chat message to CyChat using the active session's locked provider and model. "
                            + "Tunables: message (required), chatId, apiKey, ollamaBaseUrl, cyrestBaseUrl "
                            + "(all optional, overrides not saved). Returns response text and session id.",
                    "{\"result\":\"Hello!\",\"sessionId\":\"<chat-id>\"}",
                    true,
                    context -> new CommandTaskFactory(() -> new AskCommandTask(
                            context.prefs(),
                            context.variableStore(),
                            context.chatPanel(),
                            context.cytoPanel()
                    ))
            ),
            new CommandSpec(
                    "new chat",
                    "cychat new chat [title=\"...\"] [provider=\"...\"] [model=\"...\"] [ollamaBaseUrl=\"...\"]",
                    "Create a new chat session and select it.",
                    "Create a new chat session and select it. Tunables: title, provider, model, ollamaBaseUrl "
                            + "(all optional). The chosen provider and model are locked to that session.",
                    "{\"result\":\"Created new chat: New chat ...\",\"sessionId\":\"<chat-id>\"}",
                    true,
                    context -> new CommandTaskFactory(() -> new NewChatCommandTask(
                            context.prefs(),
                            context.variableStore(),
                            context.chatPanel(),
                            context.cytoPanel()
                    ))
            ),
            new CommandSpec(
                    "list chats",
                    "cychat list chats",
                    "List all chats with provider/model and active flag.",
                    "List all chats. Each row includes id, title, provider, model, and an active flag. "
                            + "Returns JSON with activeSessionId and chats[].",
                    "{\"result\":\"Chats (2): ...\",\"activeSessionId\":\"<chat-id>\",\"chats\":[{\"id\":\"<chat-id>\",\"title\":\"My chat\",\"provider\":\"anthropic\",\"model\":\"claude-opus-4-7\",\"active\":true}]}",
                    true,
                    context -> new CommandTaskFactory(() -> new ListChatsCommandTask(
                            context.chatPanel(),
                            context.cytoPanel()
                    ))
            ),
            new CommandSpec(
                    "rename chat",
                    "cychat rename chat [chat=\"<id or title>\"] title=\"...\"",
                    "Rename a chat by id or title.",
                    "Rename a chat by id or title. Tunables: chat (optional, defaults to active), title (required).",
                    "{\"result\":\"Renamed chat to: My chat (<chat-id>)\",\"sessionId\":\"<chat-id>\",\"title\":\"My chat\"}",
                    true,
                    context -> new CommandTaskFactory(() -> new RenameChatCommandTask(
                            context.chatPanel(),
                            context.cytoPanel()
                    ))
            ),
            new CommandSpec(
                    "delete chat",
                    "cychat delete chat [chat=\"<id or title>\"]",
                    "Delete a chat by id or title.",
                    "Delete a chat by id or title. Tunable: chat (optional, defaults to active).",
                    "{\"result\":\"Deleted chat: My chat (<chat-id>)\",\"sessionId\":\"<chat-id>\"}",
                    true,
                    context -> new CommandTaskFactory(() -> new DeleteChatCommandTask(
                            context.chatPanel(),
                            context.cytoPanel(),
                            context.variableStore(),
                            context.prefs()
                    ))
            ),
            new CommandSpec(
                    "set api key",
                    "cychat set api key apiKey=\"...\" [provider=\"...\"]",
                    "Set the API key for the selected provider.",
                    "Update the API key. Tunables: apiKey (required), provider (optional, defaults to the "
                            + "active session provider). This does not change the session's locked provider or model.",
                    "{\"result\":\"API key updated for: OpenAI\",\"provider\":\"OpenAI\"}",
                    true,
                    context -> new CommandTaskFactory(() -> new SetApiKeyCommandTask(
                            context.prefs(),
                            context.chatPanel(),
                            context.cytoPanel()
                    ))
            ),
            new CommandSpec(
                    "export workflow",
                    "cychat export workflow path=\"/path/to/output\" [chat=\"<id or title>\"]",
                    "Export the active workflow to a notebook path.",
                    "Export a workflow to a notebook path. Tunables: path (required), chat (optional). "
                            + "Writes export JSON, notebook, and experiment JSON.",
                    "{\"result\":\"Workflow export complete...\",\"sessionId\":\"<chat-id>\",\"exportJson\":\"/path/<chat-id>.export.json\",\"notebook\":\"/path/notebook.ipynb\",\"experiment\":\"/path/<chat-id>.experiment.json\"}",
                    true,
                    context -> new CommandTaskFactory(() -> new ExportWorkflowCommandTask(
                            context.chatPanel(),
                            context.cytoPanel()
                    ))
            ),
            new CommandSpec(
                    "test",
                    "cychat test path=\"/path/to/prompts.md|tasks.yaml\" [persona=\"p1_postdoc\"] [taskIds=\"T1,T3\"] [provider=\"...\"] [model=\"...\"] [ollamaBaseUrl=\"...\"] [out=\"/path/report.json\"] [chatTitlePrefix=\"test-\"] [keepChats=false] [resetMemoryBeforeRun=false]",
                    "Run a benchmark prompt set headlessly against CyChat.",
                    "Drive a benchmark prompt set from the command bar. Supports two file formats detected "
                            + "by extension: (1) .yaml/.yml — atomic tasks, one fresh chat per (task, persona), "
                            + "one prompt each; (2) .md — sequential prompts split on '## Prompt N' headers, "
                            + "all delivered in a single chat with context preserved. "
                            + "Tunables: path (required), persona (optional, filters YAML), taskIds (optional, "
                            + "CSV of task ids for YAML), provider/model/ollamaBaseUrl (optional overrides for "
                            + "chat creation), out (optional report path), chatTitlePrefix (default 'test-'), "
                            + "keepChats (default false — chats are deleted after the run), resetMemoryBeforeRun "
                            + "(default false — when true, clear cross-session memory once before the loop starts). "
                            + "Returns a JSON report with per-prompt assistant text, durationMs, pythonRuns, "
                            + "and runPythonCode. Does NOT execute benchmark state_check functions; the external "
                            + "harness verifies state.",
                    "{\"result\":\"Ran 8 prompts in 1 chat (0 errors) in 142000 ms.\",\"reportPath\":\"/tmp/report.json\",\"summary\":{\"prompts\":8,\"errors\":0,\"totalMs\":142000}}",
                    true,
                    context -> new CommandTaskFactory(() -> new TestCommandTask(
                            context.prefs(),
                            context.variableStore(),
                            context.chatPanel(),
                            context.cytoPanel()
                    ))
            ),
            new CommandSpec(
                    "reset memory",
                    "cychat reset memory [scope=\"all|longterm|errors\"]",
                    "Clear cross-session agent memory (long-term entries and/or error patterns).",
                    "Wipe cross-session memory so back-to-back benchmark runs start from a clean slate. "
                            + "Tunable: scope (optional, default 'all'). "
                            + "'longterm' clears the long_term_memory table in memory.db (corrections, preferences, facts). "
                            + "'errors' clears the error_patterns table in context.db. "
                            + "'all' clears both. "
                            + "Per-session state (chat transcripts, agent_turns, agent_summaries, discovery_cache, "
                            + "variable_catalog) is unaffected — those rows are session-scoped and disappear with "
                            + "'cychat delete chat'. API keys and prefs are untouched.",
                    "{\"result\":\"Memory reset (scope=all): 12 long-term entries, 47 error patterns cleared.\",\"scope\":\"all\",\"longTermDeleted\":12,\"errorPatternsDeleted\":47}",
                    true,
                    context -> new CommandTaskFactory(() -> new ResetMemoryCommandTask(
                            context.prefs(),
                            context.chatPanel(),
                            context.cytoPanel()
                    ))
            ),
            new CommandSpec(
                    "help",
                    "cychat help",
                    "Show CyChat command help.",
                    "List all supported CyChat commands with usage and settings info.",
                    "{\"result\":\"CyChat command help...\",\"commands\":[\"cychat ask\",\"cychat help\"]}",
                    true,
                    context -> new CommandTaskFactory(() -> new HelpCommandTask(
                            context.chatPanel(),
                            context.cytoPanel()
                    ))
            )
    );

    /**
     * Static-only holder; the private constructor means no instance is ever made.
     */
    private CommandCatalog() {
    }

    /**
     * Returns one binding per spec, in list order, sized up front to COMMANDS.size(). Each call
     * makes new CommandTaskFactory objects bound to the given context, so calling it twice with
     * different contexts gives two independent sets of factories.
     */
    public static List<CommandBinding> bindings(CommandContext context) {
        List<CommandBinding> bindings = new ArrayList<>(COMMANDS.size());
        for (CommandSpec command : COMMANDS) {
            // The builder runs now, but it only creates the factory. The task itself is
            // constructed later, each time the factory's createTaskIterator is called.
            bindings.add(new CommandBinding(command, command.taskFactoryBuilder.create(context)));
        }
        return bindings;
    }

    /**
     * Builds a header, a blank line, "Commands:", then one "- " line per spec's usage string. For
     * example, the first entry becomes "\n- cychat ask message=\"...\" ...". The output is plain
     * text with no JSON escaping.
     */
    static String helpText() {
        StringBuilder sb = new StringBuilder();
        sb.append("CyChat command help");
        sb.append("\n\nCommands:");
        for (CommandSpec command : COMMANDS) {
            sb.append("\n- ").append(command.usage());
        }
        return sb.toString();
    }

    /**
     * Returns a new mutable list of namespace-qualified names, one per spec. For example, the
     * "list chats" entry yields "cychat list chats", and the ten entries give ten names.
     */
    static List<String> commandNames() {
        List<String> names = new ArrayList<>(COMMANDS.size());
        for (CommandSpec command : COMMANDS) {
            names.add(NAMESPACE + " " + command.command());
        }
        return names;
    }

    /**
     * Pairs a spec with its ready factory. The private constructor means only bindings() creates
     * instances.
     */
    public static final class CommandBinding {
        private final CommandSpec spec;
        private final TaskFactory taskFactory;

        private CommandBinding(CommandSpec spec, TaskFactory taskFactory) {
            this.spec = spec;
            this.taskFactory = taskFactory;
        }

        public TaskFactory taskFactory() {
            return taskFactory;
        }

        /**
         * Builds a fresh Properties object on each call, using the commandNamespace and command*
         * keys. Properties extends Hashtable, so setProperty throws NullPointerException on a null
         * value; every spec string used here must be non-null. The flag is written as text, e.g.
         * "true".
         */
        public Properties properties() {
            Properties props = new Properties();
            props.setProperty("commandNamespace", NAMESPACE);
            props.setProperty("command", spec.command());
            props.setProperty("commandDescription", spec.description());
            props.setProperty("commandLongDescription", spec.longDescription());
            props.setProperty("commandExampleJSON", spec.exampleJson());
            props.setProperty("commandSupportsJSON", Boolean.toString(spec.supportsJson()));
            return props;
        }
    }

    /**
     * Defers factory creation until a context exists. COMMANDS is built when the class loads,
     * before any CommandContext is available.
     */
    @FunctionalInterface
    private interface TaskFactoryBuilder {
        TaskFactory create(CommandContext context);
    }

    /**
     * Immutable description of one command. The catalog reads the builder field directly, since an
     * outer class can reach a nested class's private members.
     */
    private static final class CommandSpec {
        private final String command;
        private final String usage;
        private final String description;
        private final String longDescription;
        private final String exampleJson;
        private final boolean supportsJson;
        private final TaskFactoryBuilder taskFactoryBuilder;

        /**
         * Stores values without checks. A null string here would only surface later, when
         * properties() passes it to setProperty.
         */
        private CommandSpec(String command,
                            String usage,
                            String description,
                            String longDescription,
                            String exampleJson,
                            boolean supportsJson,
                            TaskFactoryBuilder taskFactoryBuilder) {
            this.command = command;
            this.usage = usage;
            this.description = description;
            this.longDescription = longDescription;
            this.exampleJson = exampleJson;
            this.supportsJson = supportsJson;
            this.taskFactoryBuilder = taskFactoryBuilder;
        }

        String command() {
            return command;
        }

        String usage() {
            return usage;
        }

        String description() {
            return description;
        }

        String longDescription() {
            return longDescription;
        }

        String exampleJson() {
            return exampleJson;
        }

        /**
         * Every entry in COMMANDS passes true, so every binding advertises JSON support.
         */
        boolean supportsJson() {
            return supportsJson;
        }
    }
}
