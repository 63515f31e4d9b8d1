/*
 * Tests the top-level helpers in ExtensionsKt, one area per method, mostly against the Robolectric
 * application context. The areas are notification builders and styles, activity lookup and safe
 * dialog show and dismiss, host canonicalization and range checks, JSON readers and text
 * formatting, okio sinks and sources and TaskRunner log lines, and an observable delegate on a
 * BaseObservable.
 */
package app.extensions

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.view.ContextThemeWrapper
import androidx.appcompat.app.AlertDialog
import androidx.databinding.BaseObservable
import app.extensions.ExtensionsKt.*
import app.extensions.biometric.BiometricChallenge.Result.Failure
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.util.logging.*
import kotlin.properties.ReadWriteProperty
import okhttp3.internal.concurrent.Task
import okhttp3.internal.concurrent.TaskRunner
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import welbemex.kurogo.activity.ModuleActivity

@RunWith(RobolectricTestRunner::class)
class ExtensionsKtTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun notificationBuilderAndStyles() {
        // Creates channel "ch" with low importance, and the check below finds badges off for it.
        val builder = createNotificationBuilder(context, "ch", "C", NotificationManager.IMPORTANCE_LOW, false)
        val both = Notification.FLAG_AUTO_CANCEL or Notification.FLAG_SHOW_LIGHTS
        // Masking with both flags checks that each one is set, whatever other flags the builder
        // adds.
        assertEquals(both, builder.build().flags and both)
        assertFalse(context.getSystemService(NotificationManager::class.java).getNotificationChannel("ch").canShowBadge())
        // Reuses the one builder, so each call replaces the style left by the previous call.
        fun styled(body: String?, bitmap: Bitmap?) = builder.also { applyBigPictureNotification(context, it, body, "t", bitmap) }
            .build().extras.getString(Notification.EXTRA_TEMPLATE)
        // No body and no bitmap set no template. A body alone gives BigTextStyle. A bitmap gives a
        // decorated custom view.
        assertNull(styled(null, null))
        assertEquals(Notification.BigTextStyle::class.java.name, styled("b", null))
        assertEquals(Notification.DecoratedCustomViewStyle::class.java.name, styled("b", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun activityDialogAndBiometricHelpers() {
        val activity = Robolectric.buildActivity(ModuleActivity::class.java).setup().get()
        // Unwraps a context wrapper to reach its activity; the application context wraps none, so
        // the result is null.
        assertSame(activity, findActivity(ContextThemeWrapper(activity, 0)))
        assertNull(findActivity(context))
        val dialog = AlertDialog.Builder(activity).create()
        // Dismissing a dialog that was never shown returns false. Showing returns true, and
        // dismissing afterwards returns true.
        assertFalse(dismissSafely(dialog))
        assertTrue(showSafely(dialog) && dismissInterfaceSafely(dialog))
        activity.finish()
        // Once the activity is finishing, showing is refused and returns false.
        assertFalse(showSafely(dialog))
        assertEquals("Unlock " + context.getString(edu.psu.pennstatego.R.string.app_name), buildBiometricPromptArgs(activity).title)
        assertTrue(isChallengeDeclined(Failure(Failure.Reason.CHALLENGE_DECLINED)))
    }

    @Test
    fun hostsAndBytes() {
        // Brackets are stripped and IPv6 is written in its shortest form. When two zero runs tie,
        // as in 1:0:0:0:1:0:0:0, the first run is compressed.
        assertEquals("::1", canonicalizeHost("[0:0:0:0:0:0:0:1]"))
        assertEquals("1::1:0:0:0", canonicalizeHost("1:0:0:0:1:0:0:0"))
        assertEquals("1.2.3.4", canonicalizeHost("::ffff:1.2.3.4"))
        assertEquals("xn--exmple-cua.com", canonicalizeHost("Exämple.COM"))
        // Rejected inputs are a doubled "::", nine groups, a five-digit group, an IPv4 part with a
        // leading zero, a space, and the empty string.
        for (bad in listOf("1::2::3", "1:2:3:4:5:6:7:8:9", "12345::", "::1.2.03.4", "a b", "")) assertNull(bad, canonicalizeHost(bad))
        assertEquals("ab", byteToHex(0xAB.toByte()))
        // The getsockname message counts only when the error has a cause.
        assertEquals(listOf(true, false), listOf(Exception(), null).map { isAndroidGetsocknameError(AssertionError("getsockname failed", it)) })
        // A size of 10 with offset 8 and count 2 ends exactly at the limit. Offset 8 with count 3
        // runs past it, and a negative offset is refused.
        checkOffsetAndCount(10, 8, 2)
        for ((offset, count) in listOf(8L to 3L, -1L to 0L))
            assertThrows(ArrayIndexOutOfBoundsException::class.java) { checkOffsetAndCount(10, offset, count) }
        // Compares two bytes starting at index 1 of the first array and index 0 of the second.
        assertTrue(arrayRangeEquals(byteArrayOf(1, 2, 3), 1, byteArrayOf(2, 3), 0, 2))
    }

    @Test
    fun jsonAndText() {
        val node = ObjectMapper().readTree("""{"n":"12","d":1.5,"t":"  x ","o":{},"z":null}""")
        // The quoted "12" is read as a long, and text is trimmed.
        assertEquals(listOf(12L, 1.5f, "x"), listOf(getJsonLong(node, "n"), getJsonFloat(node, "d"), getJsonText(node, "t")))
        // An object, a JSON null and a missing key all read as null.
        assertNull(getJsonText(node, "o") ?: getJsonDouble(node, "z") ?: getJsonLong(node, "none"))
        // The map keeps the JSON key order, with "b" before "a".
        assertEquals(listOf("b" to 1, "a" to "x"), jsonObjectToMap(JSONObject("""{"b":1,"a":"x"}""")).toList())
        // Elements the mapper returns null for are dropped, so "1" is gone.
        assertEquals(listOf(2), parseJsonMap("""["1","2"]""") { it.toInt().takeIf { n -> n > 1 } })
        // Nanoseconds are rounded to the nearest unit: 999_499 gives 999 µs, 999_500 gives 1 ms,
        // and 1.5e9 gives 2 s. Each result is padded to six characters.
        assertEquals(listOf("999 µs", "  1 ms", "  2 s ", " -1 µs"), listOf(999_499L, 999_500, 1_500_000_000, -501).map { formatDuration(it) })
        // Whitespace-only text counts as empty.
        assertNull(nullIfEmpty(" \n"))
        assertEquals(listOf(true, false), listOf(2, 6).map { startsWithAny("Hello", arrayOf("x", "he"), 9, true, it) })
    }

    @Test
    fun okioAndLogging() {
        val file = File.createTempFile("ext", null).apply { writeText("zz") }
        // The file ends as "abc", so this sink replaced the earlier "zz" and appendingSink then
        // added "c" after it.
        toBufferedSink(fileSink(file, true, 1, null)).use { it.writeUtf8("ab") }
        toBufferedSink(appendingSink(file)).use { it.writeUtf8("c") }
        assertEquals("abc", toBufferedSource(streamSource(file.inputStream())).readUtf8())
        // Reflective lookup of the helper that maps a byte index in a segmented snapshot to its
        // segment. 8191 falls in segment 0 and 8192 in segment 1.
        val segment = ExtensionsKt::class.java.methods.first { it.name == "segment" }
        val bytes = Buffer().write(ByteArray(10_000)).snapshot()
        assertEquals(listOf(0, 1, 1), listOf(8191, 8192, 9999).map { segment.invoke(null, bytes, it) })

        val records = mutableListOf<String>()
        // FINE is needed for log lines to be emitted at all.
        TaskRunner.logger.level = Level.FINE
        TaskRunner.logger.addHandler(object : StreamHandler() {
            override fun publish(record: LogRecord) { records += record.message }
        })
        val queue = TaskRunner.INSTANCE.newQueue()
        logFrame(object : Task("job") { override fun runOnce() = -1L }, queue, "run")
        // The line is the queue, the label padded to a fixed width, a colon, and the task name.
        assertEquals(listOf("$queue run                   : job"), records)
    }

    @Test
    fun observablePropertyReportsChangesOnlyWithCallback() {
        val owner = BaseObservable()
        val changes = mutableListOf<Any?>()
        // The callback receives an old-to-new pair.
        fun property(mask: Int) = @Suppress("UNCHECKED_CAST")
        (createObservableProperty(2, "a", { it: Any? -> changes += it }, mask) as ReadWriteProperty<BaseObservable, String>)
        // Setting "b" twice reports once, so an unchanged value is not reported again.
        property(0).apply { setValue(owner, ::context, "b"); setValue(owner, ::context, "b") }
        // With this mask nothing is reported at all.
        property(4).setValue(owner, ::context, "c")
        assertEquals(listOf("a" to "b"), changes)
    }
}
