/*
 * Wraps one object, chosen by an integer kind, behind many unrelated interfaces, so one class can
 * act as a provider, Gson object constructor, content builder, corruption handler, breadcrumb
 * producer, settings continuation and network interface iterator. Each constructor sets kind and
 * stores or builds the delegate. Every method then casts delegate to the type it needs, so calling
 * a method that does not match the instance's kind fails with a cast or null error. Of the
 * methods, only get and construct read kind; the rest rely on the caller pairing the right
 * constructor with the right method. currentState and updateState share one MutableStateCell, and
 * registerReceiver must run before recordAnalyticsEvent does anything.
 */
package app.wrapper

import analytics.AnalyticsEventListener

import appmodule.ContextModule

import branching.UnexpectedBranchError

import breadcrumbs.BreadcrumbProducer

import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.os.BadParcelableException
import android.os.Build
import android.os.Bundle
import android.os.NetworkOnMainThreadException
import android.os.RemoteException
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import android.view.ContentInfo
import android.widget.TextView

import androidx.work.impl.WorkDatabase

import com.google.android.gms.internal.measurement.b0_2
import com.google.android.gms.internal.measurement.l0_2
import com.google.android.gms.internal.measurement.o0_2
import com.google.android.gms.tasks.Task
import com.google.gson.JsonIOException
import com.google.gson.internal.ObjectConstructor
import com.google.gson.internal.UnsafeAllocator
import com.vpnapp.zenshield.libbox.NetworkInterface
import com.vpnapp.zenshield.libbox.NetworkInterfaceIterator

import connpool.ConnectionPoolCore

import consent.ConsentCodes
import consent.ConsentStatus

import constraintkit.ConstraintsLog
import constraintkit.ControllerDescriber
import constraintkit.NetworkRequestController

import contentcompat.ContentInfoApi31

import contentfallback.ContentTriple

import contentinfo.ContentBuilder
import contentinfo.ContentInfoHolder

import continuations.SettingsContinuation

import controllers.NetworkLinkController
import controllers.NetworkPolicyController
import controllers.TrackerConstraintController
import controllers.WorkConstraintController

import crashcore.BreadcrumbReceiver
import crashcore.CrashController
import crashcore.LogWriteTask

import datastorecore.CorruptionError
import datastorecore.CorruptionRecovery
import datastorecore.DataState
import datastorecore.FinalState
import datastorecore.ReadErrorState
import datastorecore.StoreSource
import datastorecore.StoreState
import datastorecore.UninitializedState

import emojitext.TextViewHelper

import factories.InstanceFactory

import flowcombine.FlowCombiner

import flowcore.DataFlow
import flowcore.FlowOperators
import flowcore.MutableStateCell

import flowsymbol.FlowSymbols

import hooks.EventHook

import inputcontent.PlatformInputContent

import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.EnumMap
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import localization.LocalizedResources

import measurelisteners.MeasurementEventListener

import org.json.JSONException
import org.json.JSONObject

import providers.SourceProvider

import reflecthelp.ReflectionSupport

import taskrunner.TaskScheduler

import taskutil.TaskResults

import threading.NamedThreadFactory

import trackers.ConstraintTrackers

import workcommon.WorkLogger

import workmodel.ControllerTaskContext
import workmodel.EventTarget
import workmodel.WorkSpecRecord

/**
 * Multi-purpose delegate: [kind] selects the role this instance plays and
 * [delegate] holds the object that role works on.
 */
class TypedDelegate : InstanceFactory, EventHook, ContentBuilder,
    CorruptionRecovery, AnalyticsEventListener, BreadcrumbProducer,
    SettingsContinuation, ObjectConstructor<Any>, NetworkInterfaceIterator {

    /**
     * Role selector read by get and construct; the constructors assign values such as 2, 5, 6, 8,
     * 9, 10, 11, 14, 17, 19, 25 and 28, and nothing checks the range.
     */
    @JvmField
    val kind: Int
    /**
     * Mutable so registerReceiver can swap in a receiver later; it stays null for kind 16 or when
     * a caller passes null, in which case recordAnalyticsEvent returns early and the casting
     * methods throw.
     */
    @JvmField
    var delegate: Any? = null

    /**
     * Stores both values without checks; forConsentCode uses this form with kind 28.
     */
    constructor(kind: Int, delegate: Any?) {
        this.kind = kind
        this.delegate = delegate
    }

    /**
     * Turns an analytics event into a breadcrumb line prefixed with $A$: and queues it on the
     * core's disk-writer executor, stamped with milliseconds since the core's startTime; for
     * example, with startTime 1000 and a current time of 4500 the task gets 3500.
     */
    override fun recordAnalyticsEvent(name: String?, bundle: Bundle?) {
        // A null delegate means no receiver has registered yet, so the event is dropped; a
        // non-null delegate of another type throws here.
        val receiver = delegate as BreadcrumbReceiver? ?: return
        try {
            val eventJson = "\$A\$:" + eventToJson(name, bundle!!)
            val firebaseCrashlytics = receiver.core
            val timestampMillis = System.currentTimeMillis() - firebaseCrashlytics.startTime
            // The write happens on the disk-writer executor, so this method returns before the
            // breadcrumb is stored.
            firebaseCrashlytics.workers.diskWriter.submit(
                LogWriteTask(
                    firebaseCrashlytics,
                    timestampMillis,
                    eventJson,
                    1
                )
            )
        } catch (e: JSONException) {
            // A serialization failure only logs a warning; the event is lost and no exception
            // reaches the caller.
            Log.w("FirebaseCrashlytics", "Unable to serialize Firebase Analytics event to breadcrumb.")
        }
    }

    /**
     * After this, recordAnalyticsEvent forwards events to the receiver; passing null turns
     * forwarding off again, and the debug line is written only when that log level is enabled.
     */
    override fun registerReceiver(receiver: BreadcrumbReceiver?) {
        delegate = receiver
        if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
            Log.d("FirebaseCrashlytics", "Registered Firebase Analytics event receiver for breadcrumbs")
        }
    }

    /**
     * Valid only for kind 6, where delegate is the platform ContentInfo.Builder; the built
     * ContentInfo is passed through i_2 and the result is wrapped in a ContentInfoHolder.
     */
    override fun build(): ContentInfoHolder {
        return ContentInfoHolder(
            io.flutter.embedding.engine.i_2((delegate as ContentInfo.Builder).build())
        )
    }

    /**
     * setExtras, setUri and setFlags each forward straight to ContentInfoApi31 against the builder
     * that the ClipData constructor created.
     */
    override fun setExtras(extras: Bundle?) {
        ContentInfoApi31.setExtras(delegate as ContentInfo.Builder, extras)
    }

    /**
     * Checks the spec against every controller in the list built by the ConstraintTrackers
     * constructor and collects all that report isConstrained, rather than stopping at the first,
     * so the debug line can name each one. It returns true only when none of them constrain the
     * work; an empty controller list also gives true.
     */
    fun areAllConstraintsMet(workSpec: WorkSpecRecord): Boolean {
        val list = ArrayList<WorkConstraintController>()
        for (item in delegate as List<*>) {
            if ((item as WorkConstraintController).isConstrained(workSpec)) {
                list.add(item)
            }
        }
        // Each blocking controller is described through ControllerDescriber and joined with the
        // default comma separator.
        if (list.isNotEmpty()) {
            WorkLogger.get().debug(
                ConstraintsLog.TAG,
                "Work " + workSpec.id + " constrained by " +
                    list.joinToString(transform = { ControllerDescriber.INSTANCE.invoke(it) })
            )
        }
        return list.isEmpty()
    }

    /**
     * Reads the raw cell value through the shared atomic updater and maps the FlowSymbols.NULL
     * marker back to a Kotlin null, which is the same mapping updateState applies when it reads
     * the cell.
     */
    fun currentState(): StoreState? {
        val holder = delegate as MutableStateCell
        val nullMarker = FlowSymbols.NULL
        val value = MutableStateCell.stateUpdater.get(holder)
        return (if (value === nullMarker) null else value) as StoreState?
    }

    override fun setUri(uri: Uri?) {
        ContentInfoApi31.setLinkUri(delegate as ContentInfo.Builder, uri)
    }

    /**
     * For kind 11, hands the corruption error to the function given to the lambda constructor and
     * returns whatever it produces as the replacement data.
     */
    @Suppress("UNCHECKED_CAST")
    override fun recover(error: CorruptionError?): Any? {
        return (delegate as (CorruptionError?) -> Any?).invoke(error)
    }

    /**
     * Kind 0 wraps the provider's StoreSource in a SourceHolder; every other kind treats delegate
     * as a ContextModule and returns the package name of its context.
     */
    override fun get(): Any {
        when (kind) {
            0 -> {
                val source = (delegate as SourceProvider).get() as StoreSource
                return SourceHolder(source)
            }
            else -> {
                // A null package name becomes a NullPointerException carrying the provider-style
                // message, because a null cannot be returned as a non-null Any.
                val packageName = ((delegate as ContextModule).context as Context).packageName
                    ?: throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
                return packageName
            }
        }
    }

    /**
     * Kind 22 allocates an object without running any constructor, kind 23 builds an empty EnumMap
     * for the map type's key class, and every other kind calls a no-args constructor reflectively.
     */
    @Suppress("UNCHECKED_CAST")
    override fun construct(): Any {
        when (kind) {
            22 -> {
                val type = delegate as Class<Any>
                try {
                    // The allocator bypasses constructors, so field initializers and constructor
                    // bodies do not run; any failure is rethrown with advice on registering an
                    // InstanceCreator or TypeAdapter.
                    return UnsafeAllocator.INSTANCE.newInstance(type)
                } catch (e: Exception) {
                    throw RuntimeException(
                        "Unable to create instance of " + type +
                            ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.",
                        e
                    )
                }
            }
            23 -> {
                val type = delegate as Type
                // Only a parameterized type such as EnumMap<Color, String> carries the key class,
                // so a raw EnumMap type is rejected.
                if (type !is ParameterizedType) {
                    throw JsonIOException("Invalid EnumMap type: " + type.toString())
                }
                // For EnumMap<Color, String> the first type argument is Color; a wildcard or type
                // variable in that position is not a Class and is rejected.
                val keyType = type.actualTypeArguments[0]
                if (keyType !is Class<*>) {
                    throw JsonIOException("Invalid EnumMap type: " + type.toString())
                }
                // The unchecked cast to PlaceholderKey only satisfies the generic signature; at
                // runtime the map keeps keyType as its key class.
                return EnumMap<PlaceholderKey, Any?>(keyType as Class<PlaceholderKey>)
            }
            else -> {
                val noArgsConstructor = delegate as Constructor<*>
                try {
                    return noArgsConstructor.newInstance()
                } catch (e: InstantiationException) {
                    throw RuntimeException(
                        "Failed to invoke constructor '" + ReflectionSupport.constructorToString(noArgsConstructor) + "' with no args",
                        e
                    )
                } catch (e: InvocationTargetException) {
                    // The constructor's own exception is unwrapped through e.cause, so the
                    // RuntimeException points at what the constructor threw rather than at the
                    // reflection wrapper.
                    throw RuntimeException(
                        "Failed to invoke constructor '" + ReflectionSupport.constructorToString(noArgsConstructor) + "' with no args",
                        e.cause
                    )
                } catch (e: IllegalAccessException) {
                    // IllegalAccessException gets a message about reflection access filtering
                    // instead of the constructor description used above.
                    throw RuntimeException(
                        "Unexpected IllegalAccessException occurred (Gson 2.10.1). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
                        e
                    )
                }
            }
        }
    }

    /**
     * For kind 25, hasNext and next pass through to the wrapped iterator; next casts each element
     * to NetworkInterface, so an element of another type throws on that call.
     */
    override fun hasNext(): Boolean {
        return (delegate as Iterator<*>).hasNext()
    }

    override fun setFlags(flags: Int) {
        ContentInfoApi31.setFlags(delegate as ContentInfo.Builder, flags)
    }

    /** Looks up a string resource by name, optionally in the given locale. */
    fun localizedString(name: String?, localeTag: String?): String? {
        // Expects a LocalizedResources delegate; without a localeTag the lookup uses its context
        // unchanged.
        val resources = delegate as LocalizedResources
        var context = resources.context
        if (localeTag != null) {
            val locale = LocalizedResources.localeFor(localeTag)
            // Copies the current configuration before setting the locale, so the original
            // context's configuration object is left as it was; createConfigurationContext yields
            // a context whose resources resolve in that locale.
            val configuration = Configuration(resources.context.resources.configuration)
            configuration.setLocale(locale)
            context = resources.context.createConfigurationContext(configuration)
        }
        // The package name always comes from the original context, so the identifier is looked up
        // in the same package whatever the locale.
        val packageName = resources.context.packageName
        val identifier = context.resources.getIdentifier(name, "string", packageName)
        // getIdentifier returns 0 when no string resource has that name; that case maps to null
        // instead of calling getString.
        if (identifier != 0) {
            return context.resources.getString(identifier)
        }
        return null
    }

    fun registerEventListener(listener: MeasurementEventListener?) {
        // The listener is wrapped in l0_2 and stored with its wrapper as a Pair in the list c; the
        // lock on that list keeps concurrent registrations of the same listener from both adding
        // an entry.
        val sdk = delegate as o0_2
        val listeners = sdk.c
        val wrapped = synchronized(listeners) {
            for (i in 0 until listeners.size) {
                // Equality is tested against the original listener, the first element of each
                // pair; a duplicate logs a warning and returns without registering again.
                if (listener!! == listeners[i].first) {
                    Log.w("FA", "OnEventListener already registered.")
                    return
                }
            }
            val created = l0_2(listener)
            listeners.add(Pair(listener, created))
            created
        }
        // When f is present the wrapper is handed to it directly and the method returns; otherwise
        // control falls through to the queued path below.
        if (sdk.f != null) {
            try {
                sdk.f.registerOnMeasurementEventListener(wrapped)
                return
            } catch (e: Exception) {
                // Only the listed exception types fall through to the queued path; any other
                // exception propagates to the caller.
                when (e) {
                    is RemoteException, is BadParcelableException, is IllegalArgumentException,
                    is IllegalStateException, is NetworkOnMainThreadException, is NullPointerException,
                    is SecurityException, is UnsupportedOperationException ->
                        Log.w("FA", "Failed to register event listener on calling thread. Trying again on the dynamite thread.")
                    else -> throw e
                }
            }
        }
        // Uses the same wrapper created inside the synchronized block, so the stored pair and the
        // registered object match.
        sdk.a(b0_2(sdk, wrapped))
    }

    override fun afterSettings(settings: Any?): Task<*> {
        // A null settings value skips report sending and still yields a completed task, so the
        // continuation chain does not fail.
        if (settings == null) {
            Log.w("FirebaseCrashlytics", "Received null app settings at app startup. Cannot send cached reports")
            return TaskResults.completed(null)
        }
        val taskContext = delegate as ControllerTaskContext
        // Cached app exception events are logged first, then reports are sent on the background
        // worker's executor, then unsentReportsHandled is completed; a completed null task is
        // returned in every case.
        CrashController.logAppExceptionEvents(taskContext.controller as CrashController)
        val controller = taskContext.controller as CrashController
        controller.reportCoordinator.sendReports(null, controller.backgroundWorker.executor)
        controller.unsentReportsHandled.complete(null)
        return TaskResults.completed(null)
    }

    /**
     * Builds one flow per controller whose hasConstraint matches the spec, each tracking
     * spec.constraints, then merges them with FlowCombiner and passes the result through
     * FlowOperators.distinctValues. The filter here is hasConstraint, unlike the isConstrained
     * check in areAllConstraintsMet.
     */
    fun trackConstraints(spec: WorkSpecRecord): DataFlow {
        val list = ArrayList<WorkConstraintController>()
        for (item in delegate as List<*>) {
            if ((item as WorkConstraintController).hasConstraint(spec)) {
                list.add(item)
            }
        }
        val flows = ArrayList<DataFlow>(list.size)
        for (controller in list) {
            flows.add(controller.track(spec.constraints))
        }
        val flowArray = flows.toTypedArray()
        return FlowOperators.distinctValues(FlowCombiner(2, flowArray))
    }

    override fun next(): NetworkInterface {
        return (delegate as Iterator<*>).next() as NetworkInterface
    }

    /** Replaces the cached state unless the current one is final or at least as new. */
    fun updateState(newState: StoreState) {
        var holder: MutableStateCell
        var expected: Any?
        var update: Any?
        do {
            // Lock-free retry loop: each pass re-reads the cell, computes the next state and
            // retries when another writer changed the cell between the read and the
            // compare-and-set.
            holder = delegate as MutableStateCell
            update = FlowSymbols.NULL
            expected = MutableStateCell.stateUpdater.get(holder)
            // The cell stores FlowSymbols.NULL in place of null; it is mapped to null for the type
            // checks and back to the marker below, so compareAndSetState compares against the raw
            // stored value.
            if (expected === update) {
                expected = null
            }
            var state = expected as StoreState?
            if (state !is ReadErrorState && state != UninitializedState.INSTANCE) {
                // A DataState is replaced only by a strictly newer version: current version 3 with
                // new version 4 takes the new state, while 3 with 3 keeps the current one. A
                // FinalState is kept, and any other value, including null, throws
                // UnexpectedBranchError.
                if (state !is DataState) {
                    if (state !is FinalState) {
                        throw UnexpectedBranchError(0)
                    }
                } else if (newState.version > state.version) {
                    state = newState
                }
            } else {
                state = newState
            }
            if (expected == null) {
                expected = update
            }
            // When nothing changes, update equals expected and the compare-and-set writes the same
            // value back, which ends the loop.
            update = state
        } while (!holder.compareAndSetState(expected, update))
    }

    constructor(other: TypedDelegate, target: EventTarget?) {
        // kind and delegate are assigned before this instance is passed to the listener, and other
        // must hold an o0_2 delegate for registerEventListener to succeed.
        kind = 9
        delegate = target
        other.registerEventListener(MeasurementEventListener(this))
    }

    constructor(loader: ClassLoader) {
        kind = 2
        delegate = loader
    }

    constructor(workDatabase: WorkDatabase) {
        kind = 19
        delegate = workDatabase
    }

    /**
     * Kind 11 is the form that recover expects.
     */
    constructor(produceNewData: (CorruptionError?) -> Any?) {
        kind = 11
        delegate = produceNewData
    }

    constructor(kind: Int) {
        this.kind = kind
        // Kind 10 starts with a MutableStateCell holding UninitializedState, so the first
        // updateState always installs newState; kind 16 leaves delegate null; every other kind
        // gets a ConnectionPoolCore built on TaskScheduler.INSTANCE.
        when (kind) {
            10 -> delegate = MutableStateCell(UninitializedState.INSTANCE)
            16 -> {}
            else -> delegate = ConnectionPoolCore(TaskScheduler.INSTANCE)
        }
    }

    constructor(trackers: ConstraintTrackers) {
        // Builds the controller list that areAllConstraintsMet and trackConstraints read; four
        // controllers share the network tracker with different extra arguments.
        kind = 14
        val chargingController = TrackerConstraintController(trackers.chargingTracker)
        val batteryController = TrackerConstraintController(trackers.batteryTracker, 0.toByte())
        val storageController = TrackerConstraintController(trackers.storageTracker, '\u0000')
        val networkTracker = trackers.networkTracker
        val networkController = TrackerConstraintController(networkTracker, 2)
        val networkControllerAlt = TrackerConstraintController(networkTracker, 3)
        val networkPolicyController = NetworkPolicyController(networkTracker)
        val networkLinkController = NetworkLinkController(networkTracker)
        val networkRequestController: NetworkRequestController?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val context = trackers.context
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            networkRequestController = NetworkRequestController(manager)
        } else {
            networkRequestController = null
        }
        delegate = listOfNotNull(
            chargingController,
            batteryController,
            storageController,
            networkController,
            networkControllerAlt,
            networkPolicyController,
            networkLinkController,
            networkRequestController
        )
    }

    constructor(view: TextView?) {
        kind = 17
        delegate = TextViewHelper(view)
    }

    constructor(uri: Uri?, description: ClipDescription?, linkUri: Uri?) {
        kind = 8
        // On API level N_MR1 and later the three values go into PlatformInputContent, otherwise
        // into ContentTriple.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            delegate = PlatformInputContent(uri, description, linkUri)
        } else {
            delegate = ContentTriple(uri, description, linkUri, 6)
        }
    }

    constructor(iterator: Iterator<*>) {
        // Kind 25 is the form that hasNext and next expect.
        kind = 25
        delegate = iterator
    }

    constructor(threadFactory: NamedThreadFactory) {
        kind = 5
        // No core threads, no maximum and a SynchronousQueue mean each task is handed to an idle
        // thread or a new one is started, and idle threads end after 60 seconds.
        delegate = ThreadPoolExecutor(0, Int.MAX_VALUE, 60L, TimeUnit.SECONDS, SynchronousQueue<Runnable>(), threadFactory)
    }

    constructor(data: ClipData?, flags: Int) {
        kind = 6
        // Kind 6 creates the builder that build, setExtras, setUri and setFlags operate on.
        delegate = ContentInfoApi31.createBuilder(data, flags)
    }

    /** Stand-in key type so an [EnumMap] can be built for a key class known only at runtime. */
    private enum class PlaceholderKey

    companion object {
        @JvmStatic
        @Throws(JSONException::class)
        fun eventToJson(name: String?, bundle: Bundle): String {
            // Builds an object holding name and a nested parameters object with one entry per
            // bundle key; for example, name purchase with a bundle holding value=5 gives
            // {"name":"purchase","parameters":{"value":5}}.
            val event = JSONObject()
            val parameters = JSONObject()
            for (key in bundle.keySet()) {
                parameters.put(key, bundle.get(key))
            }
            // JSONObject.put with a null value removes the key, so a null name leaves the name
            // field out of the output.
            event.put("name", name)
            event.put("parameters", parameters)
            return event.toString()
        }

        @JvmStatic
        fun forConsentCode(code: String?): TypedDelegate {
            // Only a one-character code is decoded through ConsentCodes.fromCode; null, empty or
            // longer codes such as "ab" give UNINITIALIZED, and the status is wrapped with kind
            // 28.
            val status = if (!TextUtils.isEmpty(code) && code!!.length <= 1) {
                ConsentCodes.fromCode(code[0])
            } else {
                ConsentStatus.UNINITIALIZED
            }
            return TypedDelegate(28, status)
        }
    }
}
