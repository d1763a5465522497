package org.cytoscape.cychat.internal.recipes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Worked py4cytoscape recipes shipped with the app ({@code /recipes/recipes.md}), matched against
 * the user's request so the best few can be put in the turn prompt.
 *
 * <p>In the resource each recipe starts with a {@code ## title} line, may have a
 * {@code keywords: ...} line, and the rest of its lines are its body. Lines before the first
 * title are ignored. Read-only after construction.</p>
 */
public final class RecipeStore {

    static final String RESOURCE = "/recipes/recipes.md";

    /** Words that say nothing about which recipe fits. */
    private static final Set<String> STOP_WORDS = Set.of(
            "the", "and", "for", "with", "from", "into", "this", "that", "please", "can", "you", "how", "want");

    private final List<Recipe> recipes;

    /** Loads the bundled recipes; throws when the resource is missing or unreadable. */
    public RecipeStore() throws IOException {
        try (InputStream in = RecipeStore.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IOException("Resource not found: " + RESOURCE);
            }
            recipes = Collections.unmodifiableList(parse(
                    new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))));
        }
    }

    public int size() {
        return recipes.size();
    }

    /**
     * The {@code maxRecipes} recipes whose title and keywords share the most words with
     * {@code query}, best first, as a "Relevant recipes:" section of at most {@code maxChars}
     * characters. A recipe that would not fit ends the list. Returns "" when nothing matches.
     */
    public String formatForPrompt(String query, int maxChars, int maxRecipes) {
        Set<String> queryWords = words(query);
        if (queryWords.isEmpty() || maxRecipes <= 0) {
            return "";
        }
        List<Recipe> ranked = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        for (Recipe recipe : recipes) {
            int score = 0;
            for (String w : queryWords) {
                if (recipe.words.contains(w)) {
                    score++;
                }
            }
            if (score == 0) {
                continue;
            }
            // Insert after every recipe with an equal or higher score, so ties keep file order.
            int at = 0;
            while (at < scores.size() && scores.get(at) >= score) {
                at++;
            }
            ranked.add(at, recipe);
            scores.add(at, score);
        }
        String header = "Relevant recipes:\n";
        StringBuilder sb = new StringBuilder(header);
        int added = 0;
        for (Recipe recipe : ranked) {
            if (added >= maxRecipes) {
                break;
            }
            String block = "### " + recipe.title + "\n" + recipe.body + "\n";
            if (sb.length() + block.length() > maxChars) {
                break;
            }
            sb.append(block);
            added++;
        }
        return added == 0 ? "" : sb.toString();
    }

    private static List<Recipe> parse(BufferedReader reader) throws IOException {
        List<Recipe> out = new ArrayList<>();
        String title = null;
        String keywords = "";
        StringBuilder body = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith("## ")) {
                if (title != null) {
                    out.add(new Recipe(title, keywords, body.toString().trim()));
                }
                title = line.substring(3).trim();
                keywords = "";
                body.setLength(0);
            } else if (title != null && keywords.isEmpty() && body.length() == 0
                    && line.toLowerCase(Locale.ROOT).startsWith("keywords:")) {
                keywords = line.substring("keywords:".length()).trim();
            } else if (title != null) {
                body.append(line).append('\n');
            }
        }
        if (title != null) {
            out.add(new Recipe(title, keywords, body.toString().trim()));
        }
        return out;
    }

    /**
     * Lowercase words of three or more letters or digits, stop words left out; a trailing "s" is
     * dropped from longer words so "networks" matches "network".
     */
    static Set<String> words(String text) {
        Set<String> out = new LinkedHashSet<>();
        if (text == null) {
            return out;
        }
        for (String raw : text.toLowerCase(Locale.ROOT).split("[^a-z0-9]+")) {
            if (raw.length() < 3 || STOP_WORDS.contains(raw)) {
                continue;
            }
            out.add(raw.length() > 3 && raw.endsWith("s") ? raw.substring(0, raw.length() - 1) : raw);
        }
        return out;
    }

    private static final class Recipe {
        final String title;
        final String body;
        final Set<String> words;

        Recipe(String title, String keywords, String body) {
            this.title = title;
            this.body = body;
            this.words = words(title + " " + keywords);
        }
    }
}
