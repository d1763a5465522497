package org.cytoscape.cychat.internal.ui;

/**
 * Holds the metadata (not message transcript) for one chat session.
 */
public final class SessionItem {

	public final String id;
	public String title;
	public String provider;
	public String model;

	public SessionItem(String id, String title, String provider, String model) {
		this.id = id;
		this.title = title;
		this.provider = provider;
		this.model = model;
	}

	@Override
	public String toString() {
		// This is the text the combo shows, so a null title shows the id instead.
		return title != null ? title : id;
	}
}
