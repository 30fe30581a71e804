/*
 * Collects the fields of an Event through chained setters, each of which overwrites one value and
 * returns the same builder. build() then passes the current values to the Event constructor.
 * Event.toBuilder() fills every event field, so copying an event and changing a few values goes
 * through here. The type uri and label are held next to the event fields but are not handed to
 * Event; they can only be read through the accessors below. The builder stays mutable, so build()
 * may be called again after further changes to get another event.
 */
package org.daldaren.event.db;

/**
 * Fluent builder for {@link Event}s.
 *
 * <p>Besides the event fields, the builder also captures a type <em>uri</em>
 * and <em>label</em>, set through {@link #type(String, String, int)}.
 */
public final class EventBuilder {

	/**
	 * Unset references start at Event.NO_ID and the type starts at Event.NO_TYPE, so a fresh
	 * builder yields an event whose isReturned() and hasType() are both false.
	 */
	private long id = Event.NO_ID;
	private Integer ordinal;
	private double time;
	private int typeId = Event.NO_TYPE;
	private String typeUri;
	private String typeLabel;
	private Integer typeNumber;
	private int severity;
	private String sourceName;
	private String tag;
	private String message;
	private String label;
	private String description;
	private int flags;
	private String milestoneLabel;
	private long returnOf = Event.NO_ID;
	private long returnedBy = Event.NO_ID;
	private Double returnTime;

	public EventBuilder id(long id) {
		this.id = id;
		return this;
	}

	public EventBuilder ordinal(Integer ordinal) {
		this.ordinal = ordinal;
		return this;
	}

	public EventBuilder time(double time) {
		this.time = time;
		return this;
	}

	/** Sets the type by stored id. */
	public EventBuilder typeId(int typeId) {
		this.typeId = typeId;
		return this;
	}

	/** Sets the type uri and label together with the severity. */
	public EventBuilder type(String uri, String label, int severity) {
		// This also sets the severity, so whichever of type() and severity() is called last
		// decides the built value.
		this.typeUri = uri;
		this.typeLabel = label;
		this.severity = severity;
		return this;
	}

	public EventBuilder typeNumber(Integer typeNumber) {
		this.typeNumber = typeNumber;
		return this;
	}

	public EventBuilder severity(int severity) {
		this.severity = severity;
		return this;
	}

	public EventBuilder sourceName(String sourceName) {
		this.sourceName = sourceName;
		return this;
	}

	public EventBuilder tag(String tag) {
		this.tag = tag;
		return this;
	}

	public EventBuilder message(String message) {
		this.message = message;
		return this;
	}

	public EventBuilder label(String label) {
		this.label = label;
		return this;
	}

	public EventBuilder description(String description) {
		this.description = description;
		return this;
	}

	public EventBuilder flags(int flags) {
		// Replaces the whole bit set, so calling this after hidden() or milestone() drops the bits
		// those calls set.
		this.flags = flags;
		return this;
	}

	public EventBuilder flag(int flag, boolean value) {
		// Changes only the given bits: starting from flags 0, hidden(true) gives 1,
		// milestone(true) then gives 3, and hidden(false) then gives 2.
		this.flags = EventFlags.set(this.flags, flag, value);
		return this;
	}

	public EventBuilder hidden(boolean hidden) {
		return flag(EventFlags.HIDDEN, hidden);
	}

	public EventBuilder milestone(boolean milestone) {
		return flag(EventFlags.MILESTONE, milestone);
	}

	public EventBuilder returnEvent(boolean returnEvent) {
		return flag(EventFlags.RETURN_EVENT, returnEvent);
	}

	public EventBuilder noReturn(boolean noReturn) {
		return flag(EventFlags.NO_RETURN, noReturn);
	}

	public EventBuilder milestoneLabel(String milestoneLabel) {
		this.milestoneLabel = milestoneLabel;
		return this;
	}

	public EventBuilder returnOf(long returnOf) {
		this.returnOf = returnOf;
		return this;
	}

	public EventBuilder returnedBy(long returnedBy) {
		this.returnedBy = returnedBy;
		return this;
	}

	public EventBuilder returnTime(Double returnTime) {
		this.returnTime = returnTime;
		return this;
	}

	/* ---- accessors ---- */

	public double time() {
		return time;
	}

	public String typeUri() {
		return typeUri;
	}

	public String typeLabel() {
		return typeLabel;
	}

	public int severity() {
		return severity;
	}

	/**
	 * Builds the immutable {@link Event}. The id is {@link Event#NO_ID} unless
	 * set.
	 */
	public Event build() {
		return new Event(id, ordinal, time, typeId, typeNumber, severity, sourceName, tag, message,
				label, description, flags, milestoneLabel, returnOf, returnedBy, returnTime);
	}
}
