package org.daldaren.event.db;

/**
 * The sortable columns of the event view. Each column picks the underlying
 * SQL expression used in {@code ORDER BY}: the {@code type} column sorts by
 * severity first and only breaks ties with the type id.
 */
public enum EventColumn {
	ID("e.id"),
	/**
	 * Sorts by "IS NULL" first, so that null ordinals go last in ascending order and first in
	 * descending order.
	 */
	ORDINAL("e.ordinal IS NULL, e.ordinal"),
	TIME("e.time"),
	/**
	 * Each comma-separated term gets the sort direction from orderByClause, so both severity and
	 * type id follow ascending.
	 */
	TYPE("e.severity, e.type_id"),
	TYPE_NUMBER("e.type_number"),
	SEVERITY("e.severity"),
	SOURCE_NAME("e.source_name"),
	TAG("e.tag"),
	MESSAGE("e.message"),
	MILESTONE("e.milestone_label"),
	RETURNED("e.returned_by"),
	RETURN_TIME("e.return_time");

	private final String sql;

	private EventColumn(String sql) {
		this.sql = sql;
	}

	/** @return the SQL expression used for ordering */
	public String sql() {
		return sql;
	}
}
