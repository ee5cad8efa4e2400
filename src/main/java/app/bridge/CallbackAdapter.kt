/*
 * Routes many unrelated callbacks through one class. The integer kind picks the behaviour, and the
 * two captured values supply what that behaviour needs. The paths are: starting work for a
 * completer (a), loading stored events with their metadata from SQLite (apply), building a
 * component value (b), decoding a message-channel reply, reacting to a finished task, running a
 * database step (c), forwarding a provider, and deriving a primitive. The only state is the three
 * fields, set once in the constructor. Each method casts primary and secondary to the types its
 * kind expects, so a wrong kind and value pairing fails with a ClassCastException.
 */
package app.bridge

import A.k_2

import C1.l

import D1.f_2
import D1.g_2

import H4.m_2

import M0.n_2
import M0.r_2
import M0.s_2

import O2.d_2
import O2.u_2

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Trace

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.crypto.tink.internal.F_2
import com.google.crypto.tink.internal.G_2
import com.google.firebase.FirebaseCommonRegistrar

import io.flutter.plugin.common.BasicMessageChannel

import java.security.GeneralSecurityException
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.CoroutineContext

import p5.B_2
import p5.w_2

import t1.c_2

import v.i_2
import v.j_2

/**
 * Shared implementation of several callback interfaces.
 *
 * [kind] selects what each callback does with the two captured values
 * [primary] and [secondary].
 */
class CallbackAdapter(
    @JvmField val primary: Any?,
    @JvmField val kind: Int,
    @JvmField val secondary: Any?,
) : d_2,
    E1.b_2,
    f_2,
    OnCompleteListener<Any?>,
    j_2,
    BasicMessageChannel.Reply<Any?>,
    n3.a_2 {

    /**
     * Fixes kind at 16, which no branch of a names, so this pair runs through its final branch and
     * returns Unit.
     */
    constructor(
        executor: ExecutorService,
        function: Function0<*>,
    ) : this(executor, 16, function)

    /**
     * Kind 14 selects the coroutine branch of a, with the context as primary and the function as
     * secondary.
     */
    constructor(
        context: CoroutineContext,
        function: Function2<*, *, *>,
    ) : this(context, 14, function)

    /**
     * The parameter order is swapped on purpose: the channel name becomes primary and the callback
     * becomes secondary, which is how reply reads them.
     */
    constructor(
        callback: m3.d_2,
        channel: String,
    ) : this(channel, 17, callback)

    /**
     * Each branch first registers a listener on completer.c and then starts the work. If
     * completer.c is null, no listener is added, but the work still starts.
     */
    override fun a(completer: i_2): Any? {
        when (kind) {
            14 -> {
                val context = primary as CoroutineContext
                // Looks up the job element under key w_2.e; if the context holds none, the null is
                // passed on as it is.
                val job = context[w_2.e]
                // Cancels the job when the future is cancelled
                val jobReference = k_2(
                    3,
                    job,
                )
                completer.c?.a(
                    jobReference,
                    n_2.INSTANCE,
                )

                // The scope is built from the same context, so the launched coroutine inherits its
                // elements, including the job found above.
                val scope = B_2.b(context)
                return B_2.o(
                    scope,
                    null,
                    s_2(secondary as Function2<*, *, *>, completer, null),
                    1,
                )
            }

            15 -> {
                // The same flag instance goes to both the listener and the runnable, so each one
                // sees the other's writes.
                val executed = AtomicBoolean(false)
                completer.c?.a(
                    r_2(
                        executed,
                        0,
                    ),
                    n_2.INSTANCE,
                )

                (primary as Executor).execute(
                    H4.j_2(
                        executed,
                        completer,
                        secondary as O3.f_2,
                        4,
                    ),
                )
                // Unlike the final branch, which returns Unit, this branch returns a fixed string.
                return "setForegroundAsync"
            }

            else -> {
                // Same pattern as the branch above, but the listener gets 1 instead of 0 and the
                // runnable uses a different constructor.
                val executed = AtomicBoolean(false)
                completer.c?.a(
                    r_2(
                        executed,
                        1,
                    ),
                    n_2.INSTANCE,
                )

                (primary as ExecutorService).execute(
                    H4.j_2(
                        executed,
                        completer,
                        secondary as Function0<*>,
                    ),
                )
                return Unit
            }
        }
    }

    /**
     * Reads the row limit from the store's config and fills it first with events for the context's
     * own priority. The remaining room goes to the other priorities, in the order of c_2.values().
     * All metadata then comes back in a single query and is merged into the events.
     */
    override fun apply(o: Any?): Any? {
        val database = o as SQLiteDatabase
        val store = primary as D1.h_2
        val config = store.s
        val limit = config.b
        val transportContext = secondary as w1.j_2
        val events = store.h(database, transportContext, limit)

        // Fill the remaining room with events of the other priorities
        for (priority in c_2.values()) {
            if (priority != transportContext.c) {
                // For example, with a limit of 200 and 150 events already loaded, the next
                // priority may add at most 50. Once the list reaches 200, the loop stops.
                val availableRoom = limit - events.size
                if (availableRoom <= 0) {
                    break
                }
                events.addAll(
                    store.h(
                        database,
                        transportContext.b(priority),
                        availableRoom,
                    ),
                )
            }
        }

        val metadataByEvent = HashMap<Long, MutableSet<g_2>>()
        // Joins the event ids with commas, so ids 3 and 7 give "event_id IN (3,7)".
        val selection = StringBuilder("event_id IN (")
        for (index in 0 until events.size) {
            selection.append(events[index].a)
            if (index < events.size - 1) {
                selection.append(',')
            }
        }
        val metadataCursor = database.query(
            "event_metadata",
            arrayOf("event_id", "name", "value"),
            selection.append(')').toString(),
            null,
            null,
            null,
            null,
        )

        // The finally block closes the cursor even when reading a row throws.
        try {
            while (metadataCursor.moveToNext()) {
                val eventId = metadataCursor.getLong(0)
                // Groups rows by event id, creating a set the first time an id appears.
                var set = metadataByEvent[eventId]
                if (set == null) {
                    set = HashSet()
                    metadataByEvent[eventId] = set
                }

                set.add(
                    g_2(
                        metadataCursor.getString(1),
                        metadataCursor.getString(2),
                    ),
                )
            }
        } finally {
            metadataCursor.close()
        }

        // Attach the loaded metadata to each event
        val iterator = events.listIterator()
        while (iterator.hasNext()) {
            val event = iterator.next()
            // Events without metadata rows keep their original object.
            if (!metadataByEvent.containsKey(event.a)) {
                continue
            }
            // Rebuilds the payload through its builder with each name and value pair. The entry is
            // then replaced in place through the list iterator, keeping the id and event.b.
            val eventBuilder = event.c.c()
            val eventId = event.a
            for (metadata in metadataByEvent[eventId]!!) {
                eventBuilder.a(metadata.a, metadata.b)
            }
            val updated = eventBuilder.b()
            iterator.set(
                D1.b_2(
                    eventId,
                    event.b,
                    updated,
                ),
            )
        }

        return events
    }

    /**
     * Kind 0 wraps the component's factory in a trace section; any other kind computes a string
     * from the Context and pairs it with primary.
     */
    override fun b(container: u_2): Any? {
        when (kind) {
            0 -> {
                val tag = primary as String
                val component = secondary as O2.a_2

                try {
                    // beginSection and endSection must pair on the same thread; the finally block
                    // keeps them paired even when the factory throws.
                    Trace.beginSection(tag)
                    return component.f.b(container)
                } finally {
                    Trace.endSection()
                }
            }

            else -> {
                val context = container.a(Context::class.java) as Context
                val value: String
                // Codes 25 and 26 give the target and minimum SDK, and 27 gives the device type.
                // Any other code gives the installer package. Every branch falls back to an empty
                // string, as does the minimum SDK before SDK 24, which lacks its field.
                when ((secondary as A2.a_2).d) {
                    25 -> {
                        val applicationInfo = context.applicationInfo
                        value = if (applicationInfo != null) applicationInfo.targetSdkVersion.toString() else ""
                    }

                    26 -> {
                        val applicationInfo = context.applicationInfo
                        value = if (applicationInfo != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) applicationInfo.minSdkVersion.toString() else ""
                    }

                    27 -> {
                        value = if (context.packageManager.hasSystemFeature("android.hardware.type.television")) {
                            "tv"
                        } else if (context.packageManager.hasSystemFeature("android.hardware.type.watch")) {
                            "watch"
                        } else if (context.packageManager.hasSystemFeature("android.hardware.type.automotive")) {
                            "auto"
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                            context.packageManager.hasSystemFeature("android.hardware.type.embedded")
                        ) {
                            "embedded"
                        } else {
                            ""
                        }
                    }

                    else -> {
                        val installerPackageName = context.packageManager
                            .getInstallerPackageName(context.packageName)
                        value = if (installerPackageName != null) {
                            // The installer name goes through FirebaseCommonRegistrar.a before it
                            // is used; a null name yields an empty string.
                            FirebaseCommonRegistrar.a(installerPackageName)
                        } else {
                            ""
                        }
                    }
                }

                // Pairs primary, which may be null, with the computed value.
                return u3.a_2(
                    primary as String?,
                    value,
                )
            }
        }
    }

    override fun reply(reply: Any?) {
        val callback = secondary as m3.d_2

        // A null or non-list reply is reported as a channel error. A list of at most one element
        // is a success, and the callback gets its element, or null. A longer list is read as
        // code, message and details.
        if (reply is List<*>) {
            if (reply.size > 1) {
                callback.n(
                    M4.e_2(
                        reply[0] as String?,
                        reply[1] as String?,
                        reply[2],
                    ),
                )
            } else {
                // An empty list yields null here.
                callback.n(reply.firstOrNull())
            }
            return
        }
        // primary is the channel name passed to the channel constructor, so the message names the
        // channel that failed.
        callback.n(
            M4.e_2(
                "channel-error",
                "Unable to establish connection on channel: " + (primary as String?) + ".",
                "",
            ),
        )
    }

    /**
     * Kinds 6 and 9 hand the task to m_2.b, and kinds 4, 5, 7, 8 and 10 to 13 hand it to m_2.c.
     * Any other kind checks success itself.
     */
    override fun onComplete(task: Task<Any?>) {
        when (kind) {
            6, 9 -> {
                m_2.b(
                    task,
                    secondary as H4.c_2,
                )
            }

            4, 5, 7, 8, 10, 11, 12, 13 -> {
                m_2.c(
                    task,
                    secondary as H4.c_2,
                )
            }

            else -> {
                val successful = task.isSuccessful
                val target = primary as f4.u_2
                if (successful) {
                    // On success, the boolean array and the target are posted to the main looper
                    // and run 3000 ms later, not right away.
                    Handler(Looper.getMainLooper()).postDelayed(
                        k_2(
                            secondary as BooleanArray,
                            target,
                        ),
                        3000L,
                    )
                } else {
                    // On failure, the target is not used; a static call with argument 1 is made
                    // instead.
                    f4.u_2.b(1)
                }
            }
        }
    }

    /**
     * Both branches run a database step and return null.
     */
    override fun c(): Any? {
        when (kind) {
            1 -> {
                val store = (primary as l).c as D1.h_2
                val eventIds = secondary as Iterable<*>
                // An empty id collection skips the statement entirely, so no DELETE with an empty
                // list is compiled.
                if (eventIds.iterator().hasNext()) {
                    // D1.h_2.v turns the ids into the parenthesised list that follows "in".
                    val statement = "DELETE FROM events WHERE _id in " + D1.h_2.v(eventIds)
                    store.a().compileStatement(statement).execute()
                }
                return null
            }

            else -> {
                val uploader = primary as l
                // Records the dropped events of each log source as invalid payloads
                for ((key, value) in secondary as HashMap<*, *>) {
                    // Each map value must be an Int; it is widened to Long before being recorded
                    // under its key.
                    val count = (value as Int).toLong()
                    (uploader.i as D1.h_2).n(
                        count,
                        z1.c_2.INVALID_PAYLOD,
                        key as String?,
                    )
                }
                return null
            }
        }
    }

    /**
     * Forwards the provider to primary first and then to secondary.
     */
    override fun d(provider: n3.b_2) {
        (primary as n3.a_2).d(provider)
        (secondary as n3.a_2).d(provider)
    }

    /**
     * Passes the key's a() result and the outer wrapper's a() result to the inner wrapper. Any
     * GeneralSecurityException propagates to the caller.
     */
    @Throws(GeneralSecurityException::class)
    fun derivePrimitive(key: t2.f_2): Any? {
        val innerWrapper = primary as F_2
        val outerWrapper = secondary as G_2

        return innerWrapper.a(
            key.a(),
            outerWrapper.a(),
        )
    }
}
