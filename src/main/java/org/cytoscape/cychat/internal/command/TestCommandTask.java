/*
 * Runs a file of test prompts through the chat agent and builds a report of what each prompt
 * produced. The file extension picks the mode in run. YAML files are parsed into atomic tasks, and
 * each task/persona prompt gets its own fresh chat. Markdown files are split into prompts that are
 * played in order in a single chat. Every prompt goes through runPromptWithConfirm into runPrompt,
 * which uses a ChatRuntime holding the agent manager, orchestrator and memory service for one
 * chat. Entries collect in ChatRun objects, are summarized into the report map, can be written as
 * JSON, and are exposed through getResults.
 */
package org.cytoscape.cychat.internal.command;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cytoscape.application.swing.CytoPanel;
import org.cytoscape.cychat.internal.context.ContextMemory;
import org.cytoscape.cychat.internal.context.MemoryService;
import org.cytoscape.cychat.internal.context.VariableStore;
import org.cytoscape.cychat.internal.provider.AgentObserver;
import org.cytoscape.cychat.internal.provider.AgentOrchestrator;
import org.cytoscape.cychat.internal.provider.AgentRuntimeManager;
import org.cytoscape.cychat.internal.provider.AgentSettings;
import org.cytoscape.cychat.internal.provider.TurnStats;
import org.cytoscape.cychat.internal.runtime.AppPaths;
import org.cytoscape.cychat.internal.runtime.AppPreferences;
import org.cytoscape.cychat.internal.runtime.RequestRuntimeConfig;
import org.cytoscape.cychat.internal.sandbox.python.ApprovalGate;
import org.cytoscape.cychat.internal.session.SessionService;
import org.cytoscape.cychat.internal.ui.ChatPanel;
import org.cytoscape.cychat.internal.ui.NewSessionDialog;
import org.cytoscape.work.AbstractTask;
import org.cytoscape.work.ObservableTask;
import org.cytoscape.work.TaskMonitor;
import org.cytoscape.work.Tunable;
import org.json.JSONObject;

/**
 * A Cytoscape task: the Tunable fields are filled in before run is called, and run leaves its
 * outcome in resultText, reportPath and report for getResults to read.
 */
public final class TestCommandTask extends AbstractTask implements ObservableTask {
  /**
   * The terminal answer after a prompt: CONTINUE moves on, REPEAT sends the same prompt again in
   * the same chat, and STOP ends the whole run.
   */
  private enum NextStep {
    CONTINUE, REPEAT, STOP
  }

  private static final Logger LOG = Logger.getLogger(TestCommandTask.class.getName());

  @Tunable(description = "Path to prompts file (.yaml/.yml atomic tasks, or .md sequential prompts)", required = true)
  public String path;

  @Tunable(description = "Persona filter for YAML mode (optional; defaults to all personas)")
  public String persona;

  @Tunable(description = "Comma-separated task ids to include (YAML only; optional)")
  public String taskIds;

  @Tunable(description = "Provider override for created chats (optional)")
  public String provider;

  @Tunable(description = "Model override for created chats (optional)")
  public String model;

  @Tunable(description = "Ollama base URL for created chats (optional)")
  public String ollamaBaseUrl;

  @Tunable(description = "Destination path for the JSON report (optional)")
  public String out;

  @Tunable(description = "Prefix for created chat titles (default: 'test-')")
  public String chatTitlePrefix = "test-";

  @Tunable(description = "If true, created chats are not deleted after the run")
  public boolean keepChats = false;

  @Tunable(description = "If true, prompt in the terminal after each prompt: y=continue, r=repeat last prompt, n=stop")
  public boolean confirmAfterPrompt = false;

  @Tunable(description = "If true, clear cross-session agent memory (long-term entries + error patterns) before the run starts so back-to-back benchmark runs are independent")
  public boolean resetMemoryBeforeRun = false;

  /**
   * Used for agent settings, API keys, memory services and saved per-provider models.
   */
  private final AppPreferences prefs;
  private final VariableStore variableStore;
  private final ChatPanel chatPanel;
  private final CytoPanel cytoPanel;

  /**
   * Outcome fields stay null until run reaches them; an early return sets only resultText, so
   * report is null in that case.
   */
  private String resultText;
  private String reportPath;
  private Map<String, Object> report;
  /**
   * Created on the first confirmation and then reused, so lines already buffered from System.in
   * are not thrown away between prompts.
   */
  private BufferedReader stdinReader;

  public TestCommandTask(AppPreferences prefs,
                         VariableStore variableStore,
                         ChatPanel chatPanel,
                         CytoPanel cytoPanel) {
    this.prefs = prefs;
    this.variableStore = variableStore;
    this.chatPanel = chatPanel;
    this.cytoPanel = cytoPanel;
  }

  @Override
  public void run(TaskMonitor taskMonitor) throws Exception {
    if (taskMonitor != null) {
      taskMonitor.setTitle("CyChat test");
      taskMonitor.setStatusMessage("Preparing...");
    }

    // Bad input sets a message and returns normally instead of throwing, so callers still get a
    // result text.
    if (path == null || path.trim().isEmpty()) {
      resultText = "Missing required 'path' argument.";
      return;
    }

    Path filePath = Paths.get(path.trim());
    if (!Files.isRegularFile(filePath)) {
      resultText = "File not found: " + filePath;
      return;
    }

    String content = new String(Files.readAllBytes(filePath), StandardCharsets.UTF_8);
    // Lowercased so the extension check ignores case; for example "Set.YML" selects atomic mode.
    String lower = filePath.getFileName().toString().toLowerCase(Locale.ROOT);

    Map<String, Object> memoryReset = null;
    // The reset runs before the timer starts, so its cost is not counted in totalMs.
    if (resetMemoryBeforeRun) {
      memoryReset = resetCrossSessionMemory();
    }

    long startMs = System.currentTimeMillis();
    String mode;
    List<ChatRun> runs;
    if (lower.endsWith(".yaml") || lower.endsWith(".yml")) {
      mode = "atomic";
      runs = runAtomic(content, filePath, taskMonitor);
    } else if (lower.endsWith(".md")) {
      mode = "sequential";
      runs = runSequential(content, filePath, taskMonitor);
    } else {
      resultText = "Unsupported file extension (expected .yaml, .yml, or .md): " + filePath;
      return;
    }
    long totalMs = System.currentTimeMillis() - startMs;

    // Counts every entry, including setup prompts, repeated attempts and chat-creation failures;
    // an entry counts as an error only when its error value is non-null.
    int promptCount = 0;
    int errorCount = 0;
    for (ChatRun r : runs) {
      promptCount += r.prompts.size();
      for (Map<String, Object> p : r.prompts) {
        if (p.get("error") != null) {
          errorCount++;
        }
      }
    }

    // LinkedHashMap keeps insertion order, so the JSON keys come out in the order they are put
    // here.
    report = new LinkedHashMap<String, Object>();
    report.put("file", filePath.getFileName().toString());
    report.put("mode", mode);
    report.put("persona", persona);
    if (memoryReset != null) {
      report.put("memoryReset", memoryReset);
    }
    report.put("chats", chatRunsToList(runs));
    Map<String, Object> summary = new LinkedHashMap<String, Object>();
    summary.put("prompts", promptCount);
    summary.put("errors", errorCount);
    summary.put("totalMs", totalMs);
    report.put("summary", summary);

    // The parent directories are created first; Files.write with no options replaces any existing
    // file. reportPath is set only on this branch.
    if (out != null && !out.trim().isEmpty()) {
      Path outPath = Paths.get(out.trim());
      if (outPath.getParent() != null) {
        Files.createDirectories(outPath.getParent());
      }
      ObjectMapper mapper = new ObjectMapper();
      Files.write(outPath, mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(report));
      reportPath = outPath.toAbsolutePath().toString();
    }

    resultText = "Ran " + promptCount + " prompt(s) in " + runs.size() + " chat(s)"
        + " (" + errorCount + " error(s)) in " + totalMs + " ms.";
    if (reportPath != null) {
      resultText += " Report: " + reportPath;
    }
    // The summary is also posted into the chat panel when one exists.
    if (chatPanel != null) {
      chatPanel.appendChatFromCommand("System", resultText);
    }
  }

  /**
   * Plays all Markdown prompts in one chat titled from the persona. The persona comes from the
   * filename unless the persona tunable is set; for example "02_novice.md" gives "novice" and the
   * title "test-novice". If there are no prompts, no chat is created.
   */
  private List<ChatRun> runSequential(String content, Path filePath, TaskMonitor taskMonitor) throws Exception {
    List<String> prompts = TestPromptSetParser.splitMarkdownPrompts(content);
    if (prompts.isEmpty()) {
      return Collections.emptyList();
    }
    String resolvedPersona = personaFromFilename(filePath.getFileName().toString());
    if (persona != null && !persona.trim().isEmpty()) {
      resolvedPersona = persona.trim();
    }
    String title = chatTitlePrefix + (resolvedPersona != null ? resolvedPersona : "seq");
    ChatRun run = new ChatRun();
    run.sessionId = createChat(title);
    // A creation failure becomes a single error entry with index 1 and an empty prompt, so the
    // report still lists the chat.
    if (run.sessionId == null) {
      run.prompts.add(errorPrompt(1, "", "Failed to create chat"));
      return Collections.singletonList(run);
    }
    // One runtime serves every prompt, so the agent starts once and the conversation carries over
    // from prompt to prompt.
    try (ChatRuntime runtime = new ChatRuntime()) {
      for (int i = 0; i < prompts.size(); i++) {
        // cancelled is the AbstractTask flag set on user cancel; it is only checked between
        // prompts.
        if (cancelled) {
          break;
        }
        if (taskMonitor != null) {
          taskMonitor.setStatusMessage("Prompt " + (i + 1) + "/" + prompts.size());
        }
        boolean cont = runPromptWithConfirm(runtime, run, i + 1, prompts.get(i),
            "prompt " + (i + 1) + "/" + prompts.size());
        if (!cont) {
          break;
        }
      }
    }
    // Deletion happens after the runtime has closed, and it is skipped when keepChats is set.
    if (!keepChats) {
      deleteChat(run.sessionId);
    }
    return Collections.singletonList(run);
  }

  /**
   * Runs each task/persona prompt pair in its own new chat and runtime. An optional setup prompt
   * is sent first in the same chat.
   */
  private List<ChatRun> runAtomic(String content, Path filePath, TaskMonitor taskMonitor) throws Exception {
    List<Map<String, Object>> tasks = TestPromptSetParser.parseYamlTasks(content);
    if (tasks.isEmpty()) {
      return Collections.emptyList();
    }
    List<String> taskFilter = parseCsv(taskIds);
    String personaFilter = persona != null && !persona.trim().isEmpty() ? persona.trim() : null;

    List<ChatRun> runs = new ArrayList<ChatRun>();
    // Counts every persona prompt before any filter is applied, so the status denominator can be
    // larger than the number of prompts actually run.
    int totalPrompts = 0;
    for (Map<String, Object> task : tasks) {
      Object pm = task.get("prompts");
      if (pm instanceof Map<?, ?>) {
        totalPrompts += ((Map<?, ?>) pm).size();
      }
    }
    int done = 0;
    for (Map<String, Object> task : tasks) {
      if (cancelled) {
        break;
      }
      String id = asString(task.get("id"));
      // A task without an id is never excluded by the taskIds filter.
      if (taskFilter != null && !taskFilter.isEmpty() && id != null && !taskFilter.contains(id)) {
        continue;
      }
      String setup = asString(task.get("setup"));
      Object promptsObj = task.get("prompts");
      if (!(promptsObj instanceof Map<?, ?>)) {
        continue;
      }
      @SuppressWarnings("unchecked")
      Map<String, Object> promptsByPersona = (Map<String, Object>) promptsObj;
      for (Map.Entry<String, Object> e : promptsByPersona.entrySet()) {
        if (cancelled) {
          break;
        }
        String pKey = e.getKey();
        // Persona keys are matched ignoring case.
        if (personaFilter != null && !personaFilter.equalsIgnoreCase(pKey)) {
          continue;
        }
        String promptText = asString(e.getValue());
        if (promptText == null || promptText.isEmpty()) {
          continue;
        }
        done++;
        if (taskMonitor != null) {
          taskMonitor.setStatusMessage(id + " / " + pKey + " (" + done + "/" + totalPrompts + ")");
        }
        ChatRun run = new ChatRun();
        run.taskId = id;
        run.persona = pKey;
        // For example, prefix "test-", id "t1" and persona "expert" give "test-t1-expert".
        String title = chatTitlePrefix + (id != null ? id : "atomic") + "-" + pKey;
        run.sessionId = createChat(title);
        if (run.sessionId == null) {
          run.prompts.add(errorPrompt(1, promptText, "Failed to create chat"));
          runs.add(run);
          continue;
        }
        String label = (id != null ? id : "atomic") + "/" + pKey;
        // Numbering within a chat: with a setup prompt, setup is index 1 and the main prompt is
        // index 2; without one, the main prompt is index 1.
        int pi = 1;
        boolean cont = true;
        try (ChatRuntime runtime = new ChatRuntime()) {
          if (setup != null && !setup.isEmpty()) {
            cont = runPromptWithConfirm(runtime, run, pi++, setup, label + " setup");
          }
          if (cont) {
            cont = runPromptWithConfirm(runtime, run, pi, promptText, label);
          }
        } catch (Exception ex) {
          LOG.log(Level.FINE, "ChatRuntime failed for " + label, ex);
          run.prompts.add(errorPrompt(pi, promptText, "Chat runtime failed: " + ex.getMessage()));
          cont = false;
        }
        if (!keepChats) {
          deleteChat(run.sessionId);
        }
        runs.add(run);
        // A stop answer, cancellation or runtime failure ends the whole atomic run; the chat just
        // handled has already been recorded and cleaned up.
        if (!cont) {
          return runs;
        }
      }
    }
    return runs;
  }

  /**
   * Per-chat agent resources, created fresh for each chat and released by close. Python runs are
   * approved automatically, so they never wait for a user decision.
   */
  private final class ChatRuntime implements AutoCloseable {
    final AgentRuntimeManager agentManager;
    final AgentOrchestrator orchestrator;
    /**
     * Held only so that close can release it.
     */
    final AutoCloseable memoryService;
    private boolean started = false;
    private String currentSessionId;

    ChatRuntime() throws Exception {
      this.agentManager = new AgentRuntimeManager();
      this.orchestrator = new AgentOrchestrator(agentManager, null);
      this.orchestrator.setApprovalGate(ApprovalGate.ALWAYS_APPROVE);
      this.memoryService = prefs.createMemoryService();
    }

    /**
     * Returns the startup time in milliseconds, or 0 when the agent was already started for this
     * session, so only the first prompt of a chat carries the startup cost. sessionId must be
     * non-null because equals is called on it.
     */
    long ensureStarted(AgentSettings settings, String sessionId) throws Exception {
      if (started && sessionId.equals(currentSessionId)) {
        return 0;
      }
      long t0 = System.currentTimeMillis();
      agentManager.initialize(settings);
      agentManager.start(settings, sessionId);
      this.started = true;
      this.currentSessionId = sessionId;
      return System.currentTimeMillis() - t0;
    }

    @Override
    public void close() {
      if (memoryService != null) {
        try {
          memoryService.close();
        } catch (Exception e) {
          LOG.fine("Failed to close memory service: " + e.getMessage());
        }
      }
      orchestrator.shutdown();
    }
  }

  /**
   * Sends one prompt and returns its report entry. It never throws: any exception becomes an entry
   * with a null assistant, no Python runs and an error string.
   */
  private Map<String, Object> runPrompt(ChatRuntime runtime, String sessionId, int promptIndex, String promptText) {
    final long promptStart = System.currentTimeMillis();
    Map<String, Object> entry = new LinkedHashMap<String, Object>();
    entry.put("index", promptIndex);
    entry.put("prompt", promptText);

    Map<String, Object> phases = new LinkedHashMap<String, Object>();
    // A one-element array lets the anonymous observer write the iteration count; it stays 0 if no
    // stats arrive.
    final int[] iterations = new int[1];

    int execBefore = 0;

    try {
      SessionService sessionService = getSessionService();
      // The session is ensured and made active before the message is shown or logged, so the
      // message lands in this chat.
      sessionService.ensureSession(sessionId);
      sessionService.setActiveSession(sessionId);
      SessionService.SessionInfo meta = sessionService.getSessionMetadata(sessionId);

      // With a panel, the panel displays and records the user message; without one, the message is
      // logged straight to the session service.
      if (chatPanel != null) {
        chatPanel.ensureSessionVisible(sessionId);
        chatPanel.appendUserMessageFromCommand(promptText);
      } else {
        sessionService.logChat("user", promptText);
        sessionService.logUserMessage(promptText);
      }

      AgentSettings baseSettings = AgentSettings.fromPrefs(prefs);
      String effectiveProvider = resolveProvider(meta, baseSettings);
      String effectiveModel = resolveModel(meta, baseSettings, effectiveProvider);
      // Base URL precedence: the tunable, then the session metadata, then the preferences.
      String effectiveOllamaBaseUrl = hasValue(ollamaBaseUrl) ? ollamaBaseUrl.trim()
          : meta != null && hasValue(meta.ollamaBaseUrl) ? meta.ollamaBaseUrl
          : baseSettings != null ? baseSettings.ollamaBaseUrl
          : null;
      String apiKey = AgentSettings.resolveApiKey(prefs, effectiveProvider);
      AgentSettings settings = new AgentSettings(apiKey, effectiveProvider, effectiveModel, effectiveOllamaBaseUrl);

      RequestRuntimeConfig runtimeConfig = RequestRuntimeConfig.fromPreferences(prefs, null);

      // The session variables are copied, so removing available_apps does not change the store
      // itself.
      Map<String, org.cytoscape.cychat.internal.context.VariableStore.Variable> sessionVars =
          variableStore != null ? new HashMap<String, org.cytoscape.cychat.internal.context.VariableStore.Variable>(
              variableStore.getSessionVariables(sessionId)) : new HashMap<String, org.cytoscape.cychat.internal.context.VariableStore.Variable>();
      sessionVars.remove("available_apps");

      phases.put("runtimeStartMs", runtime.ensureStarted(settings, sessionId));

      // The execution log grows across prompts on the same runtime, so this snapshot limits the
      // report to code run during this prompt.
      execBefore = runtime.orchestrator.getExecutionLog().size();

      AgentObserver observer = new AgentObserver() {
        @Override
        public void onMessage(String role, String content) {
          if (chatPanel != null) {
            chatPanel.appendChatFromCommand(role, content);
          }
        }

        @Override
        public void onTurnStats(TurnStats stats) {
          iterations[0] = stats.iterations();
        }
      };

      long llmStart = System.currentTimeMillis();
      String answer = runtime.orchestrator.handleUserMessage(
          promptText, apiKey, sessionId, effectiveProvider, runtimeConfig, meta, sessionVars, observer);
      phases.put("handleUserMessageMs", System.currentTimeMillis() - llmStart);

      entry.put("assistant", answer);
      // On success the key is present with a null value; run counts an error only when the value
      // is non-null.
      entry.put("error", null);

      List<AgentOrchestrator.RunPythonExecution> execLog = runtime.orchestrator.getExecutionLog();
      List<String> runPythonCode = new ArrayList<String>();
      for (int i = execBefore; i < execLog.size(); i++) {
        AgentOrchestrator.RunPythonExecution exec = execLog.get(i);
        runPythonCode.add(exec.code);
      }
      entry.put("pythonRuns", runPythonCode.size());
      entry.put("runPythonCode", runPythonCode);
    } catch (Exception ex) {
      LOG.log(Level.FINE, "Test prompt " + promptIndex + " failed", ex);
      entry.put("assistant", null);
      entry.put("pythonRuns", 0);
      entry.put("runPythonCode", Collections.emptyList());
      entry.put("error", ex.getClass().getSimpleName() + ": " + ex.getMessage());
    }

    long durationMs = System.currentTimeMillis() - promptStart;
    entry.put("iterations", iterations[0]);
    entry.put("durationMs", durationMs);

    // otherMs is the total time minus the measured phases, clamped at zero; for example 5000 −
    // 4200 − 300 = 500. A phase that was never reached counts as 0.
    long llmPhaseMs = ((Number) phases.getOrDefault("handleUserMessageMs", 0L)).longValue();
    long runtimeStartMs = ((Number) phases.getOrDefault("runtimeStartMs", 0L)).longValue();
    phases.put("otherMs", Math.max(0, durationMs - llmPhaseMs - runtimeStartMs));
    entry.put("phasesMs", phases);

    return entry;
  }

  /**
   * Keeps resending the same prompt in the same chat while the answer is REPEAT, and appends every
   * attempt. The attempt number is stored only from the second attempt onward. Returns false on
   * stop or cancellation and true on continue.
   */
  private boolean runPromptWithConfirm(ChatRuntime runtime,
                                       ChatRun run,
                                       int displayIndex,
                                       String promptText,
                                       String displayLabel) {
    int attempt = 1;
    while (true) {
      Map<String, Object> entry = runPrompt(runtime, run.sessionId, displayIndex, promptText);
      if (attempt > 1) {
        entry.put("attempt", attempt);
      }
      run.prompts.add(entry);
      // Cancellation is checked after the entry is stored, so the last result is kept.
      if (cancelled) {
        return false;
      }
      NextStep next = askAfterPrompt(displayLabel);
      if (next == NextStep.STOP) {
        return false;
      }
      if (next == NextStep.CONTINUE) {
        return true;
      }
      attempt++;
    }
  }

  /**
   * Returns CONTINUE without reading anything unless confirmAfterPrompt is set. The question is
   * printed to stderr. End of input, blank input, unknown input and read errors all mean continue.
   * For example, "Yes" continues, "redo" repeats, and "no", "q", "quit" and "stop" stop.
   */
  private NextStep askAfterPrompt(String displayLabel) {
    if (!confirmAfterPrompt) {
      return NextStep.CONTINUE;
    }
    if (stdinReader == null) {
      stdinReader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    }
    System.err.println();
    System.err.print("[CyChat test] After " + displayLabel + " — [y]es continue / [r]epeat / [n]o stop > ");
    System.err.flush();
    try {
      String line = stdinReader.readLine();
      if (line == null) {
        return NextStep.CONTINUE;
      }
      String s = line.trim().toLowerCase(Locale.ROOT);
      if (s.isEmpty() || s.startsWith("y")) {
        return NextStep.CONTINUE;
      }
      if (s.startsWith("r")) {
        return NextStep.REPEAT;
      }
      if (s.startsWith("n") || s.equals("q") || s.equals("quit") || s.equals("stop")) {
        return NextStep.STOP;
      }
      return NextStep.CONTINUE;
    } catch (IOException ex) {
      LOG.log(Level.FINE, "stdin read failed; defaulting to continue", ex);
      return NextStep.CONTINUE;
    }
  }

  /**
   * Creates the chat through NewChatCommandTask, passing the provider, model and URL overrides and
   * no monitor. Any exception yields null, which callers record as a creation failure.
   */
  private String createChat(String title) {
    NewChatCommandTask task = new NewChatCommandTask(prefs, variableStore, chatPanel, cytoPanel);
    task.title = title;
    task.provider = provider;
    task.model = model;
    task.ollamaBaseUrl = ollamaBaseUrl;
    try {
      task.run(null);
    } catch (Exception e) {
      LOG.log(Level.FINE, "Failed to create test chat", e);
      return null;
    }
    return task.getSessionId();
  }

  /**
   * With a panel, the session is removed through the panel; otherwise the session and its
   * variables are deleted directly. Failures are only logged, so cleanup never aborts the run.
   */
  private void deleteChat(String sessionId) {
    if (sessionId == null) {
      return;
    }
    try {
      if (chatPanel != null) {
        chatPanel.deleteSessionFromCommand(sessionId);
      } else {
        getSessionService().deleteSession(sessionId);
        if (variableStore != null) {
          variableStore.deleteSession(sessionId);
        }
      }
    } catch (Exception e) {
      LOG.fine("Failed to delete test chat " + sessionId + ": " + e.getMessage());
    }
  }

  /**
   * Without a panel session service, a new SessionService is built over the chats directory on
   * each call.
   */
  private SessionService getSessionService() {
    if (chatPanel != null && chatPanel.getSessionService() != null) {
      return chatPanel.getSessionService();
    }
    return new SessionService(AppPaths.getChatsDir(), new ObjectMapper());
  }

  /**
   * Returns null for blank input, which means no filter; for example " a, ,b " gives [a, b].
   */
  private static List<String> parseCsv(String csv) {
    if (csv == null || csv.trim().isEmpty()) {
      return null;
    }
    List<String> out = new ArrayList<String>();
    for (String part : csv.split(",")) {
      String t = part.trim();
      if (!t.isEmpty()) {
        out.add(t);
      }
    }
    return out;
  }

  /**
   * Drops the last extension, then keeps the text after the first underscore. For example
   * "03_expert.md" gives "expert", "a_b_c.md" gives "b_c", and "notes.md" gives "notes". A leading
   * dot is not treated as an extension.
   */
  private static String personaFromFilename(String filename) {
    String stem = filename;
    int dot = stem.lastIndexOf('.');
    if (dot > 0) {
      stem = stem.substring(0, dot);
    }
    int us = stem.indexOf('_');
    if (us >= 0) {
      return stem.substring(us + 1);
    }
    return stem;
  }

  /**
   * Clears long-term memory and error patterns independently, so one failing does not skip the
   * other. A failure records -1 along with its error text. The map is stored under memoryReset in
   * the report.
   */
  private Map<String, Object> resetCrossSessionMemory() {
    Map<String, Object> info = new LinkedHashMap<String, Object>();
    info.put("scope", "all");

    try (MemoryService memory = prefs.createMemoryService()) {
      info.put("longTermDeleted", memory.clearLongTerm());
    } catch (Exception ex) {
      LOG.log(Level.FINE, "Failed to clear long-term memory before test run", ex);
      info.put("longTermDeleted", -1);
      info.put("longTermError", ex.getClass().getSimpleName() + ": " + ex.getMessage());
    }

    try {
      ContextMemory ctx = new ContextMemory(AppPaths.getContextDbPath());
      info.put("errorPatternsDeleted", ctx.clearErrorPatterns());
    } catch (Exception ex) {
      LOG.log(Level.FINE, "Failed to clear error patterns before test run", ex);
      info.put("errorPatternsDeleted", -1);
      info.put("errorPatternsError", ex.getClass().getSimpleName() + ": " + ex.getMessage());
    }

    if (chatPanel != null) {
      chatPanel.appendChatFromCommand("System",
          "Cross-session memory reset before test run: " + info.get("longTermDeleted")
              + " long-term entries, " + info.get("errorPatternsDeleted") + " error patterns.");
    }
    return info;
  }

  /**
   * The session's own provider wins; otherwise the preference provider is used, then a fixed
   * default id.
   */
  private static String resolveProvider(SessionService.SessionInfo meta, AgentSettings baseSettings) {
    if (meta != null && hasValue(meta.provider)) {
      return meta.provider.trim();
    }
    return baseSettings != null ? baseSettings.provider : "anthropic";
  }

  /**
   * Model precedence: the session model; then the preference model, but only when the preference
   * provider matches the resolved provider ignoring case, so a model is never paired with another
   * provider; then the saved model for that provider; then the dialog's default.
   */
  private String resolveModel(SessionService.SessionInfo meta, AgentSettings baseSettings, String providerId) {
    if (meta != null && hasValue(meta.model)) {
      return meta.model.trim();
    }
    if (baseSettings != null && hasValue(baseSettings.model) && hasValue(baseSettings.provider)
        && providerId.equalsIgnoreCase(baseSettings.provider)) {
      return baseSettings.model;
    }
    String saved = prefs.getAgentModelForProvider(providerId);
    if (hasValue(saved)) {
      return saved.trim();
    }
    return NewSessionDialog.defaultModelForProvider(providerId);
  }

  private static boolean hasValue(String value) {
    return value != null && !value.trim().isEmpty();
  }

  /**
   * Non-string values are converted with toString; for example a numeric YAML id 7 becomes "7".
   */
  private static String asString(Object v) {
    return v == null ? null : v.toString();
  }

  /**
   * Has the same shape as a runPrompt entry, but without iterations or phasesMs, and durationMs is
   * 0.
   */
  private static Map<String, Object> errorPrompt(int index, String prompt, String error) {
    Map<String, Object> entry = new LinkedHashMap<String, Object>();
    entry.put("index", index);
    entry.put("prompt", prompt);
    entry.put("assistant", null);
    entry.put("pythonRuns", 0);
    entry.put("runPythonCode", Collections.emptyList());
    entry.put("error", error);
    entry.put("durationMs", 0);
    return entry;
  }

  /**
   * taskId and persona are omitted when null, as they are in sequential runs.
   */
  private static List<Map<String, Object>> chatRunsToList(List<ChatRun> runs) {
    List<Map<String, Object>> out = new ArrayList<Map<String, Object>>(runs.size());
    for (ChatRun r : runs) {
      Map<String, Object> m = new LinkedHashMap<String, Object>();
      m.put("sessionId", r.sessionId);
      if (r.taskId != null) {
        m.put("taskId", r.taskId);
      }
      if (r.persona != null) {
        m.put("persona", r.persona);
      }
      m.put("prompts", r.prompts);
      out.add(m);
    }
    return out;
  }

  /**
   * One chat in the report: its session id, task and persona in atomic mode, and its prompt
   * entries in order.
   */
  private static final class ChatRun {
    String sessionId;
    String taskId;
    String persona;
    final List<Map<String, Object>> prompts = new ArrayList<Map<String, Object>>();
  }

  public String getResultText() {
    return resultText;
  }

  public String getReportPath() {
    return reportPath;
  }

  /**
   * Lists the types getResults can produce.
   */
  @Override
  @SuppressWarnings({ "unchecked" })
  public List<Class<?>> getResultClasses() {
    return Arrays.asList(String.class, Map.class, JSONObject.class);
  }

  /**
   * The JSONObject form uses JSONObject.NULL for a missing result or path and leaves out the
   * report when there is none. The Map form keeps null values. Any other type gives null.
   */
  @Override
  public <R> R getResults(Class<? extends R> type) {
    if (JSONObject.class.equals(type)) {
      JSONObject out = new JSONObject();
      out.put("result", resultText != null ? resultText : JSONObject.NULL);
      out.put("reportPath", reportPath != null ? reportPath : JSONObject.NULL);
      if (report != null) {
        out.put("report", new JSONObject(report));
      }
      return type.cast(out);
    }
    if (Map.class.equals(type)) {
      Map<String, Object> out = new LinkedHashMap<String, Object>();
      out.put("result", resultText);
      out.put("reportPath", reportPath);
      out.put("report", report);
      return type.cast(out);
    }
    if (String.class.equals(type)) {
      return type.cast(resultText);
    }
    return null;
  }
}
