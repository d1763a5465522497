/* Stand-in for the Cytoscape desktop: its CyREST service on 127.0.0.1. Serves the version, the registered commands
 * (list, swagger.json, POST to run one) and a few read paths of a desktop that holds no networks. */
package org.cytoscape.cychat.stubs.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.cytoscape.work.ObservableTask;
import org.cytoscape.work.Task;
import org.cytoscape.work.TaskIterator;
import org.cytoscape.work.Tunable;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class CyRestServer {
    /** The desktop version this stand-in reports. */
    static final String CYTOSCAPE_VERSION = "3.10.0";

    private final int port;
    private final CommandRunner runner;
    private final Consumer<String> log;
    private final Map<String, Supplier<Object>> readPaths = new LinkedHashMap<>();
    private HttpServer server;

    CyRestServer(int port, CommandRunner runner, Consumer<String> log) {
        this.port = port;
        this.runner = runner;
        this.log = log;
        // Read paths of a desktop that holds no networks: GET path -> JSON answer. Add more here.
        readPaths.put("/v1/networks", JSONArray::new);
        readPaths.put("/v1/networks.names", JSONArray::new);
        readPaths.put("/v1/networks/currentNetwork", () -> new JSONObject().put("data", new JSONObject()).put("errors", new JSONArray()));
        readPaths.put("/v1/apply/layouts", JSONArray::new);
        readPaths.put("/v1/apply/styles", JSONArray::new);
    }

    void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "host-cyrest");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    String baseUrl() {
        return "http://127.0.0.1:" + port + "/v1";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            if (method.equals("GET")) {
                handleGet(exchange, path);
            } else if (method.equals("POST") && path.startsWith("/v1/commands/")) {
                handleCommand(exchange, path.substring("/v1/commands/".length()));
            } else {
                send(exchange, 404, failure(404, "Not found: " + method + " " + path));
            }
        } catch (Exception e) {
            send(exchange, 500, failure(500, e.getMessage() != null ? e.getMessage() : e.toString()));
        } finally {
            exchange.close();
        }
    }

    private void handleGet(HttpExchange exchange, String path) throws IOException {
        if (path.equals("/v1") || path.equals("/v1/version")) {
            send(exchange, 200, new JSONObject().put("apiVersion", "v1").put("cytoscapeVersion", CYTOSCAPE_VERSION));
        } else if (path.equals("/v1/swagger.json")) {
            send(exchange, 200, coreSwagger());
        } else if (path.equals("/v1/commands/swagger.json")) {
            send(exchange, 200, commandsSwagger());
        } else if (path.equals("/v1/commands")) {
            send(exchange, 200, new JSONArray(runner.namespaces()));
        } else if (path.startsWith("/v1/commands/") && path.indexOf('/', "/v1/commands/".length()) < 0) {
            String namespace = path.substring("/v1/commands/".length());
            JSONArray names = new JSONArray();
            for (CommandRunner.Command c : runner.commands()) {
                if (c.namespace.equalsIgnoreCase(namespace)) {
                    names.put(c.command);
                }
            }
            send(exchange, names.isEmpty() ? 404 : 200, names.isEmpty() ? failure(404, "Unknown namespace: " + namespace) : names);
        } else if (readPaths.containsKey(path)) {
            send(exchange, 200, readPaths.get(path).get());
        } else {
            // A GET on /v1/commands/{namespace}/{command} ends here with 404, while CyREST runs
            // the command with the query string as its arguments.
            send(exchange, 404, failure(404, "Not found: GET " + path));
        }
    }

    /** POST /v1/commands/{namespace}/{command}: the body's JSON object sets the tunables. */
    private void handleCommand(HttpExchange exchange, String rest) throws IOException {
        int slash = rest.indexOf('/');
        CommandRunner.Command command = slash < 0 ? null
                : runner.find(rest.substring(0, slash), rest.substring(slash + 1).replace('/', ' '));
        if (command == null) {
            send(exchange, 404, failure(404, "Unknown command: " + rest.replace('/', ' ')));
            return;
        }
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        Map<String, Object> args = body.isEmpty() ? new LinkedHashMap<>() : new JSONObject(body).toMap();
        log.accept("[CyREST] POST " + command.fullName() + " " + (body.isEmpty() ? "{}" : body));
        try {
            ObservableTask task = runner.run(command, args, CommandRunner.monitor("  [CyREST] ", log));
            send(exchange, 200, new JSONObject().put("data", CommandRunner.resultJson(task)).put("errors", new JSONArray()));
        } catch (Throwable e) {
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            log.accept("  [CyREST] Error: " + message);
            send(exchange, 500, failure(500, message));
        }
    }

    private static JSONObject failure(int status, String message) {
        JSONObject error = new JSONObject()
                .put("status", status)
                .put("type", "urn:cytoscape-host:v1:commands:errors:" + status)
                .put("message", message);
        return new JSONObject().put("data", new JSONObject()).put("errors", new JSONArray().put(error));
    }

    private JSONObject swaggerShell(String title) {
        return new JSONObject()
                .put("swagger", "2.0")
                .put("info", new JSONObject().put("title", title).put("version", "1.0.0"))
                .put("host", "127.0.0.1:" + port)
                .put("basePath", "/v1")
                .put("schemes", new JSONArray().put("http"));
    }

    /** The core paths this host serves. */
    private JSONObject coreSwagger() {
        JSONObject paths = new JSONObject();
        paths.put("/version", getOperation("cytoscape", "Cytoscape and CyREST versions"));
        paths.put("/commands", getOperation("commands", "List the command namespaces"));
        paths.put("/commands/swagger.json", getOperation("commands", "Swagger document of the commands"));
        for (String path : readPaths.keySet()) {
            String tail = path.substring("/v1".length());
            String tag = tail.substring(1).split("[/.]")[0];
            paths.put(tail, getOperation(tag, "GET " + tail));
        }
        return swaggerShell("CyREST API").put("paths", paths);
    }

    private static JSONObject getOperation(String tag, String summary) {
        JSONObject op = new JSONObject()
                .put("tags", new JSONArray().put(tag))
                .put("summary", summary)
                .put("produces", new JSONArray().put("application/json"))
                .put("responses", new JSONObject().put("200", new JSONObject().put("description", "successful operation")));
        return new JSONObject().put("get", op);
    }

    /** One POST path per registered command, its tunables as the body schema's properties. */
    private JSONObject commandsSwagger() {
        JSONObject paths = new JSONObject();
        for (CommandRunner.Command c : runner.commands()) {
            JSONObject properties = new JSONObject();
            JSONArray required = new JSONArray();
            try {
                TaskIterator tasks = c.factory.createTaskIterator();
                while (tasks.hasNext()) {
                    Task task = tasks.next();
                    for (Field field : CommandRunner.tunables(task)) {
                        Tunable tunable = field.getAnnotation(Tunable.class);
                        JSONObject property = new JSONObject()
                                .put("type", CommandRunner.swaggerType(field.getType()))
                                .put("description", tunable.description());
                        if (!tunable.exampleStringValue().isEmpty()) {
                            property.put("example", tunable.exampleStringValue());
                        }
                        properties.put(field.getName(), property);
                        if (tunable.required()) {
                            required.put(field.getName());
                        }
                    }
                }
            } catch (RuntimeException e) {
                log.accept("[CyREST] Could not list tunables of " + c.fullName() + ": " + e);
            }
            JSONObject schema = new JSONObject().put("type", "object").put("properties", properties);
            if (!required.isEmpty()) {
                schema.put("required", required);
            }
            JSONObject response = new JSONObject().put("description", "successful operation");
            String example = c.property("commandExampleJSON");
            if (!example.isEmpty()) {
                Object value;
                try {
                    value = new JSONTokener(example).nextValue();
                } catch (RuntimeException notJson) {
                    value = example;
                }
                response.put("examples", new JSONObject().put("application/json",
                        new JSONObject().put("data", value).put("errors", new JSONArray())));
            }
            JSONObject op = new JSONObject()
                    .put("tags", new JSONArray().put(c.namespace))
                    .put("summary", c.property("commandDescription"))
                    .put("description", c.property("commandLongDescription"))
                    .put("operationId", (c.namespace + "_" + c.command).replace(' ', '_'))
                    .put("consumes", new JSONArray().put("application/json"))
                    .put("produces", new JSONArray().put("application/json"))
                    .put("parameters", new JSONArray().put(new JSONObject()
                            .put("in", "body").put("name", "body").put("required", true)
                            .put("description", "The command's arguments").put("schema", schema)))
                    .put("responses", new JSONObject().put("200", response));
            paths.put("/commands/" + c.namespace + "/" + c.command, new JSONObject().put("post", op));
        }
        return swaggerShell("Cytoscape Commands API").put("paths", paths);
    }

    private static void send(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] bytes = (json instanceof JSONObject ? ((JSONObject) json).toString(2)
                : json instanceof JSONArray ? ((JSONArray) json).toString(2) : String.valueOf(json))
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
