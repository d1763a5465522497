/*
 * Holds one pinned fact in package-visible fields that the constructor fills once.
 */
package org.cytoscape.cychat.internal.context;

import java.time.Instant;

/**
 * A pinned fact with its category, confidence and last update timestamp.
 */
public final class PinnedFact {

    final String fact;
    final String category;
    final double confidence;
    final String updatedAt;

    /**
     * A null fact becomes empty, a null category becomes fact and a null updatedAt becomes the
     * current instant; confidence is stored unchecked.
     */
    PinnedFact(
            final String fact,
            final String category,
            final double confidence,
            final String updatedAt) {
        this.fact = fact == null ? "" : fact;
        this.category = category == null ? "fact" : category;
        this.confidence = confidence;
        this.updatedAt = updatedAt == null ? Instant.now().toString() : updatedAt;
    }
}
