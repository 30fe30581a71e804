package org.daldaren.event.db;

/**
 * One row of the event log.
 *
 * <p>A plain, immutable data carrier. Missing event references use
 * {@link #NO_ID}; the optional numbers are boxed and {@code null} when unset.
 *
 * @param id          event id (primary key)
 * @param ordinal     nullable running number
 * @param time        event time
 * @param typeId      {@link EventType} id, or {@link #NO_TYPE} when untyped
 * @param typeNumber  optional numeric sub-type
 * @param severity    severity the event was raised with
 * @param sourceName  display name of the source
 * @param tag         event tag
 * @param message     event message
 * @param label       event label
 * @param description event description
 * @param flags       bit set, see {@link EventFlags}
 * @param milestoneLabel milestone label
 * @param returnOf    id of the event this event returns, or {@link #NO_ID}
 * @param returnedBy  id of the event that ends this event, or {@link #NO_ID}
 * @param returnTime  nullable time at which this event returned, else {@code null}
 */
public record Event(
		long id,
		Integer ordinal,
		double time,
		int typeId,
		Integer typeNumber,
		int severity,
		String sourceName,
		String tag,
		String message,
		String label,
		String description,
		int flags,
		String milestoneLabel,
		long returnOf,
		long returnedBy,
		Double returnTime) {

	/** The id used for "no event". */
	public static final long NO_ID = 0;

	/** The type id used for "no type". */
	public static final int NO_TYPE = 0;

	/**
	 * Tests only the HIDDEN bit, so any other bits set in flags do not affect the result.
	 */
	public boolean isHidden() {
		return EventFlags.isSet(flags, EventFlags.HIDDEN);
	}

	public boolean isMilestone() {
		return EventFlags.isSet(flags, EventFlags.MILESTONE);
	}

	public boolean isReturnEvent() {
		return EventFlags.isSet(flags, EventFlags.RETURN_EVENT);
	}

	public boolean isNoReturn() {
		return EventFlags.isSet(flags, EventFlags.NO_RETURN);
	}

	/** True when this event has been ended by another event, see {@link #returnedBy}. */
	public boolean isReturned() {
		// Relies on NO_ID being 0, so an event whose returnedBy is 0 always counts as not
		// returned.
		return returnedBy != NO_ID;
	}

	/** True when this event refers to an {@link EventType}. */
	public boolean hasType() {
		// Type id 0 is reserved for untyped events, so no stored EventType can be recognised with
		// id 0.
		return typeId != NO_TYPE;
	}

	/**
	 * The most informative text for users: explicit message, then label, then
	 * description, or an empty string.
	 */
	public String displayMessage() {
		// Null and empty text are both skipped, so a message of "" falls through to the label,
		// then to the description.
		if (message != null && !message.isEmpty())
			return message;
		if (label != null && !label.isEmpty())
			return label;
		if (description != null && !description.isEmpty())
			return description;
		// An empty string rather than null, so callers can show or concatenate the result without
		// a null check.
		return "";
	}

	/** @return a builder pre-initialized with this event */
	public EventBuilder toBuilder() {
		// Copies every record component, but the builder's typeUri and typeLabel stay null because
		// Event does not carry them.
		return new EventBuilder()
				.id(id).ordinal(ordinal).time(time).typeId(typeId).typeNumber(typeNumber)
				.severity(severity).sourceName(sourceName).tag(tag).message(message)
				.label(label).description(description).flags(flags).milestoneLabel(milestoneLabel)
				.returnOf(returnOf).returnedBy(returnedBy).returnTime(returnTime);
	}
}
