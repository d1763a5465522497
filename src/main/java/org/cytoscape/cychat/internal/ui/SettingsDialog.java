/*
 * Builds and runs a modal settings dialog that edits the agent provider, model, per-provider API
 * key, Ollama endpoint, CyREST base URL, the Python auto-approve flag and, when a chat is open,
 * the chat name. show wires the Swing controls together with local Runnables. Switching provider
 * refills the key field and model, refreshes the hint and starts an asynchronous model fetch, and
 * a shared counter lets only the newest fetch update the model combo. On OK the values are written
 * to AppPreferences, saved once and summarised in a Result; any other close returns
 * Result.cancelled() and writes nothing.
 */
package org.cytoscape.cychat.internal.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import org.cytoscape.cychat.internal.provider.AgentSettings;
import org.cytoscape.cychat.internal.provider.ModelFetcher;
import org.cytoscape.cychat.internal.provider.Provider;
import org.cytoscape.cychat.internal.runtime.AppPreferences;
import org.cytoscape.cychat.internal.runtime.CyRestConfig;

/**
 * Model, CyREST, sandbox and chat settings in a single dialog.
 * Returns a result describing what changed so the caller can react.
 */
public class SettingsDialog {

    /**
     * Provider ids offered in the combo, in display order. Selection is set from normalizeProvider
     * output, so each entry must equal a Provider id; on this non-editable combo, setSelectedItem
     * with an id missing here leaves the selection unchanged.
     */
    private static final String[] PROVIDERS =
            {"anthropic", "deepseek", "gemini", "mistral", "openai", "openrouter", "ollama"};
    /**
     * Placeholder shown in the key field whenever a key is already stored, so the stored key
     * itself is never put into the field. If the field still holds exactly this text on OK, the
     * stored key is kept; before a model fetch, resolveEffectiveApiKey swaps it for the stored
     * key.
     */
    private static final String MASKED_API_KEY = "*****";

    /** Shows the settings dialog and applies changes to prefs on OK. */
    public static Result show(Component parent, AppPreferences prefs, String provider, String chatTitle) {
        // Canonical id used for the initial selection and for the sizing step's Ollama check.
        String initialProvider = normalizeProvider(provider);

        JComboBox<String> providerCombo = new JComboBox<>(PROVIDERS);
        providerCombo.setSelectedItem(initialProvider);

        JComboBox<String> modelCombo = new JComboBox<>();
        // Editable so a model missing from the fetched list can still be typed; the value is read
        // from the editor, not from the selection.
        modelCombo.setEditable(true);

        JButton refreshBtn = new JButton("↻");
        refreshBtn.setToolTipText("Reload model list from provider");
        refreshBtn.setFocusable(false);

        JPasswordField apiKeyField = new JPasswordField(24);
        JTextField ollamaBaseUrlField = new JTextField(nullToEmpty(prefs.getAgentOllamaBaseUrl()), 24);
        JLabel ollamaBaseUrlLabel = new JLabel("Ollama URL:");
        // Status line under the API key (link to provider console, or coaching copy when no key is set).
        JLabel apiKeyHint = new JLabel(" ");
        // One point smaller than the label's default font.
        apiKeyHint.setFont(apiKeyHint.getFont().deriveFont(apiKeyHint.getFont().getSize2D() - 1f));
        apiKeyHint.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        // A JLabel does not follow HTML anchors, so a click anywhere on the hint opens the console
        // of the provider selected at click time.
        apiKeyHint.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override public void mouseClicked(java.awt.event.MouseEvent e) {
                openApiKeyConsole((String) providerCombo.getSelectedItem());
            }
        });

        // ---- Model form (provider / model / API key / Ollama URL) ----
        JPanel modelForm = buildModelForm(providerCombo, modelCombo, refreshBtn,
                apiKeyField, apiKeyHint, ollamaBaseUrlLabel, ollamaBaseUrlField);

        // Async model fetch — UI is responsive, combo settles when the newest worker finishes.
        int[] latestFetch = {0};
        // Each run takes a new ticket from the counter and snapshots the provider, model text, key
        // and Ollama URL on the event thread before the worker starts. For example, switching
        // anthropic to openai quickly starts fetches 1 and 2; whichever order they finish in,
        // fetch 1 sees 1 != 2 and is dropped, and the controls stay disabled until fetch 2 applies
        // its list.
        Runnable loadModels = () -> {
            int fetch = ++latestFetch[0];
            String selected = normalizeProvider((String) providerCombo.getSelectedItem());
            // Because refreshProviderFields selects the provider's preferred model just before
            // calling this, a provider switch restores that model after the list is replaced.
            String savedModel = String.valueOf(modelCombo.getEditor().getItem());
            // Turns the masked placeholder into the real stored key so the fetch can authenticate.
            String effectiveKey = resolveEffectiveApiKey(prefs, selected, apiKeyField);
            String ollamaUrl = ollamaBaseUrlField.getText();
            // Both controls stay disabled until done(), so the user cannot edit a list that is
            // about to be replaced. A fetch started meanwhile (provider switch) supersedes this one.
            modelCombo.setEnabled(false);
            refreshBtn.setEnabled(false);
            new SwingWorker<List<String>, Void>() {
                // Runs off the event thread and touches no Swing component; it uses only the
                // captured values.
                @Override protected List<String> doInBackground() {
                    return ModelFetcher.fetchModels(Provider.fromId(selected), effectiveKey, ollamaUrl);
                }
                @Override protected void done() {
                    // The dialog may have been closed before the fetch returned. Once the combo is
                    // no longer displayable, or a newer fetch has started, the late result is dropped.
                    if (!modelCombo.isDisplayable() || fetch != latestFetch[0]) return;
                    List<String> models;
                    // Any fetch failure, including interruption, becomes an empty list, so the
                    // combo empties but the target model is still set below.
                    try { models = get(); } catch (Exception ignored) { models = Collections.emptyList(); }
                    // Replacing the model drops the selection, which is why the target is selected
                    // again next.
                    modelCombo.setModel(new DefaultComboBoxModel<>(models.toArray(new String[0])));
                    // A blank model text falls back to the stored or default model for the
                    // snapshot's provider, not the current one.
                    String target = savedModel.isBlank()
                            ? preferredModelForProvider(prefs, selected)
                            : savedModel;
                    // The combo is editable, so a target the provider did not list is still shown
                    // and kept.
                    modelCombo.setSelectedItem(target);
                    modelCombo.setEnabled(true);
                    refreshBtn.setEnabled(true);
                }
            }.execute();
        };
        // The API-key hint reflects three states: no key with a console link to get one, key present,
        // and no key without a console link (hint hidden).
        Runnable refreshApiKeyHint = () -> {
            String selected = normalizeProvider((String) providerCombo.getSelectedItem());
            Provider p = Provider.fromId(selected);
            String console = p.apiKeyConsoleUrl();
            String fieldText = new String(apiKeyField.getPassword());
            // The masked placeholder is non-empty, so a stored key counts as present.
            boolean keyMissing = fieldText.isEmpty();
            // Providers whose apiKeyConsoleUrl is null have no link to offer, so the hint is
            // hidden for them when no key is entered.
            if (keyMissing && console != null) {
                apiKeyHint.setText("<html><span style='color:#a55'>No API key set.</span> "
                        + "<a href='" + console + "'>Get one for " + p.displayName() + "</a>"
                        + "<br>After pasting the key, click the <b>↻</b> button next to "
                        + "<i>Model</i> to load the available models for your account.</html>");
                apiKeyHint.setVisible(true);
            } else if (!keyMissing) {
                apiKeyHint.setText("<html><span style='color:#777'>API key is stored locally on this machine.</span></html>");
                apiKeyHint.setVisible(true);
            } else {
                apiKeyHint.setText(" ");
                apiKeyHint.setVisible(false);
            }
        };
        // Rechecks the hint both when the user enters and when the user leaves the key field, so a
        // pasted or cleared key updates the hint on blur.
        apiKeyField.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override public void focusLost(java.awt.event.FocusEvent e)  { refreshApiKeyHint.run(); }
            @Override public void focusGained(java.awt.event.FocusEvent e){ refreshApiKeyHint.run(); }
        });
        // Order matters here: the key field is set before the hint is recomputed and before
        // loadModels reads it, and the model is selected before loadModels snapshots the editor
        // text. Any unsaved key typed for the previous provider is replaced by that provider's
        // mask or an empty field.
        Runnable refreshProviderFields = () -> {
            String selected = normalizeProvider((String) providerCombo.getSelectedItem());
            apiKeyField.setText(maskedStoredApiKey(prefs, selected));
            modelCombo.setSelectedItem(preferredModelForProvider(prefs, selected));
            boolean showOllama = "ollama".equals(selected);
            ollamaBaseUrlLabel.setVisible(showOllama);
            ollamaBaseUrlField.setVisible(showOllama);
            refreshApiKeyHint.run();
            // Showing or hiding the Ollama row changes the grid, so the form must be laid out
            // again.
            modelForm.revalidate();
            modelForm.repaint();
            loadModels.run();
        };
        // Added after the initial setSelectedItem, so only user changes trigger it; the first fill
        // is the explicit run below.
        providerCombo.addActionListener(e -> refreshProviderFields.run());
        refreshBtn.addActionListener(e -> loadModels.run());
        // Refresh on blur so the model list tracks the Ollama endpoint.
        ollamaBaseUrlField.addFocusListener(new java.awt.event.FocusAdapter() {
            // The URL only affects model fetching for Ollama, so other providers skip the reload.
            @Override public void focusLost(java.awt.event.FocusEvent e) {
                if ("ollama".equals(normalizeProvider((String) providerCombo.getSelectedItem())))
                    loadModels.run();
            }
        });
        // Initial fill: mask or empty key, preferred model, hint state, Ollama row visibility and
        // the first model fetch.
        refreshProviderFields.run();

        // ---- CyREST form ----
        String initialCyrestUrl = nullToEmpty(prefs.getCyrestBaseUrl());
        // The initial URL is kept so the change check after OK can compare against it.
        JTextField cyrestBaseUrl = new JTextField(initialCyrestUrl, 24);

        JButton testCyrestButton = new JButton("Test Connection");
        JLabel testCyrestResult = new JLabel(" ");
        // Reads the field at click time, so unsaved edits can be tested before pressing OK.
        testCyrestButton.addActionListener(e ->
                testCyrestConnectionAsync(testCyrestButton, testCyrestResult, cyrestBaseUrl.getText()));

        // ---- Sandbox form (auto-approve toggle) ----
        javax.swing.JCheckBox autoApprove = new javax.swing.JCheckBox(
                "Auto-approve generated Python (skip the approval bubble)");
        // Starts from the stored sandbox setting; the new value is written only on OK.
        autoApprove.setSelected(prefs.sandboxSettings().autoApprovePython());
        JLabel autoApproveHint = new JLabel(
                "<html><span style='color:#777'>Code that reaches an external host "
                + "always asks for approval, even when this is on.</span></html>");
        autoApproveHint.setFont(autoApproveHint.getFont().deriveFont(autoApproveHint.getFont().getSize2D() - 1f));

        // ---- Chat name (only when a chat is open) ----
        boolean haveChat = chatTitle != null;
        // Built even without a chat but only added to the layout when one is open; its text is
        // ignored otherwise.
        JTextField chatNameField = new JTextField(nullToEmpty(chatTitle), 24);

        // ---- Compose dialog body with consistent section headers ----
        JPanel content = new JPanel(new BorderLayout(0, 12));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        JPanel north = new JPanel();
        north.setLayout(new BoxLayout(north, BoxLayout.Y_AXIS));
        // The chat section, when present, sits above the model section.
        if (haveChat) north.add(buildChatPanel(chatNameField));
        north.add(wrapSection("Model", modelForm));
        content.add(north, BorderLayout.NORTH);

        JPanel center = new JPanel();
        center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
        center.add(buildCyrestPanel(cyrestBaseUrl, testCyrestButton, testCyrestResult));
        center.add(buildSandboxPanel(autoApprove, autoApproveHint));
        content.add(center, BorderLayout.CENTER);

        // JOptionPane supplies the OK and Cancel buttons; the choice is read from getValue after
        // the modal dialog returns.
        JOptionPane optionPane = new JOptionPane(content, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        JDialog dialog = optionPane.createDialog(parent, "CyChat Settings");
        // Modal, so setVisible below blocks until the dialog closes and the persist step runs only
        // afterwards.
        dialog.setModal(true);
        dialog.setResizable(false);

        // Sizing trick: pack() with every section visible, lock the minimum size to the natural
        // size, then snap back the visibility flips we used to find it.
        boolean ollamaSelected = "ollama".equals(initialProvider);
        // The hint's current state is saved here so it can be put back after measuring.
        boolean apiKeyHintWasVisible = apiKeyHint.isVisible();
        String apiKeyHintCachedText = apiKeyHint.getText();
        // Shows the Ollama row and the longest generic hint so pack measures the tallest layout
        // any provider can produce.
        ollamaBaseUrlLabel.setVisible(true);
        ollamaBaseUrlField.setVisible(true);
        apiKeyHint.setText("<html><span style='color:#a55'>No API key set.</span> "
                + "Get an API key from your provider's website.<br>After pasting the key, "
                + "click the <b>↻</b> button next to <i>Model</i> to load the available models "
                + "for your account.</html>");
        apiKeyHint.setVisible(true);
        dialog.pack();
        // Enforces a 460 x 360 floor on each side separately; for example, a packed size of 420 x
        // 500 becomes 460 x 500.
        if (dialog.getWidth() < 460 || dialog.getHeight() < 360) {
            dialog.setSize(Math.max(460, dialog.getWidth()), Math.max(360, dialog.getHeight()));
        }
        java.awt.Dimension lockedSize = dialog.getSize();
        // Locking the minimum to the measured size keeps the dialog from shrinking below the
        // tallest layout when rows are hidden again.
        dialog.setMinimumSize(lockedSize);
        // Restore the visibility state captured above and let the dialog settle on `lockedSize`.
        ollamaBaseUrlLabel.setVisible(ollamaSelected);
        ollamaBaseUrlField.setVisible(ollamaSelected);
        apiKeyHint.setText(apiKeyHintCachedText);
        apiKeyHint.setVisible(apiKeyHintWasVisible);
        modelForm.revalidate();
        modelForm.repaint();
        // Size is set again after restoring visibility so the hidden rows do not change the
        // dialog's size.
        dialog.setSize(lockedSize);
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);

        // Only an OK_OPTION value counts as confirmation; Cancel or closing the window returns a
        // cancelled result without saving.
        if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(optionPane.getValue())) return Result.cancelled();

        // ---- Persist ----
        String selectedProvider = normalizeProvider((String) providerCombo.getSelectedItem());
        String selectedModel = String.valueOf(modelCombo.getEditor().getItem());
        String apiKeyInput = new String(apiKeyField.getPassword());
        // The stored key is kept only when one exists and the field still shows the mask. Without
        // a stored key, the mask text is saved like any other input.
        boolean keepExistingApiKey = hasStoredApiKey(prefs, selectedProvider) && MASKED_API_KEY.equals(apiKeyInput);
        if (!keepExistingApiKey) {
            // Blank input is written as null; other input is trimmed first.
            writeProviderApiKey(prefs, selectedProvider, normalizeSecret(apiKeyInput));
        }
        prefs.setAgentProvider(selectedProvider);
        // The model is stored per provider, trimmed, with blank text stored as null.
        prefs.setAgentModelForProvider(selectedProvider, trimOrNull(selectedModel));
        // The Ollama URL is saved only when Ollama is the chosen provider.
        if ("ollama".equals(selectedProvider)) {
            prefs.setAgentOllamaBaseUrl(ollamaBaseUrlField.getText());
        }
        // The CyREST URL is stored as typed; only the change check below normalizes it.
        prefs.setCyrestBaseUrl(cyrestBaseUrl.getText());
        prefs.setAutoApprovePython(autoApprove.isSelected());
        // One save after all setters, so the preferences are written together.
        prefs.save();

        // Both sides go through CyRestConfig normalization, so inputs that normalize to the same
        // base do not count as a change.
        boolean cyrestChanged = !normalizeBase(initialCyrestUrl).equals(normalizeBase(cyrestBaseUrl.getText()));
        String ollamaUrlOrNull = "ollama".equals(selectedProvider) ? ollamaBaseUrlField.getText() : null;
        // Null both when no chat is open and when the name field is left blank.
        String newChatTitle = haveChat ? trimOrNull(chatNameField.getText()) : null;
        return new Result(true, cyrestChanged, selectedProvider, trimOrNull(selectedModel),
                ollamaUrlOrNull, newChatTitle);
    }

    /**
     * Lays out five two-column rows: provider, model with refresh button, key, hint under the key
     * field with an empty label, and the Ollama row last. The shared constraints advance one row
     * per addRow call.
     */
    private static JPanel buildModelForm(JComboBox<String> providerCombo,
                                         JComboBox<String> modelCombo,
                                         JButton refreshBtn,
                                         JPasswordField apiKeyField,
                                         JLabel apiKeyHint,
                                         JLabel ollamaBaseUrlLabel,
                                         JTextField ollamaBaseUrlField) {
        JPanel grid = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0; gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        // Bottom and right gaps of 10 pixels separate rows and columns.
        gbc.insets = new Insets(0, 0, 10, 10);

        JPanel modelPanel = new JPanel(new BorderLayout(4, 0));
        modelPanel.add(modelCombo, BorderLayout.CENTER);
        modelPanel.add(refreshBtn, BorderLayout.EAST);

        addRow(grid, gbc, "Provider:", providerCombo);
        addRow(grid, gbc, "Model:", modelPanel);
        addRow(grid, gbc, "API Key:", apiKeyField);
        addRow(grid, gbc, new JLabel(""), apiKeyHint);
        addRow(grid, gbc, ollamaBaseUrlLabel, ollamaBaseUrlField);

        JPanel wrapper = new JPanel();
        wrapper.setLayout(new BoxLayout(wrapper, BoxLayout.Y_AXIS));
        wrapper.add(grid);
        return wrapper;
    }

    /** Opens the provider's API-key console in the user's default browser. */
    private static void openApiKeyConsole(String provider) {
        // Providers without a console URL do nothing on click.
        String url = Provider.fromId(provider).apiKeyConsoleUrl();
        if (url == null) return;
        try {
            java.awt.Desktop.getDesktop().browse(java.net.URI.create(url));
        } catch (Exception ignored) { /* fall through: link still rendered in the hint */ }
    }

    /**
     * Stacks a bold heading, an 8 pixel gap and the body. Every child is left-aligned because a
     * vertical BoxLayout positions children by their alignmentX, and mixed values would offset
     * them.
     */
    private static JPanel wrapSection(String title, JComponent body) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        JLabel heading = new JLabel(title);
        heading.setFont(heading.getFont().deriveFont(java.awt.Font.BOLD));
        heading.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        body.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        panel.add(heading);
        panel.add(Box.createVerticalStrut(8));
        panel.add(body);
        return panel;
    }

    /**
     * Lays out the CyREST section. addRow puts the label and URL field on grid row 0 and advances
     * the row, so the cloned constraints place the test button on row 1 under the field, and the
     * result label goes to row 2 in the same column.
     */
    private static JPanel buildCyrestPanel(JTextField cyrestBaseUrl, JButton testCyrestButton, JLabel testCyrestResult) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        panel.add(Box.createVerticalStrut(8));
        JLabel heading = new JLabel("CyREST");
        heading.setFont(heading.getFont().deriveFont(java.awt.Font.BOLD));
        heading.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        panel.add(heading);
        panel.add(Box.createVerticalStrut(8));
        JPanel grid = new JPanel(new GridBagLayout());
        grid.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0; gbc.gridy = 0; gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 0, 8, 10);
        addRow(grid, gbc, "Base URL:", cyrestBaseUrl);
        GridBagConstraints side = (GridBagConstraints) gbc.clone();
        // Keeps the button at its natural width instead of stretching it like the field.
        side.gridx = 1; side.weightx = 0; side.fill = GridBagConstraints.NONE;
        grid.add(testCyrestButton, side);
        GridBagConstraints result = (GridBagConstraints) gbc.clone();
        result.gridy = 2; result.gridx = 1; result.insets = new Insets(0, 0, 0, 0);
        grid.add(testCyrestResult, result);
        panel.add(grid);
        return panel;
    }

    /**
     * A single Name row under a Chat heading, with a 4 pixel gap before the next section.
     */
    private static JPanel buildChatPanel(JTextField chatNameField) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        JLabel heading = new JLabel("Chat");
        heading.setFont(heading.getFont().deriveFont(java.awt.Font.BOLD));
        heading.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        panel.add(heading);
        panel.add(Box.createVerticalStrut(8));
        JPanel grid = new JPanel(new GridBagLayout());
        grid.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0; gbc.gridy = 0; gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 0, 8, 10);
        addRow(grid, gbc, "Name:", chatNameField);
        panel.add(grid);
        panel.add(Box.createVerticalStrut(4));
        return panel;
    }

    /**
     * Lays out the Sandbox heading, the checkbox and its hint in a left-aligned column.
     */
    private static JPanel buildSandboxPanel(javax.swing.JCheckBox autoApprove, JLabel autoApproveHint) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        panel.add(Box.createVerticalStrut(8));
        JLabel heading = new JLabel("Sandbox");
        heading.setFont(heading.getFont().deriveFont(java.awt.Font.BOLD));
        heading.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        panel.add(heading);
        panel.add(Box.createVerticalStrut(8));
        autoApprove.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        // Removing the checkbox's default border lines its box up with the heading's left edge.
        autoApprove.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        autoApproveHint.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        panel.add(autoApprove);
        panel.add(autoApproveHint);
        return panel;
    }

    /** Retrieves the stored model for the provider, with provider-specific defaults as a fallback. */
    static String preferredModelForProvider(AppPreferences prefs, String provider) {
        if (prefs != null) {
            // A blank stored model is treated as absent.
            String stored = trimOrNull(prefs.getAgentModelForProvider(provider));
            if (stored != null) return stored;
        }
        return NewSessionDialog.defaultModelForProvider(provider);
    }

    /**
     * Returns the provider's stored key when the field still shows the masked
     * placeholder, otherwise the field's text.
     */
    private static String resolveEffectiveApiKey(AppPreferences prefs, String provider, JPasswordField field) {
        // Only the exact mask is replaced; any other text, including an empty field, is returned
        // as typed. A null selection gives a null key.
        String input = new String(field.getPassword());
        if (MASKED_API_KEY.equals(input) && prefs != null) {
            AgentSettings.ApiKeySelection sel = AgentSettings.resolveApiKeySelection(prefs, provider);
            return sel != null ? sel.apiKey : null;
        }
        return input;
    }

    /**
     * Convenience overload that wraps a plain label text in a JLabel.
     */
    private static void addRow(JPanel panel, GridBagConstraints gbc, String label, JComponent field) {
        addRow(panel, gbc, new JLabel(label), field);
    }

    /**
     * Puts the label in column 0 at natural width and the field in column 1, stretched across the
     * spare width. Callers share one constraints object, whose row is advanced here so successive
     * calls stack.
     */
    private static void addRow(JPanel panel, GridBagConstraints gbc, JLabel label, JComponent field) {
        GridBagConstraints labelGbc = (GridBagConstraints) gbc.clone();
        labelGbc.gridx = 0;
        labelGbc.weightx = 0;
        labelGbc.fill = GridBagConstraints.NONE;
        panel.add(label, labelGbc);

        GridBagConstraints fieldGbc = (GridBagConstraints) gbc.clone();
        fieldGbc.gridx = 1;
        fieldGbc.weightx = 1;
        fieldGbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(field, fieldGbc);

        gbc.gridy++;
    }

    /**
     * Returns the mask only when a non-blank key is stored, otherwise an empty field.
     */
    private static String maskedStoredApiKey(AppPreferences prefs, String provider) {
        return hasStoredApiKey(prefs, provider) ? MASKED_API_KEY : "";
    }

    /**
     * A key of only whitespace counts as not stored.
     */
    private static boolean hasStoredApiKey(AppPreferences prefs, String provider) {
        AgentSettings.ApiKeySelection selection = AgentSettings.resolveApiKeySelection(prefs, provider);
        return selection.apiKey != null && !selection.apiKey.trim().isEmpty();
    }

    /**
     * Routes the key to the preference setter of the provider's enum constant.
     */
    private static void writeProviderApiKey(AppPreferences prefs, String provider, String apiKey) {
        switch (Provider.fromId(provider)) {
            case ANTHROPIC -> prefs.setAnthropicApiKey(apiKey);
            case DEEPSEEK -> prefs.setDeepSeekApiKey(apiKey);
            case GEMINI -> prefs.setGeminiApiKey(apiKey);
            case MISTRAL -> prefs.setMistralApiKey(apiKey);
            case OPENAI -> prefs.setOpenAiApiKey(apiKey);
            case OPENROUTER -> prefs.setOpenRouterApiKey(apiKey);
            case OLLAMA -> prefs.setOllamaApiKey(apiKey);
        }
    }

    /**
     * Trims, and maps null or blank to null; for example "  abc  " becomes "abc".
     */
    private static String normalizeSecret(String value) {
        return (value == null || value.trim().isEmpty()) ? null : value.trim();
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Same result as normalizeSecret: null or blank gives null, otherwise trimmed text.
     */
    private static String trimOrNull(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Tests the CyREST /version endpoint in a SwingWorker and reports the outcome
     * in the result label. The button is disabled until done.
     */
    private static void testCyrestConnectionAsync(JButton testCyrestButton, JLabel testCyrestResult, String base) {
        // Disabled during the test so only one runs at a time; the finally block turns it back on.
        testCyrestButton.setEnabled(false);
        testCyrestResult.setText("Testing...");
        new SwingWorker<String, Void>() {
            @Override protected String doInBackground() { return testCyrestConnection(base); }
            @Override protected void done() {
                // Skips the update once the dialog has been closed.
                if (!testCyrestResult.isDisplayable()) return;
                try {
                    testCyrestResult.setText(get());
                } catch (Exception e) {
                    testCyrestResult.setText("CyREST failed: " + e.getMessage());
                } finally {
                    testCyrestButton.setEnabled(true);
                }
            }
        }.execute();
    }

    /**
     * Requires the normalized base to end with /v1, then sends GET to base plus /version with 1.5
     * second connect and read timeouts. For example, a 200 gives "CyREST OK (200)" and a 404 gives
     * "CyREST failed (404)". Errors come back as a message string rather than an exception.
     */
    private static String testCyrestConnection(String base) {
        String normalizedBase = normalizeBase(base);
        if (!normalizedBase.endsWith("/v1")) return "CyREST failed: base URL must end with /v1";
        String url = normalizedBase + "/version";
        try {
            HttpURLConnection con = (HttpURLConnection) URI.create(url).toURL().openConnection();
            con.setConnectTimeout(1500);
            con.setReadTimeout(1500);
            con.setRequestMethod("GET");
            int code = con.getResponseCode();
            return (code >= 200 && code < 300) ? "CyREST OK (" + code + ")" : "CyREST failed (" + code + ")";
        } catch (Exception e) {
            return "CyREST failed: " + e.getMessage();
        }
    }

    private static String normalizeBase(String base) {
        return CyRestConfig.normalizeBaseUrl(base);
    }

    /**
     * Maps any input through Provider so the rest of the dialog compares canonical ids.
     */
    private static String normalizeProvider(String provider) {
        return Provider.fromId(provider).id();
    }

    /** Outcome of {@link #show}. {@code cyrestChanged} tells whether the CyREST base URL changed. */
    public static final class Result {
        /**
         * False only for a cancelled result; then every other field is false or null.
         */
        public final boolean confirmed;
        public final boolean cyrestChanged;
        public final String provider;
        public final String model;
        public final String ollamaBaseUrl; // null when provider is not "ollama"
        public final String chatTitle;     // null when no chat was open

        public Result(boolean confirmed, boolean cyrestChanged,
                      String provider, String model, String ollamaBaseUrl, String chatTitle) {
            this.confirmed = confirmed;
            this.cyrestChanged = cyrestChanged;
            this.provider = provider;
            this.model = model;
            this.ollamaBaseUrl = ollamaBaseUrl;
            this.chatTitle = chatTitle;
        }

        /**
         * Used when the user did not press OK; nothing was written to the preferences.
         */
        public static Result cancelled() {
            return new Result(false, false, null, null, null, null);
        }
    }
}
