package org.daldaren.event.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Immutable description of how stored events are filtered and sorted.
 *
 * <p>Each instance builds its WHERE and ORDER BY clauses from fixed fragments:
 * the sort column is an enum and the text filter only ever reaches SQL through
 * bound parameters, so no caller-provided text is interpolated into the query
 * strings.
 */
public final class EventQuery {

	/** Severities are grouped into importance classes in steps of 100. */
	public static final int SEVERITY_STEP = 100;

	/** The start of the {@code info} importance class. */
	public static final int SEVERITY_INFO = 600;

	/** The start of the {@code warning} importance class. */
	public static final int SEVERITY_WARNING = 700;

	/** The default filter, sorted by {@link EventColumn#ORDINAL}. */
	public static final EventQuery DEFAULT =
			new EventQuery(false, false, false, false, false, false, null, EventColumn.ORDINAL, false);

	private final boolean hideInfoEvents;
	private final boolean hideWarningEvents;
	private final boolean hideReturnEvents;
	private final boolean showHiddenEvents;
	private final boolean showOnlyMilestones;
	private final boolean showOnlyActiveEvents;
	private final String textFilter;
	private final EventColumn sortColumn;
	private final boolean ascending;

	private EventQuery(boolean hideInfoEvents,
			boolean hideWarningEvents,
			boolean hideReturnEvents,
			boolean showHiddenEvents,
			boolean showOnlyMilestones,
			boolean showOnlyActiveEvents,
			String textFilter,
			EventColumn sortColumn,
			boolean ascending) {
		this.hideInfoEvents = hideInfoEvents;
		this.hideWarningEvents = hideWarningEvents;
		this.hideReturnEvents = hideReturnEvents;
		this.showHiddenEvents = showHiddenEvents;
		this.showOnlyMilestones = showOnlyMilestones;
		this.showOnlyActiveEvents = showOnlyActiveEvents;
		this.textFilter = textFilter;
		// The sort column must never be null, because orderByClause reads its SQL fragment
		// unconditionally.
		this.sortColumn = Objects.requireNonNull(sortColumn, "null sort column");
		this.ascending = ascending;
	}

	public EventQuery hideInfoEvents(boolean value) {
		return new EventQuery(value, hideWarningEvents, hideReturnEvents, showHiddenEvents,
				showOnlyMilestones, showOnlyActiveEvents, textFilter, sortColumn, ascending);
	}

	public EventQuery hideWarningEvents(boolean value) {
		return new EventQuery(hideInfoEvents, value, hideReturnEvents, showHiddenEvents,
				showOnlyMilestones, showOnlyActiveEvents, textFilter, sortColumn, ascending);
	}

	public EventQuery hideReturnEvents(boolean value) {
		return new EventQuery(hideInfoEvents, hideWarningEvents, value, showHiddenEvents,
				showOnlyMilestones, showOnlyActiveEvents, textFilter, sortColumn, ascending);
	}

	public EventQuery showHiddenEvents(boolean value) {
		return new EventQuery(hideInfoEvents, hideWarningEvents, hideReturnEvents, value,
				showOnlyMilestones, showOnlyActiveEvents, textFilter, sortColumn, ascending);
	}

	public EventQuery showOnlyMilestones(boolean value) {
		return new EventQuery(hideInfoEvents, hideWarningEvents, hideReturnEvents, showHiddenEvents,
				value, showOnlyActiveEvents, textFilter, sortColumn, ascending);
	}

	public EventQuery showOnlyActiveEvents(boolean value) {
		return new EventQuery(hideInfoEvents, hideWarningEvents, hideReturnEvents, showHiddenEvents,
				showOnlyMilestones, value, textFilter, sortColumn, ascending);
	}

	/** Limits results to events whose tag, message or source name contains the text (case-insensitive). */
	public EventQuery textFilter(String value) {
		// Blank input clears the filter, and the filter is trimmed, so " x " and "x" give equal
		// queries.
		String filter = (value == null || value.isBlank()) ? null : value.trim();
		return new EventQuery(hideInfoEvents, hideWarningEvents, hideReturnEvents, showHiddenEvents,
				showOnlyMilestones, showOnlyActiveEvents, filter, sortColumn, ascending);
	}

	public EventQuery sort(EventColumn column, boolean ascending) {
		return new EventQuery(hideInfoEvents, hideWarningEvents, hideReturnEvents, showHiddenEvents,
				showOnlyMilestones, showOnlyActiveEvents, textFilter, column, ascending);
	}

	public boolean isHideInfoEvents() {
		return hideInfoEvents;
	}

	public boolean isHideWarningEvents() {
		return hideWarningEvents;
	}

	public boolean isHideReturnEvents() {
		return hideReturnEvents;
	}

	public boolean isShowHiddenEvents() {
		return showHiddenEvents;
	}

	public boolean isShowOnlyMilestones() {
		return showOnlyMilestones;
	}

	public boolean isShowOnlyActiveEvents() {
		return showOnlyActiveEvents;
	}

	/** @return the text filter or {@code null} when not set */
	public String getTextFilter() {
		return textFilter;
	}

	public EventColumn getSortColumn() {
		return sortColumn;
	}

	public boolean isAscending() {
		return ascending;
	}

	/** @return the WHERE clause including the keyword, or an empty string */
	String whereClause() {
		List<String> conditions = conditions();
		if (conditions.isEmpty())
			return "";
		return " WHERE " + String.join(" AND ", conditions);
	}

	/** @return the positional parameters bound to the placeholders of {@link #whereClause()} */
	List<Object> parameters() {
		// The three copies match the three placeholders that conditions() adds, in the same order
		// as tag, message and source name.
		List<Object> parameters = new ArrayList<>(3);
		if (textFilter != null) {
			// The filter is lowercased to match the lower(...) on the column side; for example,
			// "50%" becomes the pattern "%50\%%".
			String pattern = "%" + escapeLike(textFilter.toLowerCase()) + "%";
			parameters.add(pattern);
			parameters.add(pattern);
			parameters.add(pattern);
		}
		return parameters;
	}

	/** Escapes LIKE wildcards and the escape character itself for {@code ESCAPE '\'}. */
	private static String escapeLike(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); ++i) {
			char c = s.charAt(i);
			// Backslash is escaped as well, because it is the ESCAPE character declared in the
			// LIKE clauses.
			if (c == '%' || c == '_' || c == '\\')
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	private List<String> conditions() {
		List<String> conditions = new ArrayList<>(7);
		if (!showHiddenEvents)
			conditions.add("(e.flags & " + EventFlags.HIDDEN + ") = 0");
		if (showOnlyMilestones)
			conditions.add("(e.flags & " + EventFlags.MILESTONE + ") <> 0");
		if (hideReturnEvents)
			conditions.add("(e.flags & " + EventFlags.RETURN_EVENT + ") = 0");
		if (showOnlyActiveEvents) {
			// The two flags are combined into the mask 12, so an active event has neither flag and
			// no return link in either direction.
			conditions.add("(e.flags & " + (EventFlags.NO_RETURN | EventFlags.RETURN_EVENT) + ") = 0"
					+ " AND e.return_of = 0 AND e.returned_by = 0");
		}
		if (hideInfoEvents)
			conditions.add(outsideSeverityClass(SEVERITY_INFO));
		if (hideWarningEvents)
			conditions.add(outsideSeverityClass(SEVERITY_WARNING));
		if (textFilter != null) {
			// coalesce turns a null column into an empty string, so null values cannot match and
			// do not make the OR unknown.
			conditions.add("(lower(coalesce(e.tag,'')) LIKE ? ESCAPE '\\'"
					+ " OR lower(coalesce(e.message,'')) LIKE ? ESCAPE '\\'"
					+ " OR lower(coalesce(e.source_name,'')) LIKE ? ESCAPE '\\')");
		}
		return conditions;
	}

	private static String outsideSeverityClass(int severity) {
		// The importance class is half-open; for example, 600 excludes severities 600 through 699.
		return "NOT (e.severity >= " + severity + " AND e.severity < " + (severity + SEVERITY_STEP) + ")";
	}

	/** @return the ORDER BY clause, always with a stable {@code e.id} tie-breaker */
	String orderByClause() {
		String direction = ascending ? " ASC" : " DESC";
		StringBuilder sb = new StringBuilder(" ORDER BY ");
		// Multi-term columns are split at commas, so that ORDINAL produces "e.ordinal IS NULL
		// DESC, e.ordinal DESC".
		for (String term : sortColumn.sql().split(","))
			sb.append(term.trim()).append(direction).append(", ");
		// The e.id tie-breaker makes the order total, so equal sort keys still come back in a
		// repeatable order.
		sb.append("e.id").append(direction);
		return sb.toString();
	}

	@Override
	public int hashCode() {
		// All the fields take part, so equal queries can serve as cache or map keys.
		return Objects.hash(hideInfoEvents, hideWarningEvents, hideReturnEvents, showHiddenEvents,
				showOnlyMilestones, showOnlyActiveEvents, textFilter, sortColumn, ascending);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof EventQuery))
			return false;
		EventQuery other = (EventQuery) obj;
		return hideInfoEvents == other.hideInfoEvents
				&& hideWarningEvents == other.hideWarningEvents
				&& hideReturnEvents == other.hideReturnEvents
				&& showHiddenEvents == other.showHiddenEvents
				&& showOnlyMilestones == other.showOnlyMilestones
				&& showOnlyActiveEvents == other.showOnlyActiveEvents
				&& Objects.equals(textFilter, other.textFilter)
				&& sortColumn == other.sortColumn
				&& ascending == other.ascending;
	}

	@Override
	public String toString() {
		// Only the SQL clauses are shown; the bound filter text does not appear.
		return "EventQuery[" + whereClause() + orderByClause() + "]";
	}
}
