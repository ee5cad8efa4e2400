/*
 * Exercises TypedDelegate in the roles its constructor arguments and kind numbers pick. These are
 * a state cell keeping the newest data, error recovery, providers, Gson-style constructors,
 * content-info and input-content builders, an iterator adapter, a TextView helper and localised
 * string lookup. Each test builds a delegate and checks the object or value it yields.
 */
package app

import android.content.ClipData
import android.content.ClipDescription
import android.net.Uri
import android.os.Bundle
import android.view.inputmethod.InputContentInfo
import android.widget.TextView
import app.wrapper.SourceHolder
import app.wrapper.TypedDelegate
import appmodule.ContextModule
import com.google.gson.JsonIOException
import com.google.gson.reflect.TypeToken
import com.vpnapp.zenshield.libbox.NetworkInterface
import datastorecore.CorruptionError
import datastorecore.DataState
import datastorecore.FinalState
import datastorecore.ReadErrorState
import datastorecore.StoreSource
import emojitext.TextViewHelper
import inputcontent.PlatformInputContent
import localization.LocalizedResources
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import providers.SourceProvider
import java.util.EnumMap
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DelegateJobsTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * The initialiser sets count to 5, so a value of 5 shows the constructor ran and 0 shows the
     * object was made without it.
     */
    class Counter {
        var count = 5
    }

    /**
     * Throws from its constructor, to check how a failure during reflective construction is
     * wrapped.
     */
    class Failing {
        init {
            throw IllegalStateException("boom")
        }
    }

    @Test
    fun stateCellKeepsNewestDataAndFinalState() {
        // Versions decide updates. Data at version 2 is kept when version 2 arrives again and
        // replaced by version 3.
        val cell = TypedDelegate(10)
        val first = DataState("a", 2)
        cell.updateState(first)
        assertSame(first, cell.currentState())
        cell.updateState(DataState("old", 2))
        assertSame(first, cell.currentState())
        val newer = DataState("b", 3)
        cell.updateState(newer)
        assertSame(newer, cell.currentState())
        // After a read error at version 4, data with the lower version 1 is still accepted.
        cell.delegate = flowcore.MutableStateCell(ReadErrorState(RuntimeException(), 4))
        val recovered = DataState("c", 1)
        cell.updateState(recovered)
        assertSame(recovered, cell.currentState())
        val final = FinalState(RuntimeException())
        // A final state stays in place: later data with version 9 is ignored.
        cell.delegate = flowcore.MutableStateCell(final)
        cell.updateState(DataState("d", 9))
        assertSame(final, cell.currentState())
    }

    @Test
    fun recoveryAndProviders() {
        val error = CorruptionError("bad")
        // recover passes the corruption error to the lambda and returns the lambda's result.
        assertEquals("new for bad", TypedDelegate { e: CorruptionError? -> "new for " + e!!.message }.recover(error))
        val source = object : StoreSource {}
        // Kind 0 with a provider yields a holder of the provider's source. Kind 1 with a context
        // module yields the string app.callbacks.
        assertSame(source, (TypedDelegate(0, SourceProvider { source }).get() as SourceHolder).source)
        assertEquals("app.callbacks", TypedDelegate(1, ContextModule(context)).get())
    }

    @Test
    fun gsonConstructors() {
        // Kind 22 makes an instance without running the constructor, so count is 0 rather than 5.
        assertEquals(0, (TypedDelegate(22, Counter::class.java).construct() as Counter).count)
        val mapType = object : TypeToken<EnumMap<TimeUnit, String>>() {}.type
        // Kind 23 needs the key type from a parameterized type. The raw EnumMap class has none and
        // fails with Invalid EnumMap type.
        assertTrue((TypedDelegate(23, mapType).construct() as EnumMap<*, *>).isEmpty())
        try {
            TypedDelegate(23, EnumMap::class.java).construct()
            fail()
        } catch (e: JsonIOException) {
            assertTrue(e.message!!.startsWith("Invalid EnumMap type"))
        }
        // Kind 0 with a constructor calls it, and an exception the constructor throws comes back
        // as the cause of a RuntimeException.
        assertEquals(5, (TypedDelegate(0, Counter::class.java.getConstructor()).construct() as Counter).count)
        try {
            TypedDelegate(0, Failing::class.java.getConstructor()).construct()
            fail()
        } catch (e: RuntimeException) {
            assertEquals("boom", e.cause!!.message)
        }
    }

    @Test
    fun contentInfoHoldsWhatWasSet() {
        val clip = ClipData.newPlainText("label", "text")
        val builder = TypedDelegate(clip, 1)
        val extras = Bundle().apply { putString("k", "v") }
        val link = Uri.parse("https://example.com/link")
        builder.setExtras(extras)
        builder.setUri(link)
        builder.setFlags(0)
        // The built info must hold the very clip, plus the flags, link and extras set on the
        // builder.
        val info = builder.build().a.a
        assertSame(clip, info.clip)
        assertEquals(0, info.flags)
        assertEquals(link, info.linkUri)
        assertEquals("v", info.extras!!.getString("k"))
    }

    @Test
    fun inputContentAndIteratorAndTextView() {
        val uri = Uri.parse("content://app/1")
        // A URI, a description and a null link yield a platform input-content wrapper whose info
        // carries the URI.
        val held = TypedDelegate(uri, ClipDescription("d", arrayOf("image/png")), null).delegate
        assertEquals(uri, ((held as PlatformInputContent).info as InputContentInfo).contentUri)
        val items = listOf(NetworkInterface(), NetworkInterface())
        // The adapter returns the list's items in order, then reports that none are left.
        val iterator = TypedDelegate(items.iterator())
        assertSame(items[0], iterator.next())
        assertTrue(iterator.hasNext())
        assertSame(items[1], iterator.next())
        assertTrue(!iterator.hasNext())
        val view = TextView(context)
        // A TextView yields a helper bound to that same view.
        assertSame(view, (TypedDelegate(view).delegate as TextViewHelper).view)
    }

    @Test
    fun localizedStringsByName() {
        val strings = TypedDelegate(3, LocalizedResources(context))
        // app_name resolves to the same text with no locale and with fr, and an unknown name gives
        // null.
        assertEquals("Callback Library", strings.localizedString("app_name", null))
        assertEquals("Callback Library", strings.localizedString("app_name", "fr"))
        assertNull(strings.localizedString("no_such_string", null))
    }
}
