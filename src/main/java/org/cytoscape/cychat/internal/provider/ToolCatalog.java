/*
 * Builds the tool definitions sent to the model in three provider wire shapes. specs assembles
 * seven provider-neutral entries, each a name, a description and a JSON-schema object of type
 * "object" with its own properties and optional required list. anthropic, openAi and gemini each
 * call specs anew and rename or wrap these fields into their provider's layout. Only the Gemini
 * path deep-copies and rewrites the schema, uppercasing every textual "type" value.
 */
package org.cytoscape.cychat.internal.provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * The tools offered to the model, in each provider's wire form. The names and order are exactly
 * those {@link ProviderToolDispatcher} handles, and the argument keys are the ones it reads. Every
 * call builds a fresh array, since callers may change the nodes.
 */
final class ToolCatalog {
    private ToolCatalog() {
    }

    private static final String RUN_PYTHON_DESCRIPTION =
            "Run Python code in the CyChat sandbox attached to the running Cytoscape. "
            + "py4cytoscape is pre-imported as p4c (and as py4cytoscape), pandas as pd and numpy as np. "
            + "Use print() to return values. The result is JSON {status, stdout, stderr, exit_code, "
            + "runtime_ms, rejected}; stdout and stderr are each cut to about 12000 characters. "
            + "Start the code with '# @explore' for read-only probing (left out of the exported notebook) "
            + "or '# @workflow' for a step of the user's workflow. The user may approve, edit or decline "
            + "the code; a decline returns {\"status\":\"declined_by_user\", ...}.";

    /** Anthropic Messages API: {name, description, input_schema}. */
    static ArrayNode anthropic(ObjectMapper om) {
        ArrayNode out = om.createArrayNode();
        for (ObjectNode spec : specs(om)) {
            ObjectNode tool = out.addObject();
            tool.put("name", spec.path("name").asText());
            tool.put("description", spec.path("description").asText());
            // The spec's parameters node is attached directly rather than copied; specs built it
            // for this call alone, so no other array holds it.
            tool.set("input_schema", spec.get("parameters"));
        }
        return out;
    }

    /**
     * Gemini functionDeclarations: {name, description, parameters} with uppercase type names.
     * A tool without arguments has no parameters, since Gemini rejects an OBJECT with empty
     * properties.
     */
    static ArrayNode gemini(ObjectMapper om) {
        ArrayNode out = om.createArrayNode();
        for (ObjectNode spec : specs(om)) {
            ObjectNode tool = out.addObject();
            tool.put("name", spec.path("name").asText());
            tool.put("description", spec.path("description").asText());
            ObjectNode params = (ObjectNode) spec.get("parameters");
            // Tools with no properties get no parameters key at all; list_namespaces is one of
            // them. var_catalog has one property, limit, so it keeps its schema.
            if (params.path("properties").size() > 0) {
                tool.set("parameters", upperCaseTypes(params));
            }
        }
        return out;
    }

    /**
     * OpenAI chat-completions "tools" (also used by OpenAI-compatible servers and Ollama):
     * {type:"function", function:{name, description, parameters}}.
     */
    static ArrayNode openAi(ObjectMapper om) {
        ArrayNode out = om.createArrayNode();
        for (ObjectNode spec : specs(om)) {
            ObjectNode tool = out.addObject();
            // The wrapper's type is the fixed string "function", while the name, description and
            // parameters sit one level down under "function".
            tool.put("type", "function");
            ObjectNode fn = tool.putObject("function");
            fn.put("name", spec.path("name").asText());
            fn.put("description", spec.path("description").asText());
            fn.set("parameters", spec.get("parameters"));
        }
        return out;
    }

    /** Provider-neutral {name, description, parameters(JSON schema)} in dispatcher order. */
    private static ObjectNode[] specs(ObjectMapper om) {
        ObjectNode runPython = spec(om, "run_python", RUN_PYTHON_DESCRIPTION);
        ObjectNode rp = props(runPython);
        // The argument keys mix camelCase (timeoutMs) and snake_case (max_chars) and must stay
        // spelled exactly as given, because the model will send them back verbatim.
        prop(rp, "code", "string", "Python source to run.");
        prop(rp, "timeoutMs", "integer", "Time limit in milliseconds (default 60000, at most 300000).");
        prop(rp, "workdir", "string",
                "Working directory, relative to or inside the session workspace; it must exist.");
        required(runPython, "code");

        ObjectNode varCatalog = spec(om, "var_catalog",
                "List the variables saved in this chat session (name, type, shape, columns, short preview).");
        // var_catalog never calls required, so its schema has no "required" key and limit is
        // optional.
        prop(props(varCatalog), "limit", "integer", "Most variables to list (default 50, 1-100).");

        ObjectNode varPreview = spec(om, "var_preview", "Show a preview of one saved variable.");
        ObjectNode vp = props(varPreview);
        prop(vp, "name", "string", "Variable name.");
        prop(vp, "max_chars", "integer", "Preview length in characters (default 600, 80-800).");
        required(varPreview, "name");

        ObjectNode varCompute = spec(om, "var_compute",
                "Summarize a saved variable without running Python.");
        ObjectNode vc = props(varCompute);
        prop(vc, "name", "string", "Variable name.");
        // prop returns the new property node so the enum can be added to it. The enum strings keep
        // their lowercase form on Gemini, because only values under a "type" key are uppercased.
        ObjectNode op = prop(vc, "op", "string", "Operation (default head).");
        op.putArray("enum").add("head").add("tail").add("describe").add("value_counts");
        prop(vc, "rows", "integer", "Rows to show (default 10, 1-20).");
        required(varCompute, "name");

        ObjectNode varDelete = spec(om, "var_delete", "Delete saved variables from this chat session.");
        ObjectNode names = prop(props(varDelete), "names", "array", "Names of the variables to delete.");
        // An "array" property gets an items schema so the model knows each element is a string.
        names.putObject("items").put("type", "string");
        required(varDelete, "names");

        // This tool takes no arguments. Anthropic and OpenAI get an object schema with empty
        // properties; Gemini gets no parameters.
        ObjectNode listNamespaces = spec(om, "list_namespaces",
                "List the Cytoscape command namespaces available through CyREST.");

        ObjectNode nsCommands = spec(om, "get_namespace_commands",
                "List the Cytoscape commands of one namespace, with their arguments.");
        prop(props(nsCommands), "namespace", "string", "Namespace name, e.g. network or layout.");
        required(nsCommands, "namespace");

        // The position in this array is the position in every wire form.
        return new ObjectNode[] {
            runPython, varCatalog, varPreview, varCompute, varDelete, listNamespaces, nsCommands
        };
    }

    /**
     * The empty properties object is created up front so that props can always find it, even for
     * tools that add no arguments.
     */
    private static ObjectNode spec(ObjectMapper om, String name, String description) {
        ObjectNode spec = om.createObjectNode();
        spec.put("name", name);
        spec.put("description", description);
        ObjectNode params = spec.putObject("parameters");
        params.put("type", "object");
        params.putObject("properties");
        return spec;
    }

    private static ObjectNode props(ObjectNode spec) {
        // Relies on spec having created "parameters" and "properties"; the cast fails only if that
        // skeleton changes.
        return (ObjectNode) spec.path("parameters").get("properties");
    }

    private static ObjectNode prop(ObjectNode properties, String name, String type, String description) {
        ObjectNode p = properties.putObject(name);
        p.put("type", type);
        p.put("description", description);
        return p;
    }

    private static void required(ObjectNode spec, String... names) {
        // putArray replaces any earlier "required" array, so all required names for a tool must go
        // in one call.
        ArrayNode req = ((ObjectNode) spec.get("parameters")).putArray("required");
        for (String n : names) req.add(n);
    }

    private static ObjectNode upperCaseTypes(ObjectNode schema) {
        // Works on a deep copy, so the provider-neutral schema keeps its lowercase types.
        ObjectNode copy = schema.deepCopy();
        upperCaseTypesInPlace(copy);
        return copy;
    }

    private static void upperCaseTypesInPlace(JsonNode node) {
        if (node instanceof ObjectNode obj) {
            Iterator<Map.Entry<String, JsonNode>> it = obj.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                // Only a textual value under a "type" key is replaced, for example "integer"
                // becomes "INTEGER". A property that is itself named "type" has an object value,
                // so the code descends into it instead of replacing it.
                if ("type".equals(e.getKey()) && e.getValue().isTextual()) {
                    // Locale.ROOT keeps the uppercasing fixed whatever the default locale is;
                    // under a Turkish locale, "string" would otherwise lose its dotless I.
                    e.setValue(obj.textNode(e.getValue().asText().toUpperCase(Locale.ROOT)));
                } else {
                    upperCaseTypesInPlace(e.getValue());
                }
            }
        } else if (node != null && node.isArray()) {
            // Arrays are walked element by element. The text elements of "required" and "enum"
            // arrays are neither objects nor arrays, so they are left unchanged.
            for (JsonNode child : node) upperCaseTypesInPlace(child);
        }
    }
}
