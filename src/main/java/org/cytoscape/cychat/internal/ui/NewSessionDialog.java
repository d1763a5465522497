/*
 * Shows a modal form for creating a chat session and returns a SessionConfig, or null when the
 * user cancels. show builds the widgets through buildForm and wires listeners. Changing the
 * provider resets the masked key field, picks the preferred model, shows or hides the Ollama URL
 * row and starts a background model fetch. Each press of Create Chat then runs a loop: the title
 * must be non-blank and unique ignoring case, and the settings are checked by runValidation on a
 * worker thread for up to 12 seconds. The key field only ever holds a typed key, an empty string
 * or MASKED_API_KEY; the mask is swapped for the stored key when fetching models or validating.
 */
package org.cytoscape.cychat.internal.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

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
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.cytoscape.cychat.internal.provider.AgentSettings;
import org.cytoscape.cychat.internal.provider.ModelFetcher;
import org.cytoscape.cychat.internal.provider.Provider;
import org.cytoscape.cychat.internal.provider.ProviderValidator;
import org.cytoscape.cychat.internal.runtime.AppPreferences;

public final class NewSessionDialog {

	/**
	 * Order here is the provider dropdown's order; every selection read later goes through
	 * normalizeProvider.
	 */
	private static final String[] PROVIDERS = new String[] {
			"anthropic",
			"deepseek",
			"gemini",
			"mistral",
			"openai",
			"openrouter",
			"ollama"
	};

	/**
	 * Shown in the key field when the provider already has a stored key; an input exactly equal to
	 * it means "keep the stored key".
	 */
	private static final String MASKED_API_KEY = "*****";

	/**
	 * Result of the dialog: blank strings become null and the provider id is canonicalised, so
	 * callers test for null rather than emptiness. When keepExistingApiKey is true, apiKey is null
	 * and the stored key should be reused.
	 */
	static final class SessionConfig {
		final String title;
		final String provider;
		final String model;
		final String apiKey;
		final boolean keepExistingApiKey;
		final String ollamaBaseUrl;

		SessionConfig(String title, String provider, String model, String apiKey, boolean keepExistingApiKey, String ollamaBaseUrl) {
			this.title = trimToNull(title);
			this.provider = normalizeProvider(provider);
			this.model = trimToNull(model);
			this.apiKey = trimToNull(apiKey);
			this.keepExistingApiKey = keepExistingApiKey;
			this.ollamaBaseUrl = trimToNull(ollamaBaseUrl);
		}

		/**
		 * Title-less form with keepExistingApiKey false, so a null apiKey here just means no key
		 * was given.
		 */
		SessionConfig(String provider, String model, String apiKey, String ollamaBaseUrl) {
			this(null, provider, model, apiKey, false, ollamaBaseUrl);
		}
	}

	private NewSessionDialog() {
	}

	/**
	 * Blocks in a modal loop until a valid config is accepted or the dialog is cancelled or
	 * closed, which returns null. A rejected title or failed validation reopens the same dialog
	 * with its field values kept.
	 */
	static SessionConfig show(Component parent, AppPreferences prefs, Collection<String> existingTitles) {
		JTextField titleField = new JTextField(24);
		JComboBox<String> providerCombo = new JComboBox<>(PROVIDERS);
		providerCombo.setSelectedItem(normalizeProvider(prefs != null ? prefs.getAgentProvider() : null));
		JComboBox<String> modelCombo = new JComboBox<>();
		modelCombo.setEditable(true);
		JButton refreshBtn = new JButton("↻");
		refreshBtn.setToolTipText("Reload model list from provider");
		refreshBtn.setFocusable(false);
		JPasswordField apiKeyField = new JPasswordField(24);
		// The localhost default applies only without prefs; with prefs, a missing saved URL leaves
		// the field empty.
		JTextField ollamaBaseUrlField = new JTextField(prefs != null ? nullToEmpty(prefs.getAgentOllamaBaseUrl()) : "http://127.0.0.1:11434", 24);

		JLabel apiKeyHint = new JLabel(" ");
		apiKeyHint.setFont(apiKeyHint.getFont().deriveFont(apiKeyHint.getFont().getSize2D() - 1.0f));
		apiKeyHint.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		apiKeyHint.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				openApiKeyConsole((String) providerCombo.getSelectedItem());
			}
		});
		JLabel ollamaBaseUrlLabel = new JLabel("Ollama URL:");

		JPanel form = buildForm(titleField, providerCombo, modelCombo, refreshBtn, apiKeyField, apiKeyHint,
				ollamaBaseUrlLabel, ollamaBaseUrlField);

		// Populate model dropdown for the given provider and apply saved selection. Only the newest
		// fetch fills it; done() drops an older, slower one.
		int[] latestFetch = {0};
		// latestFetch is a one-element array so the lambda and worker can bump and read it.
		// Example: fetch 1 starts, then fetch 2; if fetch 1 finishes last, its done() sees 1 != 2
		// and leaves the list alone.
		Runnable loadModels = () -> {
			int fetch = ++latestFetch[0];
			String provider = normalizeProvider((String) providerCombo.getSelectedItem());
			// Reads the editor text, so a model the user typed survives a reload and is reselected
			// in done().
			String savedModel = String.valueOf(modelCombo.getEditor().getItem());
			String effectiveKey = resolveEffectiveApiKey(prefs, provider, apiKeyField);
			String ollamaUrl = ollamaBaseUrlField.getText();
			// Both stay disabled until the newest fetch's done() runs; a stale done() returns
			// early and leaves re-enabling to the newest one.
			modelCombo.setEnabled(false);
			refreshBtn.setEnabled(false);
			new SwingWorker<List<String>, Void>() {
				@Override protected List<String> doInBackground() {
					return ModelFetcher.fetchModels(Provider.fromId(provider), effectiveKey, ollamaUrl);
				}
				@Override protected void done() {
					// Skips updating the combo once it is no longer displayable.
					if (!modelCombo.isDisplayable() || fetch != latestFetch[0]) return;
					List<String> models;
					// Any fetch failure becomes an empty list, leaving only the restored target
					// value in the editable combo.
					try { models = get(); } catch (Exception ignored) { models = Collections.emptyList(); }
					modelCombo.setModel(new DefaultComboBoxModel<>(models.toArray(new String[0])));
					// Restore saved model, fall back to default
					String target = savedModel.isBlank() ? preferredModelForProvider(prefs, provider) : savedModel;
					modelCombo.setSelectedItem(target);
					modelCombo.setEnabled(true);
					refreshBtn.setEnabled(true);
				}
			}.execute();
		};

		// Show/hide the "Get an API key" link under the API Key field based on
		// current provider + whether the field is empty. Re-evaluated on focus
		// changes of the API key field.
		Runnable refreshApiKeyHint = () -> {
			String provider = normalizeProvider((String) providerCombo.getSelectedItem());
			Provider p = Provider.fromId(provider);
			String console = p.apiKeyConsoleUrl();
			// The mask counts as non-empty, so a stored key hides the "get one" link just as a
			// typed key does.
			String fieldText = new String(apiKeyField.getPassword());
			boolean keyMissing = fieldText.isEmpty();
			// Providers whose apiKeyConsoleUrl is null never show the link, even with no key.
			if (keyMissing && console != null) {
				apiKeyHint.setText("<html><span style='color:#a55'>No API key set.</span> "
						+ "<a href='" + console + "'>Get one for " + p.displayName() + "</a></html>");
				apiKeyHint.setVisible(true);
			} else {
				apiKeyHint.setText(" ");
				apiKeyHint.setVisible(false);
			}
		};
		apiKeyField.addFocusListener(new FocusAdapter() {
			@Override public void focusLost(FocusEvent e) { refreshApiKeyHint.run(); }
			@Override public void focusGained(FocusEvent e) { refreshApiKeyHint.run(); }
		});

		// Show/hide provider-specific fields and reload the model list.
		Runnable refreshProviderFields = () -> {
			String provider = normalizeProvider((String) providerCombo.getSelectedItem());
			// Switching provider discards any key typed for the previous provider and shows the
			// mask or an empty field for the new one.
			apiKeyField.setText(maskedStoredApiKey(prefs, provider));
			// Before loadModels, which keeps the editor's model: the provider's preferred model.
			modelCombo.setSelectedItem(preferredModelForProvider(prefs, provider));
			boolean showOllama = "ollama".equals(provider);
			ollamaBaseUrlLabel.setVisible(showOllama);
			ollamaBaseUrlField.setVisible(showOllama);
			refreshApiKeyHint.run();
			form.revalidate();
			form.repaint();
			// Resize the dialog to fit the rows now shown
			Window w = SwingUtilities.getWindowAncestor(form);
			if (w instanceof JDialog) w.pack();
			loadModels.run();
		};

		providerCombo.addActionListener(e -> refreshProviderFields.run());
		refreshBtn.addActionListener(e -> loadModels.run());
		ollamaBaseUrlField.addFocusListener(new FocusAdapter() {
			@Override public void focusLost(FocusEvent e) {
				// Reload models when the user leaves the Ollama URL field (e.g. after changing host)
				if ("ollama".equals(normalizeProvider((String) providerCombo.getSelectedItem()))) {
					loadModels.run();
				}
			}
		});

		// Sets up fields for the initial provider and starts the first model fetch before the
		// dialog is built.
		refreshProviderFields.run();

		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		content.add(form, BorderLayout.CENTER);

		JOptionPane optionPane = new JOptionPane(
				content,
				JOptionPane.PLAIN_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION,
				null,
				new Object[] {"Create Chat", "Cancel"},
				"Create Chat");

		JDialog dialog = optionPane.createDialog(parent, "New Chat Session");
		dialog.setModal(true);
		dialog.setResizable(false);
		// The minimum size alone may not stick after pack, so the size is also raised to at least
		// 400x320 explicitly.
		dialog.setMinimumSize(new Dimension(400, 320));
		dialog.pack();
		if (dialog.getWidth() < 400 || dialog.getHeight() < 320) {
			dialog.setSize(Math.max(400, dialog.getWidth()), Math.max(320, dialog.getHeight()));
		}
		dialog.setLocationRelativeTo(parent);

		while (true) {
			// Clears the previous press so a value left over from an earlier round is not read
			// again after this setVisible returns.
			optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
			dialog.setVisible(true);

			Object selected = optionPane.getValue();
			// Cancel, the close box and any other value all count as cancel.
			if (!"Create Chat".equals(selected)) {
				return null;
			}

			String title = trimToNull(titleField.getText());
			if (title == null) {
				JOptionPane.showMessageDialog(dialog, "Chat name is required.", "New Chat Session", JOptionPane.WARNING_MESSAGE);
				continue;
			}
			// Compared trimmed and ignoring case, so "Notes " clashes with an existing "notes".
			if (containsTitle(existingTitles, title)) {
				JOptionPane.showMessageDialog(dialog, "A chat with that name already exists.", "New Chat Session", JOptionPane.WARNING_MESSAGE);
				continue;
			}

			// Raw combo value; SessionConfig normalises it.
			String provider = (String) providerCombo.getSelectedItem();
			String model = (String) modelCombo.getEditor().getItem();
			String apiKeyInput = new String(apiKeyField.getPassword());
			boolean hasStoredKey = hasStoredApiKey(prefs, provider);
			// Keeping applies only when a stored key exists and the field still holds exactly the
			// mask; any edit is treated as a new key.
			boolean keepExistingApiKey = hasStoredKey && MASKED_API_KEY.equals(apiKeyInput);
			String effectiveApiKey = keepExistingApiKey ? resolveStoredApiKey(prefs, provider) : apiKeyInput;

			ProviderValidator.ValidationResult validation = runValidation(dialog, provider, model, effectiveApiKey, ollamaBaseUrlField.getText());

			// A null result from a timeout or an interrupt is accepted like a success.
			if (validation == null || validation.success) {
				return new SessionConfig(title, provider, model,
						keepExistingApiKey ? null : apiKeyInput,
						keepExistingApiKey,
						ollamaBaseUrlField.getText());
			}

			// After the error the loop reopens the dialog for correction.
			JOptionPane.showMessageDialog(dialog, validation.message, "Validation Failed", JOptionPane.ERROR_MESSAGE);
		}
	}

	// Browse to the provider's API-key console. Silent on failure.
	private static void openApiKeyConsole(String provider) {
		// Uses the provider's console URL; providers without one do nothing.
		String url = Provider.fromId(provider).apiKeyConsoleUrl();
		if (url == null) return;
		try {
			Desktop.getDesktop().browse(URI.create(url));
		} catch (Exception ignored) {
			// No browser available - ignore
		}
	}

	public static String defaultModelForProvider(String provider) {
		// Names outside the known ids are normalised first; whatever still matches no branch gets
		// the final default.
		String normalized = normalizeProvider(provider);
		if ("openai".equals(normalized))     return "gpt-5.5";
		if ("gemini".equals(normalized))     return "gemini-2.5-flash";
		if ("mistral".equals(normalized))    return "mistral-large-latest";
		if ("deepseek".equals(normalized))   return "deepseek-pro";
		if ("ollama".equals(normalized))     return "gemma4:31b";
		if ("openrouter".equals(normalized)) return "google/gemini-2.5-flash";
		if ("anthropic".equals(normalized))  return "claude-sonnet-4-6";
		return "gpt-5.5";
	}

	/**
	 * A saved per-provider model wins when non-blank after trimming; otherwise the built-in
	 * default.
	 */
	static String preferredModelForProvider(AppPreferences prefs, String provider) {
		if (prefs != null) {
			String stored = trimToNull(prefs.getAgentModelForProvider(provider));
			if (stored != null) {
				return stored;
			}
		}
		return defaultModelForProvider(provider);
	}

	private static JPanel buildForm(JTextField titleField,
									JComboBox<String> providerCombo,
									JComboBox<String> modelCombo,
									JButton refreshBtn,
									JPasswordField apiKeyField,
									JLabel apiKeyHint,
									JLabel ollamaBaseUrlLabel,
									JTextField ollamaBaseUrlField) {
		JPanel grid = new JPanel(new GridBagLayout());
		// Shared constraints: addRow clones them for each cell and advances gridy, so rows appear
		// in call order.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 0, 10, 10);

		// Model row: combo + refresh button in a BorderLayout panel
		JPanel modelPanel = new JPanel(new BorderLayout(4, 0));
		modelPanel.add(modelCombo, BorderLayout.CENTER);
		modelPanel.add(refreshBtn, BorderLayout.EAST);

		addRow(grid, gbc, "Name:", titleField);
		addRow(grid, gbc, "Provider:", providerCombo);
		addRow(grid, gbc, "Model:", modelPanel);
		addRow(grid, gbc, "API Key:", apiKeyField);
		// A blank label keeps the hint in the field column, directly under the key field.
		addRow(grid, gbc, new JLabel(""), apiKeyHint);
		addRow(grid, gbc, ollamaBaseUrlLabel, ollamaBaseUrlField);

		JPanel wrapper = new JPanel();
		wrapper.setLayout(new BoxLayout(wrapper, BoxLayout.Y_AXIS));
		wrapper.add(grid);
		// Glue absorbs extra height so the grid stays at the top when the dialog is taller than
		// the form.
		wrapper.add(Box.createVerticalGlue());
		return wrapper;
	}

	private static void addRow(JPanel panel, GridBagConstraints gbc, String label, JComponent field) {
		addRow(panel, gbc, new JLabel(label), field);
	}

	private static void addRow(JPanel panel, GridBagConstraints gbc, JLabel label, JComponent field) {
		// Cloning keeps label-specific settings from leaking into the shared constraints used by
		// later rows.
		GridBagConstraints labelConstraints = (GridBagConstraints) gbc.clone();
		labelConstraints.gridx = 0;
		labelConstraints.weightx = 0;
		labelConstraints.fill = GridBagConstraints.NONE;
		panel.add(label, labelConstraints);

		GridBagConstraints fieldConstraints = (GridBagConstraints) gbc.clone();
		fieldConstraints.gridx = 1;
		// Only the field column takes extra width and fills horizontally; labels stay at their
		// natural size.
		fieldConstraints.weightx = 1;
		fieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		panel.add(field, fieldConstraints);

		// Advancing here is what places the next addRow call on a new row.
		gbc.gridy++;
	}

	private static String maskedStoredApiKey(AppPreferences prefs, String provider) {
		// The field gets the mask or an empty string, never the stored key text.
		return hasStoredApiKey(prefs, provider) ? MASKED_API_KEY : "";
	}

	private static boolean hasStoredApiKey(AppPreferences prefs, String provider) {
		if (prefs == null) {
			return false;
		}
		AgentSettings.ApiKeySelection selection = AgentSettings.resolveApiKeySelection(prefs, provider);
		// A stored key that is only whitespace counts as absent, so no mask is shown for it.
		return selection.apiKey != null && !selection.apiKey.trim().isEmpty();
	}

	private static String normalizeProvider(String provider) {
		// Canonicalises a provider name by round-tripping it through Provider, so comparisons
		// against ids like "ollama" match.
		return Provider.fromId(provider).id();
	}

	// Returns the actual API key to use - reads the stored value when the field shows the mask.
	private static String resolveEffectiveApiKey(AppPreferences prefs, String provider, JPasswordField field) {
		String input = new String(field.getPassword());
		// Without prefs the mask is never placed in the field, so it is returned as typed.
		if (MASKED_API_KEY.equals(input) && prefs != null) {
			return resolveStoredApiKey(prefs, provider);
		}
		return input;
	}

	private static String trimToNull(String value) {
		if (value == null) {
			return null;
		}
		String trimmed = value.trim();
		return trimmed.isEmpty() ? null : trimmed;
	}

	private static String nullToEmpty(String value) {
		return value != null ? value : "";
	}

	// Runs ProviderValidator on a daemon thread while showing a wait cursor on the dialog.
	// Times out after 12 seconds - returns null (treated as pass) rather than hanging the UI.
	private static ProviderValidator.ValidationResult runValidation(JDialog dialog,
												  String provider, String model,
												  String apiKey, String ollamaBaseUrl) {
		dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		AtomicReference<ProviderValidator.ValidationResult> ref = new AtomicReference<>();
		// The result is passed back through ref because the worker and the calling thread both
		// touch it.
		Thread t = new Thread(() -> ref.set(ProviderValidator.validate(provider, model, apiKey, ollamaBaseUrl)),
				"provider-validation");
		// Daemon, so a validator still running after the wait cannot keep the JVM alive.
		t.setDaemon(true);
		t.start();
		try {
			// Blocks the caller for up to 12 seconds; afterwards ref holds whatever the worker has
			// set so far, possibly null.
			t.join(12_000);
		} catch (InterruptedException ignored) {
			// Restores the interrupt flag, then falls through and returns the current, possibly
			// null, result.
			Thread.currentThread().interrupt();
		}
		dialog.setCursor(Cursor.getDefaultCursor());
		return ref.get();
	}

	// Returns the actual stored API key (not masked).
	private static String resolveStoredApiKey(AppPreferences prefs, String provider) {
		if (prefs == null) {
			return null;
		}
		AgentSettings.ApiKeySelection sel = AgentSettings.resolveApiKeySelection(prefs, provider);
		// Unlike hasStoredApiKey, this tolerates a null selection and returns the key unfiltered,
		// even if blank.
		return sel != null ? sel.apiKey : null;
	}

	private static boolean containsTitle(Collection<String> existingTitles, String title) {
		if (existingTitles == null || title == null) {
			return false;
		}
		String normalized = title.trim();
		for (String existing : existingTitles) {
			// Null entries are skipped; both sides are trimmed and compared ignoring case.
			if (existing != null && normalized.equalsIgnoreCase(existing.trim())) {
				return true;
			}
		}
		return false;
	}
}
