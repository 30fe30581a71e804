/*
 * Persists events, event types and key-value metadata in one SQLite file through a single JDBC
 * connection guarded by a reentrant lock. Stores are obtained only through open, which checks the
 * schema version, creates the tables when writable and loads the event-type cache; after close,
 * calls that need the connection fail with an EventStoreException. Multi-row writes such as
 * insert, delete and flag updates run in explicit transactions. Insert interns type URIs and pairs
 * started and return events by source and ordinal. Most writes then advance a modification counter
 * and notify listeners. Reads build SQL from an EventQuery's clauses and parameters and map rows
 * back to Event objects in a fixed column order.
 */
package org.daldaren.event.db;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

/**
 * An event store backed by a single SQLite database file.
 */
public class EventStore implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventStore.class);

    /**
     * Stored in SQLite's user_version; files stamped with a higher number are refused at open, and
     * writable opens stamp this value.
     */
    public static final int SCHEMA_VERSION = 1;

    /**
     * Key under which trim accumulates the total number of deleted events as a decimal string.
     */
    public static final String META_DISCARDED_EVENTS = "discardedEvents";
    /**
     * Key holding the baseline event id as a decimal string; the entry is removed when that event
     * is deleted or the store is cleared.
     */
    public static final String META_BASELINE = "baselineEvent";
    public static final String META_NAME = "name";

    /**
     * Executed in order on every writable open; the IF NOT EXISTS clauses make reruns harmless,
     * and the tables come before the indexes that reference them. In the event table, return_of
     * and returned_by hold the id of the paired event or 0 for none, flags bit 2 is what the
     * queries below treat as the milestone marker and bit 4 as the return-event marker.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE IF NOT EXISTS event_meta (key TEXT PRIMARY KEY NOT NULL,value TEXT)",
            "CREATE TABLE IF NOT EXISTS event_type (id INTEGER PRIMARY KEY AUTOINCREMENT,uri TEXT UNIQUE,label TEXT NOT NULL,severity INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS event ("
          + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
          + "ordinal INTEGER,"
          + "time REAL NOT NULL,"
          + "type_id INTEGER NOT NULL DEFAULT 0,"
          + "type_number INTEGER,"
          + "severity INTEGER NOT NULL DEFAULT 0,"
          + "source_name TEXT,"
          + "tag TEXT,"
          + "message TEXT,"
          + "label TEXT,"
          + "description TEXT,"
          + "flags INTEGER NOT NULL DEFAULT 0,"
          + "milestone_label TEXT,"
          + "return_of INTEGER NOT NULL DEFAULT 0,"
          + "returned_by INTEGER NOT NULL DEFAULT 0,"
          + "return_time REAL)",
            "CREATE INDEX IF NOT EXISTS event_time_idx ON event(time, id)",
            "CREATE INDEX IF NOT EXISTS event_pairing_idx ON event(source_name, ordinal)",
            "CREATE INDEX IF NOT EXISTS event_source_idx ON event(source_name, id)",
            "CREATE INDEX IF NOT EXISTS event_severity_idx ON event(severity)",
            "CREATE INDEX IF NOT EXISTS event_flags_idx ON event(flags)",
            "CREATE INDEX IF NOT EXISTS event_ordinal_idx ON event(ordinal)"
    };

    /**
     * All columns of an event in the order matching {@link #readEvent(ResultSet)}.
     */
    private static final String COLUMNS =
            "e.id, e.ordinal, e.time, e.type_id, e.type_number, e.severity, e.source_name, e.tag, e.message, e.label, " +
            "e.description, e.flags, e.milestone_label, e.return_of, e.returned_by, e.return_time";

    /**
     * Always absolute, because open converts it before construction; it appears in every error
     * message.
     */
    private final Path file;
    private final boolean readOnly;

    /**
     * Guards the connection and both type maps; reentrant so that trim can call size and
     * getDiscardedEventCount, and a forEach consumer can call back into the store on the same
     * thread.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Advanced only by fireChanged, so it counts notified changes; read without the lock.
     */
    private final AtomicLong modificationCounter = new AtomicLong();
    /**
     * Copy-on-write so listeners may be added or removed while fireChanged iterates over a
     * snapshot.
     */
    private final CopyOnWriteArrayList<EventStoreListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * In-memory mirror of the event_type table, filled by loadEventTypes and extended by
     * internEventType; typesByUri lets inserts resolve a URI without a query.
     */
    private final Map<Integer, EventType> typesById = new HashMap<>();
    private final Map<String, EventType> typesByUri = new HashMap<>();

    /**
     * Null once closed; assertOpen checks it under the lock before each database access.
     */
    private Connection connection;

    /**
     * Private so that stores are created only through open, which guarantees that doOpen has run.
     */
    private EventStore(Path file, boolean readOnly) {
        this.file = file;
        this.readOnly = readOnly;
    }

    /**
     * Opens an existing event store for writing or creates a new one.
     */
    public static EventStore open(Path file) throws EventStoreException {
        return open(file, false);
    }

    /**
     * Opens an event store.
     *
     * @param readOnly open the store without write access; fails if the file does
     *                 not exist.
     */
    public static EventStore open(Path file, boolean readOnly) throws EventStoreException {
        Objects.requireNonNull(file, "null event store file");
        // The path is made absolute here so error messages and the SQLite URL name the same fixed
        // file.
        EventStore store = new EventStore(file.toAbsolutePath(), readOnly);
        store.doOpen();
        return store;
    }

    /**
     * Connects, validates and prepares the store. Any failure closes the partly opened connection;
     * EventStoreExceptions from the checks pass through unchanged and everything else is wrapped.
     */
    private void doOpen() throws EventStoreException {
        try {
            if (readOnly) {
                // A read-only open must not create a file, so a missing file is reported before
                // SQLite is touched.
                if (!Files.isRegularFile(file)) {
                    throw new EventStoreException("Event store file does not exist: " + file);
                }
            } else {
                Path parent = file.getParent();
                if (parent != null) {
                    // Writable opens create missing parent directories so that SQLite can create
                    // the database file.
                    Files.createDirectories(parent);
                }
            }
            SQLiteConfig config = new SQLiteConfig();
            config.setReadOnly(readOnly);
            if (!readOnly) {
                // Journal and sync settings are applied only when writing is allowed; WAL lets
                // readers on other connections proceed alongside a writer.
                config.setJournalMode(SQLiteConfig.JournalMode.WAL);
                config.setSynchronous(SQLiteConfig.SynchronousMode.NORMAL);
            }
            config.enforceForeignKeys(false);
            SQLiteDataSource ds = new SQLiteDataSource(config);
            ds.setUrl("jdbc:sqlite:" + file);
            connection = ds.getConnection();
            // Autocommit is the baseline state; the transactional writes switch it off temporarily
            // and restore whatever value they found.
            connection.setAutoCommit(true);
            // Runs for read-only opens too, so a read-only store also refuses files stamped by a
            // newer schema.
            checkSchemaVersion();
            if (!readOnly) {
                initializeSchema();
            }
            // Loaded after schema creation so that a brand-new writable file already has its
            // event_type table.
            loadEventTypes();
        } catch (EventStoreException e) {
            closeQuietly();
            throw e;
        } catch (Exception e) {
            closeQuietly();
            throw new EventStoreException("Failed to open event store " + file, e);
        }
    }

    /**
     * Creates any missing tables and indexes; rows that already exist are left untouched.
     */
    private void initializeSchema() throws SQLException {
        try (Statement s = connection.createStatement()) {
            for (String ddl : SCHEMA) {
                s.execute(ddl);
            }
            // The user version is written each time a writable store opens, after
            // checkSchemaVersion has rejected files stamped by a newer version. Read-only opens of
            // files that were never stamped read 0.
            s.execute("PRAGMA user_version = " + SCHEMA_VERSION);
        }
    }

    private void checkSchemaVersion() throws SQLException, EventStoreException {
        try (Statement s = connection.createStatement(); ResultSet rs = s.executeQuery("PRAGMA user_version")) {
            int version = rs.next() ? rs.getInt(1) : 0;
            if (version > SCHEMA_VERSION) {
                throw new EventStoreException("Event store " + file + " uses schema version " + version
                        + " which is newer than the supported version " + SCHEMA_VERSION);
            }
        }
    }

    public Path getFile() {
        return file;
    }

    /**
     * @return true if the store was opened without write access
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isOpen() {
        lock.lock();
        // Takes the lock so the answer is consistent with a concurrent close.
        try {
            return connection != null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * A counter that is incremented on all modifications.
     */
    public long getModificationCounter() {
        return modificationCounter.get();
    }

    public void addListener(EventStoreListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EventStoreListener listener) {
        listeners.remove(listener);
    }

    /**
     * Closes the event store.
     */
    @Override
    public void close() {
        // Closing twice is harmless: closeQuietly does nothing once connection is null.
        lock.lock();
        try {
            closeQuietly();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Used by close and by doOpen's failure path; a failing close is logged, not thrown, and
     * connection is cleared regardless so the store counts as closed.
     */
    private void closeQuietly() {
        if (connection == null)
            return;
        try {
            connection.close();
        } catch (SQLException e) {
            LOGGER.warn("Failed to close event store {}", file, e);
        } finally {
            connection = null;
        }
    }

    // ------------------------------------------------------------------
    // Write
    // ------------------------------------------------------------------

    /**
     * Writes events into the event store. Built events receive their database ids.
     *
     * @return the newly persisted events in the order of the given builders
     */
    public List<Event> insert(List<EventBuilder> events) throws EventStoreException {
        // An empty batch returns before the writable and open checks, so it succeeds even on a
        // read-only or closed store.
        if (events.isEmpty())
            return Collections.emptyList();
        // readOnly is final, so this check needs no lock.
        assertWritable();
        lock.lock();
        try {
            assertOpen();
            List<Event> result = new ArrayList<>(events.size());
            // The previous autocommit state is restored in the finally block whether the batch
            // commits or rolls back.
            boolean autoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                try (PreparedStatement ps = connection.prepareStatement(
                        "INSERT INTO event (ordinal, time, type_id, type_number, severity, source_name, tag," +
                        " message, label, description, flags, milestone_label, return_of, returned_by, return_time)" +
                        " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
                    for (EventBuilder builder : events) {
                        // Type URIs are interned inside the same transaction as the rows; builders
                        // without a URI get Event.NO_TYPE.
                        int typeId = builder.typeUri() != null
                                ? internEventType(builder.typeUri(), builder.typeLabel(), builder.severity())
                                : Event.NO_TYPE;
                        // The type id is set on the builder before build so the stored row and the
                        // returned Event agree.
                        Event event = builder.typeId(typeId).build();
                        // setObject is used for the nullable Integer fields, so a null ordinal or
                        // type number is stored as SQL NULL.
                        ps.setObject(1, event.ordinal());
                        ps.setDouble(2, event.time());
                        ps.setInt(3, event.typeId());
                        ps.setObject(4, event.typeNumber());
                        ps.setInt(5, event.severity());
                        ps.setString(6, event.sourceName());
                        ps.setString(7, event.tag());
                        ps.setString(8, event.message());
                        ps.setString(9, event.label());
                        ps.setString(10, event.description());
                        ps.setInt(11, event.flags());
                        ps.setString(12, event.milestoneLabel());
                        ps.setLong(13, event.returnOf());
                        ps.setLong(14, event.returnedBy());
                        // returnTime is a nullable Double; the explicit setNull keeps an absent
                        // return time NULL rather than 0.
                        if (event.returnTime() != null)
                            ps.setDouble(15, event.returnTime());
                        else
                            ps.setNull(15, Types.REAL);
                        ps.executeUpdate();
                        long id;
                        try (ResultSet keys = ps.getGeneratedKeys()) {
                            // The id comes from the event table's AUTOINCREMENT key; 0 is used if
                            // the driver reports no key.
                            id = keys.next() ? keys.getLong(1) : 0;
                        }
                        // The returned Event carries the database id, which pairing needs to keep
                        // an event from matching itself.
                        result.add(event.toBuilder().id(id).build());
                    }
                }
                // pair return events with their started events
                try (Pairing pairing = new Pairing()) {
                    for (int i = 0; i < result.size(); ++i) {
                        Event resolved = pairing.resolve(result.get(i));
                        if (resolved != null)
                            result.set(i, resolved);
                    }
                }
                connection.commit();
            } catch (SQLException | RuntimeException e) {
                rollback();
                throw e;
            } finally {
                connection.setAutoCommit(autoCommit);
            }
            // Listeners are notified after the commit, while the lock is still held.
            fireChanged();
            return result;
        } catch (SQLException e) {
            throw new EventStoreException("Failed to write " + events.size() + " events to " + file, e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Pairs started and return events, both within a single batch and with
     * older events already in the store.
     */
    private class Pairing implements AutoCloseable {

        /**
         * Each statement is prepared once per insert batch, reused for every event and closed
         * together by close.
         */
        private final PreparedStatement findStartedEvent;
        private final PreparedStatement findReturnEvent;
        private final PreparedStatement findStartedEventOfSource;
        private final PreparedStatement markReturned;
        private final PreparedStatement markReturnOf;

        Pairing() throws SQLException {
            // findStartedEvent serves return events with an ordinal, findReturnEvent serves
            // started events with an ordinal, and findStartedEventOfSource serves return events
            // without one.
            findStartedEvent = connection.prepareStatement(counterpartQuery(true, true));
            findReturnEvent = connection.prepareStatement(counterpartQuery(false, true));
            findStartedEventOfSource = connection.prepareStatement(counterpartQuery(true, false));
            // The two updates keep the link symmetric: the started row points to the return row
            // and takes its time, and the return row points back.
            markReturned = connection.prepareStatement("UPDATE event SET returned_by = ?, return_time = ? WHERE id = ?");
            markReturnOf = connection.prepareStatement("UPDATE event SET return_of = ? WHERE id = ?");
        }

        /**
         * Builds the lookup for the newest unpaired candidate of the opposite kind from the same
         * source. For example counterpartQuery(true, false) yields WHERE source_name = ? AND id <
         * ? AND (flags & 4) = 0 AND returned_by = 0 ORDER BY id DESC LIMIT 1, a started event
         * older than the return event that has no return yet. With byOrdinal the ordinal must
         * match and only the event itself is excluded, so the counterpart may also have a higher
         * id.
         */
        private String counterpartQuery(boolean forReturnEvent, boolean byOrdinal) {
            return "SELECT id, time FROM event WHERE source_name = ?" + (byOrdinal ? " AND ordinal = ?" : "")
                    + (byOrdinal ? " AND id <> ?" : " AND id < ?")
                    + " AND (flags & 4) " + (forReturnEvent ? "= 0" : "<> 0")
                    + " AND " + (forReturnEvent ? "returned_by" : "return_of") + " = 0 ORDER BY id DESC LIMIT 1";
        }

        /**
         * @return the event with pairing ids updated or null if no counterpart
         *         was found
         */
        Event resolve(Event event) throws SQLException {
            // Events without a source never pair, since every lookup filters on source_name.
            if (event.sourceName() == null)
                return null;
            boolean isReturn = event.isReturnEvent();
            boolean byOrdinal = event.ordinal() != null;
            // A started event without an ordinal is not looked up here; a later return event
            // without an ordinal may still claim it through findStartedEventOfSource.
            if (!byOrdinal && !isReturn)
                return null;
            PreparedStatement find = byOrdinal
                    ? (isReturn ? findStartedEvent : findReturnEvent)
                    : findStartedEventOfSource;
            // Parameter positions depend on byOrdinal: source, ordinal and id take indexes 1, 2
            // and 3; without an ordinal, source and id take 1 and 2.
            int parameter = 1;
            find.setString(parameter++, event.sourceName());
            if (byOrdinal)
                find.setInt(parameter++, event.ordinal());
            find.setLong(parameter, event.id());
            long otherId;
            double otherTime;
            try (ResultSet rs = find.executeQuery()) {
                if (!rs.next())
                    return null;
                otherId = rs.getLong(1);
                otherTime = rs.getDouble(2);
            }
            // The pair is normalized to started and return ids; the return time is the return
            // event's time, whichever side is being resolved.
            long startedId = isReturn ? otherId : event.id();
            long returnId = isReturn ? event.id() : otherId;
            double returnTime = isReturn ? event.time() : otherTime;
            markReturned.setLong(1, returnId);
            markReturned.setDouble(2, returnTime);
            markReturned.setLong(3, startedId);
            markReturned.executeUpdate();
            markReturnOf.setLong(1, startedId);
            markReturnOf.setLong(2, returnId);
            markReturnOf.executeUpdate();
            // Only the resolved event's own link changes in the returned copy.
            return isReturn
                    ? event.toBuilder().returnOf(startedId).build()
                    : event.toBuilder().returnedBy(returnId).returnTime(returnTime).build();
        }

        @Override
        public void close() throws SQLException {
            // Every statement is closed even if an earlier close fails; the last failure is
            // rethrown afterwards.
            SQLException failure = null;
            for (PreparedStatement ps : List.of(findStartedEvent, findReturnEvent, findStartedEventOfSource,
                    markReturned, markReturnOf)) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    failure = e;
                }
            }
            if (failure != null)
                throw failure;
        }

    }

    /**
     * Convenience for writing a single event.
     */
    public Event insert(EventBuilder event) throws EventStoreException {
        // insert returns one Event per builder, so a successful call yields exactly the single
        // result.
        List<Event> result = insert(List.of(event));
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Returns the event_type id for uri, creating and caching the row when needed. INSERT OR
     * IGNORE relies on the UNIQUE uri column, so an existing type keeps its stored label and
     * severity and the values passed here are ignored; a missing label defaults to the uri. The
     * follow-up SELECT fetches the id either way, and 0 is returned if no row is found. Runs
     * inside insert's transaction, which is why rollback reloads the cache.
     */
    private int internEventType(String uri, String label, int severity) throws SQLException {
        EventType cached = typesByUri.get(uri);
        if (cached != null)
            return cached.id();
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT OR IGNORE INTO event_type (uri, label, severity) VALUES (?,?,?)")) {
            ps.setString(1, uri);
            ps.setString(2, label != null ? label : uri);
            ps.setInt(3, severity);
            ps.executeUpdate();
        }
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT id, uri, label, severity FROM event_type WHERE uri = ?")) {
            ps.setString(1, uri);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    EventType type = new EventType(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getInt(4));
                    typesById.put(type.id(), type);
                    typesByUri.put(type.uri(), type);
                    return type.id();
                }
            }
        }
        return 0;
    }

    /**
     * Sets or clears a flag on the given events.
     */
    public void setFlag(Collection<Long> ids, int flag, boolean value) throws EventStoreException {
        // An empty id collection is a no-op, even on a read-only store.
        if (ids.isEmpty())
            return;
        assertWritable();
        // value selects OR to set the bits or AND NOT to clear them; for flag 2, flags 5 becomes 7
        // when set and 7 becomes 5 when cleared, leaving other bits untouched.
        String sql = value
                ? "UPDATE event SET flags = flags | ? WHERE id = ?"
                : "UPDATE event SET flags = flags & ~? WHERE id = ?";
        executeBatchUpdate(sql, ids, flag);
    }

    /**
     * Sets the milestone label of one event.
     */
    public void setMilestoneLabel(long id, String label) throws EventStoreException {
        // A single autocommitted update; an unknown id changes no row yet still notifies
        // listeners.
        assertWritable();
        lock.lock();
        try {
            assertOpen();
            try (PreparedStatement ps = connection.prepareStatement(
                    "UPDATE event SET milestone_label = ? WHERE id = ?")) {
                ps.setString(1, label);
                ps.setLong(2, id);
                ps.executeUpdate();
            }
            fireChanged();
        } catch (SQLException e) {
            throw new EventStoreException("Failed to set milestone label of event " + id, e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Renumbers the milestone labels in the order of milestone event occurrences.
     */
    public void correctMilestoneLabels() throws EventStoreException {
        assertWritable();
        lock.lock();
        try {
            assertOpen();
            // Milestones are read in the same time-then-id order getMilestones uses, so label n
            // matches the n-th milestone; ids 7 and 11 at time 2.0 and id 10 at time 5.0 get
            // labels 1, 2 and 3.
            List<Long> milestones = new ArrayList<>();
            try (Statement s = connection.createStatement();
                    ResultSet rs = s.executeQuery("SELECT id FROM event WHERE (flags & 2) <> 0 ORDER BY time ASC, id ASC")) {
                while (rs.next())
                    milestones.add(rs.getLong(1));
            }
            boolean autoCommit = connection.getAutoCommit();
            // The renumbering and the cleanup run in one transaction, so a failure leaves the old
            // labels intact.
            connection.setAutoCommit(false);
            try {
                try (PreparedStatement ps = connection.prepareStatement(
                        "UPDATE event SET milestone_label = ? WHERE id = ?")) {
                    for (int i = 0; i < milestones.size(); ++i) {
                        ps.setString(1, Integer.toString(i + 1));
                        ps.setLong(2, milestones.get(i));
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
                // also remove labels eventually left on non-milestone events
                try (Statement s = connection.createStatement()) {
                    // Clears labels on events without the milestone bit, so only flagged events
                    // keep one.
                    s.executeUpdate("UPDATE event SET milestone_label = NULL WHERE (flags & 2) = 0 AND milestone_label IS NOT NULL");
                }
                connection.commit();
            } catch (SQLException e) {
                rollback();
                throw e;
            } finally {
                connection.setAutoCommit(autoCommit);
            }
            fireChanged();
        } catch (SQLException e) {
            throw new EventStoreException("Failed to correct milestone labels in " + file, e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Deletes the given events.
     */
    public void delete(Collection<Long> ids) throws EventStoreException {
        if (ids.isEmpty())
            return;
        assertWritable();
        lock.lock();
        try {
            assertOpen();
            boolean autoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                // For each id, rows paired with it are unlinked before the row is deleted, so no
                // surviving event references a deleted one. Deleting return event 9 paired with
                // started event 5 resets row 5's returned_by to 0 and return_time to NULL;
                // deleting 5 instead resets row 9's return_of.
                try (PreparedStatement unpairStarted = connection.prepareStatement(
                        "UPDATE event SET returned_by = 0, return_time = NULL WHERE returned_by = ?");
                        PreparedStatement unpairReturn = connection.prepareStatement(
                                "UPDATE event SET return_of = 0 WHERE return_of = ?");
                        PreparedStatement delete = connection.prepareStatement("DELETE FROM event WHERE id = ?")) {
                    for (Long id : ids) {
                        unpairStarted.setLong(1, id);
                        unpairStarted.addBatch();
                        unpairReturn.setLong(1, id);
                        unpairReturn.addBatch();
                        delete.setLong(1, id);
                        delete.addBatch();
                    }
                    // The three batches run in this order within one transaction; a failure rolls
                    // all of them back.
                    unpairStarted.executeBatch();
                    unpairReturn.executeBatch();
                    delete.executeBatch();
                }
                // Checked in the same transaction so the baseline entry disappears only if the
                // deletion commits.
                clearBaselineIfDeleted(ids);
                connection.commit();
            } catch (SQLException e) {
                rollback();
                throw e;
            } finally {
                connection.setAutoCommit(autoCommit);
            }
            fireChanged();
        } catch (SQLException e) {
            throw new EventStoreException("Failed to delete " + ids.size() + " events from " + file, e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Removes the baseline entry when its id is among the deleted ones, and also when the stored
     * value cannot be parsed. The parsed long is boxed to Long, so contains compares against the
     * collection's Long elements.
     */
    private void clearBaselineIfDeleted(Collection<Long> ids) throws SQLException {
        String baseline = readMetadata(META_BASELINE);
        if (baseline == null)
            return;
        try {
            if (ids.contains(Long.parseLong(baseline)))
                writeMetadata(META_BASELINE, null);
        } catch (NumberFormatException e) {
            // malformed, drop it
            writeMetadata(META_BASELINE, null);
        }
    }

    /**
     * Deletes all events.
     */
    public void clear() throws EventStoreException {
        // Removes every event plus the baseline and discarded-count entries; event types and other
        // metadata keys remain.
        assertWritable();
        lock.lock();
        try {
            assertOpen();
            try (Statement s = connection.createStatement()) {
                s.executeUpdate("DELETE FROM event");
            }
            writeMetadata(META_BASELINE, null);
            writeMetadata(META_DISCARDED_EVENTS, null);
            fireChanged();
        } catch (SQLException e) {
            throw new EventStoreException("Failed to clear event store " + file, e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Removes the oldest events so that at most the given amount of events is kept
     * in the event store.
     *
     * @return the amount of removed events
     */
    public int trim(long maxEvents) throws EventStoreException {
        // A non-positive limit means no trimming and returns 0 before any check.
        if (maxEvents <= 0)
            return 0;
        assertWritable();
        lock.lock();
        try {
            assertOpen();
            // size takes the lock again, which nests because the lock is reentrant.
            long count = size();
            if (count <= maxEvents)
                return 0;
            // The excess is capped at Integer.MAX_VALUE for the LIMIT parameter; 1200 events with
            // a limit of 1000 gives 200, removing the 200 lowest ids. Oldest means lowest id here,
            // not earliest time.
            int excess = (int) Math.min(count - maxEvents, Integer.MAX_VALUE);
            int deleted;
            try (PreparedStatement ps = connection.prepareStatement(
                    "DELETE FROM event WHERE id IN (SELECT id FROM event ORDER BY id ASC LIMIT ?)")) {
                ps.setInt(1, excess);
                deleted = ps.executeUpdate();
            }
            if (deleted > 0) {
                // remove dangling pairing references so that no deleted event is referenced
                try (Statement s = connection.createStatement()) {
                    s.executeUpdate("UPDATE event SET return_of = 0 WHERE return_of <> 0"
                            + " AND return_of NOT IN (SELECT id FROM event)");
                    s.executeUpdate("UPDATE event SET returned_by = 0, return_time = NULL WHERE returned_by <> 0"
                            + " AND returned_by NOT IN (SELECT id FROM event)");
                }
                // The count accumulates across calls: a stored 300 plus 200 deleted now becomes
                // 500, and clear removes it.
                writeMetadata(META_DISCARDED_EVENTS,
                        Long.toString(getDiscardedEventCount() + deleted));
                fireChanged();
            }
            return deleted;
        } catch (SQLException e) {
            throw new EventStoreException("Failed to trim event store " + file, e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Time shifts all event times in the store by the given delta.
     */
    public void shiftTime(double delta) throws EventStoreException {
        // A zero delta returns immediately without notifying listeners.
        if (delta == 0)
            return;
        assertWritable();
        lock.lock();
        try {
            assertOpen();
            try (PreparedStatement ps = connection.prepareStatement(
                    "UPDATE event SET time = time + ?, return_time = return_time + ?")) {
                ps.setDouble(1, delta);
                ps.setDouble(2, delta);
                ps.executeUpdate();
            }
            fireChanged();
        } catch (SQLException e) {
            throw new EventStoreException("Failed to time shift event store " + file, e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Executes the given statement for each of the given ids: (intParameter, longId).
     */
    private void executeBatchUpdate(String sql, Collection<Long> ids, int intParameter)
            throws EventStoreException {
        // The SQL must take the int first and the event id second, as both setFlag statements do;
        // all ids go in one batch and one transaction.
        lock.lock();
        try {
            assertOpen();
            boolean autoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                for (Long id : ids) {
                    ps.setInt(1, intParameter);
                    ps.setLong(2, id);
                    ps.addBatch();
                }
                ps.executeBatch();
                connection.commit();
            } catch (SQLException e) {
                rollback();
                throw e;
            } finally {
                connection.setAutoCommit(autoCommit);
            }
            fireChanged();
        } catch (SQLException e) {
            throw new EventStoreException("Failed to update " + ids.size() + " events in " + file, e);
        } finally {
            lock.unlock();
        }
    }

    // ------------------------------------------------------------------
    // Read
    // ------------------------------------------------------------------

    public long size() throws EventStoreException {
        // Counts every event without a filter; trim uses it to size the excess.
        lock.lock();
        try {
            assertOpen();
            try (Statement s = connection.createStatement();
                    ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM event")) {
                return rs.next() ? rs.getLong(1) : 0;
            }
        } catch (SQLException e) {
            throw new EventStoreException("Failed to count events in " + file, e);
        } finally {
            lock.unlock();
        }
    }

    public long count(EventQuery query) throws EventStoreException {
        lock.lock();
        try {
            assertOpen();
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT COUNT(*) FROM event e" + query.whereClause())) {
                bind(ps, query.parameters());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getLong(1) : 0;
                }
            }
        } catch (SQLException e) {
            throw new EventStoreException("Failed to count events in " + file, e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Consumer for reading events from the event store.
     * <p>
     * Return false to stop reading.
     */
    @FunctionalInterface
    public interface EventConsumer {
        /**
         * Returning false ends forEach's loop early, so the remaining rows are not read.
         */
        boolean accept(Event event);
    }

    /**
     * Queries the ids of the matching events.
     */
    public long[] queryIds(EventQuery query) throws EventStoreException {
        lock.lock();
        try {
            assertOpen();
            // Starts at 1024 slots and doubles when full; 1500 rows grow it to 2048, and the
            // result is copied down to 1500. An exactly full array is returned without the final
            // copy.
            long[] ids = new long[1024];
            int count = 0;
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT e.id FROM event e" + query.whereClause() + query.orderByClause())) {
                bind(ps, query.parameters());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        if (count == ids.length)
                            ids = Arrays.copyOf(ids, ids.length * 2);
                        ids[count++] = rs.getLong(1);
                    }
                }
            }
            return count == ids.length ? ids : Arrays.copyOf(ids, count);
        } catch (SQLException e) {
            throw new EventStoreException("Failed to query events from " + file, e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reads full events by id. The ids array is read only from the given offset to
     * the given end.
     */
    public Map<Long, Event> getEvents(long[] ids, int from, int to) throws EventStoreException {
        // Reads ids[from] to ids[to - 1]; an empty or reversed range returns an empty map without
        // touching the database.
        int count = to - from;
        if (count <= 0)
            return Collections.emptyMap();
        lock.lock();
        try {
            assertOpen();
            // One placeholder per id, so three ids produce IN (?,?,?).
            StringBuilder sql = new StringBuilder("SELECT ").append(COLUMNS)
                    .append(" FROM event e WHERE e.id IN (");
            for (int i = 0; i < count; ++i)
                sql.append(i == 0 ? "?" : ",?");
            sql.append(')');
            // Entries follow the order rows come back, not the order of ids; ids that do not exist
            // are absent and duplicate ids collapse into one entry.
            Map<Long, Event> result = new LinkedHashMap<>(count * 2);
            try (PreparedStatement ps = connection.prepareStatement(sql.toString())) {
                for (int i = 0; i < count; ++i)
                    ps.setLong(i + 1, ids[from + i]);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Event event = readEvent(rs);
                        result.put(event.id(), event);
                    }
                }
            }
            return result;
        } catch (SQLException e) {
            throw new EventStoreException("Failed to read events from " + file, e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reads one full event.
     */
    public Event getEvent(long id) throws EventStoreException {
        // Returns null when no event has this id.
        Map<Long, Event> events = getEvents(new long[] { id }, 0, 1);
        return events.get(id);
    }

    /**
     * Reads the matching events in their order, stops when the consumer returns
     * false.
     */
    public void forEach(EventQuery query, EventConsumer consumer) throws EventStoreException {
        // The lock is held while the consumer runs, so other threads wait until reading finishes
        // or the consumer returns false.
        lock.lock();
        try {
            assertOpen();
            try (PreparedStatement ps = connection.prepareStatement("SELECT " + COLUMNS
                    + " FROM event e" + query.whereClause() + query.orderByClause())) {
                // A hint for how many rows the driver fetches at a time.
                ps.setFetchSize(1000);
                bind(ps, query.parameters());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        if (!consumer.accept(readEvent(rs)))
                            break;
                    }
                }
            }
        } catch (SQLException e) {
            throw new EventStoreException("Failed to read events from " + file, e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reads all milestone events in time order.
     */
    public List<Event> getMilestones() throws EventStoreException {
        lock.lock();
        try {
            assertOpen();
            List<Event> result = new ArrayList<>();
            try (Statement s = connection.createStatement();
                    ResultSet rs = s.executeQuery("SELECT " + COLUMNS
                            + " FROM event e WHERE (e.flags & 2) <> 0 ORDER BY e.time ASC, e.id ASC")) {
                while (rs.next())
                    result.add(readEvent(rs));
            }
            return result;
        } catch (SQLException e) {
            throw new EventStoreException("Failed to read milestones from " + file, e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Maps a row selected with COLUMNS by position. getInt and getDouble return 0 for SQL NULL, so
     * wasNull right after each nullable column tells a stored 0 apart from a missing ordinal, type
     * number or return time.
     */
    private static Event readEvent(ResultSet rs) throws SQLException {
        long id = rs.getLong(1);
        int ordinalValue = rs.getInt(2);
        Integer ordinal = rs.wasNull() ? null : ordinalValue;
        double time = rs.getDouble(3);
        int typeId = rs.getInt(4);
        int typeNumberValue = rs.getInt(5);
        Integer typeNumber = rs.wasNull() ? null : typeNumberValue;
        int severity = rs.getInt(6);
        String sourceName = rs.getString(7);
        String tag = rs.getString(8);
        String message = rs.getString(9);
        String label = rs.getString(10);
        String description = rs.getString(11);
        int flags = rs.getInt(12);
        String milestoneLabel = rs.getString(13);
        long returnOf = rs.getLong(14);
        long returnedBy = rs.getLong(15);
        double returnTimeValue = rs.getDouble(16);
        Double returnTime = rs.wasNull() ? null : returnTimeValue;
        return new Event(id, ordinal, time, typeId, typeNumber, severity, sourceName, tag, message,
                label, description, flags, milestoneLabel, returnOf, returnedBy, returnTime);
    }

    // ------------------------------------------------------------------
    // Event types
    // ------------------------------------------------------------------

    public Map<Integer, EventType> getEventTypes() {
        lock.lock();
        try {
            // Returns an immutable snapshot, so callers can iterate it without holding the lock.
            return Map.copyOf(typesById);
        } finally {
            lock.unlock();
        }
    }

    public EventType getEventType(int typeId) {
        // NO_TYPE is answered without taking the lock or looking up the map.
        if (typeId == Event.NO_TYPE)
            return null;
        lock.lock();
        try {
            return typesById.get(typeId);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Rebuilds both caches from the table. Rows with a null uri can be found by id only, since the
     * uri column allows NULL.
     */
    private void loadEventTypes() throws SQLException {
        typesById.clear();
        typesByUri.clear();
        try (Statement s = connection.createStatement();
                ResultSet rs = s.executeQuery("SELECT id, uri, label, severity FROM event_type")) {
            while (rs.next()) {
                EventType type = new EventType(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getInt(4));
                typesById.put(type.id(), type);
                if (type.uri() != null)
                    typesByUri.put(type.uri(), type);
            }
        }
    }

    // ------------------------------------------------------------------
    // Metadata
    // ------------------------------------------------------------------

    public String getMetadata(String key) throws EventStoreException {
        lock.lock();
        try {
            assertOpen();
            return readMetadata(key);
        } catch (SQLException e) {
            throw new EventStoreException("Failed to read metadata " + key + " from " + file, e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * A null value deletes the key. Unlike most writes this does not notify listeners; setBaseline
     * adds that notification itself.
     */
    public void setMetadata(String key, String value) throws EventStoreException {
        assertWritable();
        lock.lock();
        try {
            assertOpen();
            writeMetadata(key, value);
        } catch (SQLException e) {
            throw new EventStoreException("Failed to write metadata " + key + " to " + file, e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * @return the amount of events discarded by the {@link #trim(long)} calls or
     *         zero if the event store contains all the written events
     */
    public long getDiscardedEventCount() throws EventStoreException {
        // A missing or unparsable value counts as 0.
        lock.lock();
        try {
            assertOpen();
            String value = readMetadata(META_DISCARDED_EVENTS);
            if (value == null)
                return 0;
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                return 0;
            }
        } catch (SQLException e) {
            throw new EventStoreException("Failed to read discarded event count from " + file, e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * @return the baseline event id or zero for none
     */
    public long getBaseline() throws EventStoreException {
        // Zero means no baseline, both for a missing entry and for unparsable text.
        String value = getMetadata(META_BASELINE);
        if (value == null)
            return 0;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setBaseline(long id) throws EventStoreException {
        // Passing 0 deletes the entry instead of storing the text 0.
        setMetadata(META_BASELINE, id == 0 ? null : Long.toString(id));
        fireChanged();
    }

    /**
     * Returns null for a missing key; callers hold the lock and have checked the connection.
     */
    private String readMetadata(String key) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("SELECT value FROM event_meta WHERE key = ?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * null deletes the row; otherwise the upsert on the primary key inserts or replaces the value,
     * so a key holds at most one value.
     */
    private void writeMetadata(String key, String value) throws SQLException {
        if (value == null) {
            try (PreparedStatement ps = connection.prepareStatement("DELETE FROM event_meta WHERE key = ?")) {
                ps.setString(1, key);
                ps.executeUpdate();
            }
        } else {
            try (PreparedStatement ps = connection.prepareStatement(
                    "INSERT INTO event_meta (key, value) VALUES (?,?) ON CONFLICT(key) DO UPDATE SET value = excluded.value")) {
                ps.setString(1, key);
                ps.setString(2, value);
                ps.executeUpdate();
            }
        }
    }

    // ------------------------------------------------------------------
    // Copy
    // ------------------------------------------------------------------

    /**
     * Creates a copy of the event store at the given target file.
     */
    public void copyTo(Path target) throws EventStoreException {
        // Allowed on read-only stores as well, since only the target file is written.
        Objects.requireNonNull(target, "null target file");
        lock.lock();
        try {
            assertOpen();
            Path absolute = target.toAbsolutePath();
            Path parent = absolute.getParent();
            if (parent != null)
                Files.createDirectories(parent);
            // SQLite's VACUUM INTO refuses a target that exists and is not empty, so any old file
            // is removed first.
            Files.deleteIfExists(absolute);
            // VACUUM INTO writes a compacted copy of the database through this connection, with
            // the target path bound as a parameter.
            try (PreparedStatement ps = connection.prepareStatement("VACUUM INTO ?")) {
                ps.setString(1, absolute.toString());
                ps.execute();
            }
        } catch (Exception e) {
            // Wraps IOExceptions from the directory and delete steps as well as SQL failures.
            throw new EventStoreException("Failed to copy event store " + file + " to " + target, e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Binds positionally from index 1 in list order, leaving the SQL type of each value to the
     * driver's mapping of its Java class.
     */
    private void bind(PreparedStatement ps, List<Object> parameters) throws SQLException {
        for (int i = 0; i < parameters.size(); ++i)
            ps.setObject(i + 1, parameters.get(i));
    }

    /**
     * Failures are logged rather than thrown so the caller can rethrow the exception that
     * triggered the rollback.
     */
    private void rollback() {
        try {
            connection.rollback();
            // types interned by the rolled back transaction are gone from the database as well
            loadEventTypes();
        } catch (SQLException e) {
            LOGGER.error("Failed to roll back event store transaction in {}", file, e);
        }
    }

    private void assertOpen() throws EventStoreException {
        // Callers hold the lock, so the connection cannot be closed between this check and its
        // use.
        if (connection == null)
            throw new EventStoreException("Event store " + file + " is closed");
    }

    private void assertWritable() throws EventStoreException {
        if (readOnly)
            throw new EventStoreException("Event store " + file + " is read-only");
    }

    /**
     * Increments the counter once per change and passes the new value to each listener. A listener
     * that throws is logged and skipped, so the others are still notified and the write itself is
     * not reported as failed.
     */
    private void fireChanged() {
        long counter = modificationCounter.incrementAndGet();
        for (EventStoreListener listener : listeners) {
            try {
                listener.storeChanged(this, counter);
            } catch (Exception e) {
                LOGGER.error("Event store listener {} failed", listener, e);
            }
        }
    }

    @Override
    public String toString() {
        return "EventStore[" + file + (readOnly ? ", read-only]" : "]");
    }

}
