package org.daldaren.event.db;

import java.util.Objects;

/**
 * A registered event type of a store.
 *
 * @param id       the integer key
 * @param uri      uri of the type
 * @param label    human-readable name shown to users, never {@code null}
 * @param severity severity of the type
 *                 (see {@link EventQuery#SEVERITY_INFO} and related constants)
 */
public record EventType(int id, String uri, String label, int severity) {

	public EventType {
		// The label must not be null, so toString and display code can use it without a check; the
		// uri may be null.
		Objects.requireNonNull(label, "null event type label");
	}

	@Override
	public String toString() {
		return label + " (" + uri + ", severity " + severity + ")";
	}
}
