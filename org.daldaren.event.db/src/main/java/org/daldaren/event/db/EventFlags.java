package org.daldaren.event.db;

/**
 * The bits of the {@link Event#flags} column.
 */
public final class EventFlags {

	/** A hidden event is stored but omitted from the default views. */
	public static final int HIDDEN = 1;

	/** A milestone event; {@link Event#milestoneLabel} names it. */
	public static final int MILESTONE = 2;

	/** Marks a return event. */
	public static final int RETURN_EVENT = 4;

	/** Marks an event that is not returned. */
	public static final int NO_RETURN = 8;

	private EventFlags() {
	}

	/** @return {@code true} when {@code flag} is set in {@code flags} */
	public static boolean isSet(int flags, int flag) {
		// Any shared bit counts, so passing a mask such as 12 is true when either bit 4 or bit 8
		// is set.
		return (flags & flag) != 0;
	}

	/** @return {@code flags} with {@code flag} set or cleared */
	public static int set(int flags, int flag, boolean value) {
		// The flag is cleared with its complement, so clearing 2 from 3 gives 1.
		return value ? (flags | flag) : (flags & ~flag);
	}
}
