/* Stand-in for the Cytoscape desktop: its command handling. Keeps the registered command TaskFactory services,
 * parses command lines, sets a task's @Tunable fields and runs the tasks; used by the command line and by CyREST. */
package org.cytoscape.cychat.stubs.host;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.cytoscape.work.ObservableTask;
import org.cytoscape.work.Task;
import org.cytoscape.work.TaskFactory;
import org.cytoscape.work.TaskIterator;
import org.cytoscape.work.TaskMonitor;
import org.cytoscape.work.Tunable;
import org.cytoscape.work.json.JSONResult;
import org.json.JSONObject;
import org.json.JSONTokener;

final class CommandRunner {

    /** One TaskFactory service registered with commandNamespace and command properties. */
    static final class Command {
        final String namespace;
        final String command;
        final TaskFactory factory;
        final Map<String, Object> properties;

        Command(String namespace, String command, TaskFactory factory, Map<String, Object> properties) {
            this.namespace = namespace;
            this.command = command;
            this.factory = factory;
            this.properties = properties;
        }

        String property(String key) {
            Object value = properties.get(key);
            return value == null ? "" : value.toString();
        }

        String fullName() {
            return namespace + " " + command;
        }
    }

    /** A parsed command line: the command found and its key=value arguments. */
    static final class Invocation {
        final Command command;
        final Map<String, Object> args;

        Invocation(Command command, Map<String, Object> args) {
            this.command = command;
            this.args = args;
        }
    }

    private final List<Command> commands = new CopyOnWriteArrayList<>();

    void add(Command command) {
        commands.add(command);
    }

    void remove(TaskFactory factory) {
        commands.removeIf(c -> c.factory == factory);
    }

    List<Command> commands() {
        List<Command> sorted = new ArrayList<>(commands);
        sorted.sort(Comparator.comparing(Command::fullName));
        return sorted;
    }

    Command find(String namespace, String command) {
        for (Command c : commands) {
            if (c.namespace.equalsIgnoreCase(namespace.trim()) && c.command.equalsIgnoreCase(command.trim())) {
                return c;
            }
        }
        return null;
    }

    Set<String> namespaces() {
        Set<String> out = new TreeSet<>();
        for (Command c : commands) {
            out.add(c.namespace);
        }
        return out;
    }

    /** The registered commands, all or one namespace's, one per line. */
    String listing(String namespace) {
        StringBuilder sb = new StringBuilder();
        for (Command c : commands()) {
            if (namespace == null || c.namespace.equalsIgnoreCase(namespace)) {
                sb.append(sb.length() == 0 ? "" : "\n").append(c.fullName());
                String description = c.property("commandDescription");
                if (!description.isEmpty()) {
                    sb.append("  - ").append(description);
                }
            }
        }
        return sb.length() == 0 ? "No commands registered" + (namespace == null ? "." : " in " + namespace + ".")
                : sb.toString();
    }

    /**
     * Parses "namespace command words key=value key2="quoted value"". The command is the longest
     * registered command matching the words after the namespace.
     */
    Invocation parse(String line) {
        List<String[]> tokens = tokenize(line);
        if (tokens.isEmpty() || tokens.get(0).length != 1) {
            throw new IllegalArgumentException("Type a command, e.g. cychat help");
        }
        String namespace = tokens.get(0)[0];
        List<String> words = new ArrayList<>();
        int i = 1;
        while (i < tokens.size() && tokens.get(i).length == 1) {
            words.add(tokens.get(i)[0]);
            i++;
        }
        Command found = null;
        int used = 0;
        for (int n = words.size(); n >= 1 && found == null; n--) {
            found = find(namespace, String.join(" ", words.subList(0, n)));
            used = n;
        }
        if (found == null) {
            throw new IllegalArgumentException("Unknown command: " + (namespace + " " + String.join(" ", words)).trim());
        }
        if (used < words.size()) {
            throw new IllegalArgumentException("Unexpected argument: " + words.get(used));
        }
        Map<String, Object> args = new LinkedHashMap<>();
        for (; i < tokens.size(); i++) {
            String[] token = tokens.get(i);
            if (token.length == 1) {
                throw new IllegalArgumentException("Unexpected argument: " + token[0]);
            }
            args.put(token[0], token[1]);
        }
        return new Invocation(found, args);
    }

    /** Splits on blanks outside double quotes; a token with '=' outside quotes becomes {key, value}. */
    static List<String[]> tokenize(String line) {
        List<String[]> out = new ArrayList<>();
        int i = 0;
        int n = line.length();
        while (i < n) {
            while (i < n && Character.isWhitespace(line.charAt(i))) {
                i++;
            }
            if (i >= n) {
                break;
            }
            StringBuilder cur = new StringBuilder();
            String key = null;
            while (i < n && !Character.isWhitespace(line.charAt(i))) {
                char c = line.charAt(i);
                if (c == '"') {
                    i++;
                    while (i < n && line.charAt(i) != '"') {
                        char q = line.charAt(i);
                        if (q == '\\' && i + 1 < n && (line.charAt(i + 1) == '"' || line.charAt(i + 1) == '\\')) {
                            q = line.charAt(++i);
                        }
                        cur.append(q);
                        i++;
                    }
                    if (i >= n) {
                        throw new IllegalArgumentException("Unclosed quote in: " + line);
                    }
                } else if (c == '=' && key == null) {
                    key = cur.toString();
                    cur.setLength(0);
                } else {
                    cur.append(c);
                }
                i++;
            }
            out.add(key == null ? new String[] {cur.toString()} : new String[] {key, cur.toString()});
        }
        return out;
    }

    /**
     * Runs the command's tasks in order on the calling thread, after setting each task's tunables
     * from args. Returns the last ObservableTask run, or null when none was.
     */
    ObservableTask run(Command command, Map<String, Object> args, TaskMonitor monitor) throws Exception {
        if (!command.factory.isReady()) {
            throw new IllegalStateException("Command is not ready: " + command.fullName());
        }
        TaskIterator iterator = command.factory.createTaskIterator();
        Set<String> used = new HashSet<>();
        ObservableTask last = null;
        while (iterator.hasNext()) {
            Task task = iterator.next();
            for (Field field : tunables(task)) {
                String name = field.getName();
                if (args.containsKey(name)) {
                    used.add(name);
                    setField(task, field, args.get(name));
                } else if (field.getAnnotation(Tunable.class).required()) {
                    throw new IllegalArgumentException("Missing required value: " + name);
                }
            }
            for (String name : args.keySet()) {
                if (!used.contains(name)) {
                    monitor.setStatusMessage("Ignoring unknown argument: " + name);
                    used.add(name);
                }
            }
            task.run(monitor);
            if (task instanceof ObservableTask) {
                last = (ObservableTask) task;
            }
        }
        return last;
    }

    /** The public @Tunable fields of a task, in declaration order. */
    static List<Field> tunables(Task task) {
        List<Field> out = new ArrayList<>();
        for (Field field : task.getClass().getFields()) {
            if (field.isAnnotationPresent(Tunable.class)) {
                out.add(field);
            }
        }
        return out;
    }

    private static void setField(Task task, Field field, Object value) throws IllegalAccessException {
        Class<?> type = field.getType();
        if (value == null || value == JSONObject.NULL) {
            if (!type.isPrimitive()) {
                field.set(task, null);
            }
            return;
        }
        String text = value.toString();
        try {
            if (type == String.class) {
                field.set(task, text);
            } else if (type == boolean.class || type == Boolean.class) {
                field.set(task, value instanceof Boolean ? value : Boolean.parseBoolean(text.trim()));
            } else if (type == int.class || type == Integer.class) {
                field.set(task, Integer.parseInt(text.trim()));
            } else if (type == long.class || type == Long.class) {
                field.set(task, Long.parseLong(text.trim()));
            } else if (type == double.class || type == Double.class) {
                field.set(task, Double.parseDouble(text.trim()));
            } else {
                // Only String, boolean, int, long and double fields, boxed or not, are filled
                // here, and any other tunable type throws; Cytoscape's own command handling also
                // fills types such as float and ListSingleSelection.
                throw new IllegalArgumentException("Unsupported type " + type.getSimpleName() + " for " + field.getName());
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number for " + field.getName() + ": " + text);
        }
    }

    /** Result text for the command line: the String result, else the JSONResult's JSON. */
    static String resultText(ObservableTask task) {
        if (task == null) {
            return "";
        }
        String text = task.getResults(String.class);
        if (text == null && task.getResultClasses().contains(JSONResult.class)) {
            JSONResult json = task.getResults(JSONResult.class);
            text = json == null ? null : json.getJSON();
        }
        return text == null ? "" : text;
    }

    /** Result for CyREST's "data": the JSONResult's JSON parsed where offered, else the String result. */
    static Object resultJson(ObservableTask task) {
        if (task == null) {
            return new JSONObject();
        }
        if (task.getResultClasses().contains(JSONResult.class)) {
            JSONResult json = task.getResults(JSONResult.class);
            if (json != null && json.getJSON() != null) {
                return new JSONTokener(json.getJSON()).nextValue();
            }
        }
        String text = task.getResults(String.class);
        return text == null ? JSONObject.NULL : text;
    }

    /** Swagger type name of a tunable field. */
    static String swaggerType(Class<?> type) {
        String name = type.getSimpleName().toLowerCase(Locale.ROOT);
        switch (name) {
            case "boolean":
                return "boolean";
            case "int":
            case "integer":
            case "long":
                return "integer";
            case "double":
                return "number";
            default:
                return "string";
        }
    }

    /** A TaskMonitor that hands each title and status message to log. */
    static TaskMonitor monitor(String prefix, Consumer<String> log) {
        return new TaskMonitor() {
            @Override
            public void setTitle(String title) {
                log.accept(prefix + "[" + title + "]");
            }

            @Override
            public void setStatusMessage(String statusMessage) {
                log.accept(prefix + statusMessage);
            }
        };
    }
}
