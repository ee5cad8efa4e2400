/*
 * Keeps transport events in the SQLite file events.db. persist writes one event row plus a row per
 * metadata entry, h reads a context's events back by id, and n keeps a running count of dropped
 * events per log source and reason. runGuarded wraps a section in one transaction on the writable
 * database, so its writes commit together or roll back if it throws. Foreign keys are turned on
 * for every connection, which the ON DELETE CASCADE of event_metadata needs.
 */
package D1

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import persistence.EventExecutor
import t1.c_2
import transport.TransportContext
import transport.TransportEvent

/** The store's settings: [b] is the most events loaded in one batch. */
class StoreConfig(@JvmField val b: Int)

/** A stored event: its id [a], its context [b] and the event [c]. */
class b_2(@JvmField val a: Long, @JvmField val b: TransportContext, @JvmField val c: TransportEvent)

/** One metadata entry of an event. */
class g_2(@JvmField val a: String, @JvmField val b: String)

fun interface f_2 {
    fun apply(o: Any?): Any?
}

/** The SQLite event store; it runs critical sections in a transaction. */
class h_2(context: Context?, @JvmField val s: StoreConfig) :
    SQLiteOpenHelper(context, "events.db", null, 1), EventExecutor {

    /**
     * SQLite leaves foreign keys off on each connection by default, so without this, deleting an
     * event would leave its metadata rows behind.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE events (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, " +
                "priority INTEGER NOT NULL, payload TEXT NOT NULL)",
        )
        db.execSQL(
            "CREATE TABLE event_metadata (_id INTEGER PRIMARY KEY, event_id INTEGER NOT NULL " +
                "REFERENCES events(_id) ON DELETE CASCADE, name TEXT NOT NULL, value TEXT NOT NULL)",
        )
        // The composite key is what n's ON CONFLICT clause matches, giving one counter row per
        // source and reason.
        db.execSQL(
            "CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason TEXT NOT NULL, " +
                "events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))",
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun a(): SQLiteDatabase = writableDatabase

    override fun runGuarded(section: E1.b_2): Any? {
        val db = a()
        db.beginTransaction()
        try {
            val result = section.c()
            // The transaction is marked successful only after c() returns; if c() throws,
            // endTransaction in finally rolls every write back.
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }

    /** Stores an event with its metadata and gives its id. */
    fun persist(context: TransportContext, event: TransportEvent): Long {
        val db = a()
        val values = ContentValues()
        values.put("backend_name", context.backendName)
        values.put("priority", context.c.ordinal)
        values.put("payload", event.payload)
        // insertOrThrow throws SQLException on failure instead of returning -1, so metadata is
        // never written against a bad id.
        val id = db.insertOrThrow("events", null, values)
        for ((name, value) in event.metadata) {
            val metadata = ContentValues()
            metadata.put("event_id", id)
            metadata.put("name", name)
            metadata.put("value", value)
            db.insertOrThrow("event_metadata", null, metadata)
        }
        return id
    }

    /** Loads at most [limit] of the context's events, oldest first, without their metadata. */
    fun h(db: SQLiteDatabase, context: TransportContext, limit: Int): ArrayList<b_2> {
        val events = ArrayList<b_2>()
        // Matches priority by its ordinal as text and orders by _id; with limit 2 and stored ids
        // 5, 7 and 9 it returns 5 and 7.
        db.query(
            "events",
            arrayOf("_id", "payload"),
            "backend_name = ? AND priority = ?",
            arrayOf(context.backendName, context.c.ordinal.toString()),
            null,
            null,
            "_id",
            limit.toString(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                events.add(b_2(cursor.getLong(0), context, TransportEvent(cursor.getString(1), emptyMap())))
            }
        }
        return events
    }

    /** Adds [count] dropped events of [logSource] for [reason]. */
    fun n(count: Long, reason: z1.c_2, logSource: String?) {
        // Upsert: a first call with count 3 inserts 3, and a later call for the same source and
        // reason with count 2 adds excluded's 2, leaving 5.
        a().execSQL(
            "INSERT INTO log_event_dropped (log_source, reason, events_dropped_count) VALUES (?, ?, ?) " +
                "ON CONFLICT (log_source, reason) DO UPDATE " +
                "SET events_dropped_count = events_dropped_count + excluded.events_dropped_count",
            arrayOf<Any?>(logSource, reason.name, count),
        )
    }

    companion object {
        /** The ids as an SQL list, for example "(1,2)". */
        @JvmStatic
        fun v(ids: Iterable<*>): String = ids.joinToString(",", "(", ")")
    }
}
