/*
 * Lists the model IDs a provider offers and keeps only those that look able to chat with tool
 * calls. fetchModels sends the request to one fetcher per provider; each fetcher sends a GET with
 * an eight-second timeout, parses the JSON body with one shared ObjectMapper and returns the kept
 * IDs sorted in natural string order. A status other than 200, a blank required key or a thrown
 * exception yields an empty list, so callers never see an error. The public is*Model predicates
 * hold the name-based filters and can be used on their own.
 */
package org.cytoscape.cychat.internal.provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ModelFetcher {

  private static final Logger LOG = Logger.getLogger(ModelFetcher.class.getName());
  private static final Duration TIMEOUT = Duration.ofSeconds(8);
  private static final ObjectMapper OM = new ObjectMapper();

  private ModelFetcher() {}

  // Returns the list of model IDs exposed by the given provider for the
  // supplied API key. Returns an empty list rather than throwing on any
  // network or parse failure.
  public static List<String> fetchModels(
      final Provider provider, final String apiKey, final String ollamaBaseUrl) {
    try {
      // The switch expression has no default, so every Provider constant needs a case; a null
      // provider throws NullPointerException, which the catch below turns into an empty list.
      return switch (provider) {
        case ANTHROPIC -> fetchAnthropic(apiKey);
        case OPENAI -> fetchOpenAi(apiKey);
        case MISTRAL -> fetchMistral(apiKey);
        case DEEPSEEK -> fetchDeepSeek(apiKey);
        case OPENROUTER -> fetchOpenRouter(apiKey);
        case GEMINI -> fetchGemini(apiKey);
        case OLLAMA -> fetchOllama(ollamaBaseUrl);
      };
    } catch (Exception e) {
      // Logged at FINE, which the default java.util.logging configuration does not print, so a
      // failed fetch is silent unless that level is enabled.
      LOG.log(Level.FINE, "Model fetch failed for " + provider, e);
      return Collections.emptyList();
    }
  }

  private static List<String> fetchAnthropic(final String apiKey) throws Exception {
    // Without a key no request is sent.
    if (isBlank(apiKey)) return Collections.emptyList();
    final HttpResponse<String> resp = get(
        "https://api.anthropic.com/v1/models",
        "x-api-key", apiKey,
        "anthropic-version", "2023-06-01");
    if (resp.statusCode() != 200) return Collections.emptyList();

    final List<String> ids = new ArrayList<>();
    // path returns a missing node when data is absent, and iterating that node yields nothing, so
    // an unexpected body gives an empty list rather than an error.
    for (final JsonNode n : OM.readTree(resp.body()).path("data")) {
      // Only entries whose type field is exactly model are kept.
      if ("model".equals(n.path("type").asText())) {
        ids.add(n.path("id").asText());
      }
    }
    Collections.sort(ids);
    return ids;
  }

  private static List<String> fetchOpenAi(final String apiKey) throws Exception {
    if (isBlank(apiKey)) return Collections.emptyList();
    final HttpResponse<String> resp = getBearer("https://api.openai.com/v1/models", apiKey);
    if (resp.statusCode() != 200) return Collections.emptyList();

    final List<String> ids = new ArrayList<>();
    for (final JsonNode n : OM.readTree(resp.body()).path("data")) {
      final String id = n.path("id").asText();
      // Filtering here is purely by name; see isChatModel.
      if (isChatModel(id)) {
        ids.add(id);
      }
    }
    Collections.sort(ids);
    return ids;
  }

  // Filters Mistral models on `capabilities.function_calling`; models that
  // report it as false are dropped.
  private static List<String> fetchMistral(final String apiKey) throws Exception {
    if (isBlank(apiKey)) return Collections.emptyList();
    final HttpResponse<String> resp = getBearer("https://api.mistral.ai/v1/models", apiKey);
    if (resp.statusCode() != 200) return Collections.emptyList();

    final List<String> ids = new ArrayList<>();
    for (final JsonNode n : OM.readTree(resp.body()).path("data")) {
      final String id = n.path("id").asText();
      // asText on a missing id gives an empty string, which is skipped here.
      if (id == null || id.isEmpty()) {
        continue;
      }
      final JsonNode caps = n.path("capabilities");
      // Missing capabilities are treated as "supports tools".
      if (!caps.isMissingNode() && !caps.isNull()) {
        // asBoolean(true) also keeps a model whose capabilities object lacks function_calling
        // entirely.
        if (!caps.path("function_calling").asBoolean(true)) {
          continue;
        }
      }
      ids.add(id);
    }
    Collections.sort(ids);
    return ids;
  }

  // DeepSeek models are filtered by name with a denylist of categories that
  // aren't chat models (embeddings, vision, audio, `-instruct` checkpoints).
  private static List<String> fetchDeepSeek(final String apiKey) throws Exception {
    if (isBlank(apiKey)) return Collections.emptyList();
    final HttpResponse<String> resp = getBearer("https://api.deepseek.com/v1/models", apiKey);
    if (resp.statusCode() != 200) return Collections.emptyList();

    final List<String> ids = new ArrayList<>();
    for (final JsonNode n : OM.readTree(resp.body()).path("data")) {
      final String id = n.path("id").asText();
      if (isDeepSeekToolModel(id)) {
        ids.add(id);
      }
    }
    Collections.sort(ids);
    return ids;
  }

  public static boolean isDeepSeekToolModel(final String id) {
    if (id == null || id.isEmpty()) {
      return false;
    }
    // Matching is case-insensitive, e.g. DeepSeek-X passes, while deepseek-x-embed or any ID
    // without the deepseek- prefix is rejected.
    final String lower = id.toLowerCase();
    if (!lower.startsWith("deepseek-")) {
      return false;
    }
    if (lower.contains("embed")) {
      return false;
    }
    if (lower.contains("vision")) {
      return false;
    }
    // tts is matched as a bare substring, so any ID containing those three letters is dropped.
    if (lower.contains("audio") || lower.contains("tts")) {
      return false;
    }
    if (lower.contains("instruct")) {
      return false;
    }
    return true;
  }

  // OpenRouter tags each model with its supported parameters; a model is
  // kept when `supported_parameters` contains "tools". The API key is
  // optional for this request.
  private static List<String> fetchOpenRouter(final String apiKey) throws Exception {
    final HttpRequest.Builder req = HttpRequest.newBuilder()
        .uri(URI.create("https://openrouter.ai/api/v1/models"))
        .timeout(TIMEOUT)
        .GET();
    // The Authorization header is only added when a key is given, so a request without a key is
    // still sent.
    if (!isBlank(apiKey)) {
      req.header("Authorization", "Bearer " + apiKey);
    }
    final HttpResponse<String> resp = httpClient().send(req.build(), HttpResponse.BodyHandlers.ofString());
    if (resp.statusCode() != 200) return Collections.emptyList();

    final List<String> ids = new ArrayList<>();
    for (final JsonNode n : OM.readTree(resp.body()).path("data")) {
      // A model without a supported_parameters array is dropped, unlike Mistral, where missing
      // capability data keeps the model.
      if (supportsParameter(n, "tools")) {
        ids.add(n.path("id").asText());
      }
    }
    Collections.sort(ids);
    return ids;
  }

  private static boolean supportsParameter(final JsonNode modelNode, final String parameter) {
    final JsonNode params = modelNode.path("supported_parameters");
    if (!params.isArray()) {
      return false;
    }
    for (final JsonNode p : params) {
      // Each array element's text is compared exactly and case-sensitively.
      if (parameter.equals(p.asText())) {
        return true;
      }
    }
    return false;
  }

  // Keeps Gemini models whose `supportedGenerationMethods` include
  // `generateContent`. The `models/` prefix is stripped from `name`, and
  // the result is further filtered by isGeminiToolModel.
  private static List<String> fetchGemini(final String apiKey) throws Exception {
    if (isBlank(apiKey)) return Collections.emptyList();
    final HttpResponse<String> resp = get(
        "https://generativelanguage.googleapis.com/v1beta/models",
        "x-goog-api-key", apiKey);
    if (resp.statusCode() != 200) return Collections.emptyList();

    final List<String> ids = new ArrayList<>();
    for (final JsonNode n : OM.readTree(resp.body()).path("models")) {
      boolean canGenerate = false;
      // A missing methods field iterates as empty, leaving canGenerate false, so the model is
      // skipped.
      for (final JsonNode m : n.path("supportedGenerationMethods")) {
        if ("generateContent".equals(m.asText())) {
          canGenerate = true;
          break;
        }
      }
      if (canGenerate) {
        // e.g. models/gemini-x becomes gemini-x; names without the prefix are left as they are.
        final String id = n.path("name").asText().replaceFirst("^models/", "");
        if (isGeminiToolModel(id)) {
          ids.add(id);
        }
      }
    }
    Collections.sort(ids);
    return ids;
  }

  // Accepts `gemini-*` models except embeddings, `aqa`, `*-image` and TTS
  // variants.
  public static boolean isGeminiToolModel(final String id) {
    if (id == null) {
      return false;
    }
    // The prefix check runs before lowercasing, so it is case-sensitive while the exclusions below
    // are not.
    if (!id.startsWith("gemini-")) {
      return false;
    }
    final String lower = id.toLowerCase();
    if (lower.contains("embedding")) {
      return false;
    }
    if (lower.contains("aqa")) {
      return false;
    }
    // -image only excludes as a suffix, e.g. gemini-x-image, whereas -tts excludes anywhere in the
    // ID.
    if (lower.endsWith("-image") || lower.contains("-tts")) {
      return false;
    }
    return true;
  }

  // Lists installed models of an Ollama server via /api/tags, using the
  // `name` field of each entry. No authentication is sent.
  private static List<String> fetchOllama(final String baseUrl) throws Exception {
    // A blank base URL falls back to the local default port; any given URL is trimmed.
    final String base = isBlank(baseUrl) ? "http://127.0.0.1:11434" : baseUrl.trim();
    // Adding a slash only when it is missing makes a base with or without a trailing slash resolve
    // to the same api/tags URL, and any path already in the base is kept before it.
    final String normalized = base.endsWith("/") ? base : base + "/";
    final HttpResponse<String> resp = httpClient().send(
        HttpRequest.newBuilder()
            .uri(URI.create(normalized + "api/tags"))
            .timeout(TIMEOUT)
            .GET()
            .build(),
        HttpResponse.BodyHandlers.ofString());
    if (resp.statusCode() != 200) return Collections.emptyList();

    final List<String> ids = new ArrayList<>();
    for (final JsonNode n : OM.readTree(resp.body()).path("models")) {
      final String id = n.path("name").asText();
      if (isOllamaToolModel(id)) {
        ids.add(id);
      }
    }
    Collections.sort(ids);
    return ids;
  }

  // Name-heuristic filter: drops embedding-only families and models with
  // an obvious vision-only marker.
  public static boolean isOllamaToolModel(final String id) {
    if (id == null || id.isEmpty()) {
      return false;
    }
    final String lower = id.toLowerCase();
    // Any ID containing embed is dropped first; the prefix checks below also drop the listed
    // families when embed is absent from the name.
    if (lower.contains("embed")) {
      return false;
    }
    if (lower.startsWith("nomic-") || lower.startsWith("mxbai-")
        || lower.startsWith("snowflake-arctic-embed") || lower.startsWith("bge-")
        || lower.startsWith("granite-embedding") || lower.startsWith("paraphrase-")
        || lower.startsWith("all-minilm")) {
      return false;
    }
    if (lower.startsWith("llava") || lower.startsWith("bakllava")) {
      return false;
    }
    // A -vision marker only excludes an ID when no further dash follows it, e.g. name-vision:11b
    // is dropped but name-vision-x is kept.
    if (lower.contains("-vision") && !lower.contains("-vision-")) {
      return false;
    }
    return true;
  }

  public static boolean isChatModel(final String id) {
    if (id == null) return false;
    // The prefix check is case-sensitive; o1, o3 and o4 match any ID starting with those two
    // characters.
    final boolean prefixOk = id.startsWith("gpt-")
        || id.startsWith("o1")
        || id.startsWith("o3")
        || id.startsWith("o4")
        || id.startsWith("chatgpt-");
    if (!prefixOk) return false;
    // The exclusions are case-insensitive substring checks, except gpt-image, which is matched
    // only as a prefix.
    final String lower = id.toLowerCase();
    if (lower.contains("instruct")) return false;
    if (lower.contains("audio")) return false;
    if (lower.contains("realtime")) return false;
    if (lower.contains("transcribe")) return false;
    if (lower.contains("tts")) return false;
    if (lower.contains("dall-e") || lower.contains("dalle")) return false;
    if (lower.contains("embedding")) return false;
    if (lower.contains("whisper")) return false;
    if (lower.startsWith("gpt-image")) return false;
    return true;
  }

  private static HttpResponse<String> get(final String url, final String... headers)
      throws Exception {
    final HttpRequest.Builder req = HttpRequest.newBuilder()
        .uri(URI.create(url))
        .timeout(TIMEOUT)
        .GET();
    // Headers come as name, value pairs; the i + 1 bound ignores a trailing name that has no
    // value.
    for (int i = 0; i + 1 < headers.length; i += 2) {
      req.header(headers[i], headers[i + 1]);
    }
    return httpClient().send(req.build(), HttpResponse.BodyHandlers.ofString());
  }

  private static HttpResponse<String> getBearer(final String url, final String token)
      throws Exception {
    return get(url, "Authorization", "Bearer " + token);
  }

  private static boolean isBlank(final String s) {
    return s == null || s.isBlank();
  }

  private static HttpClient httpClient() {
    // A client is obtained from ProviderHttpTransport for each request.
    return ProviderHttpTransport.newHttpClient();
  }

}
