/*
 * Robolectric tests of two bridge handlers on a real ModuleActivity. ShareHandler reads JSON from
 * the "_nativeAPI" parameter and starts a share chooser. UnsupportedHandler shows an error dialog
 * naming the request.
 */
package app.bridge

import android.content.Intent
import android.widget.TextView
import app.web.BridgeMessage
import edu.psu.pennstatego.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import welbemex.kurogo.activity.ModuleActivity

@RunWith(RobolectricTestRunner::class)
class BridgeHandlersTest {
    private val activity = Robolectric.buildActivity(ModuleActivity::class.java).setup().get()

    /**
     * Wraps the JSON under "_nativeAPI", the key ShareHandler reads.
     */
    private fun share(json: String) = ShareHandler(BridgeMessage("share", mapOf("_nativeAPI" to json)), activity)

    @Test
    fun shareOpensChooserWithUrlAndTitle() {
        share("""{"shareURL":"https://a.com","shareTitle":"A"}""").handle()
        // The chooser, titled Share, wraps a send intent whose text is the URL.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals("Share", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://a.com", send.getStringExtra(Intent.EXTRA_TEXT))
        // Malformed JSON starts no activity.
        share("{").handle()
        assertNull(shadowOf(activity).nextStartedActivity)
        // A returned result, even with null data, tags the toolbar under R.string.refresh with
        // true.
        share("{}").handleActivityResult(1, null)
        assertEquals(true, activity.toolbar.getTag(R.string.refresh))
    }

    @Test
    fun unsupportedShowsFormattedError() {
        UnsupportedHandler(BridgeMessage("scan", mapOf()), activity).handle()
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        // The message embeds the data-class string of the BridgeMessage.
        assertEquals("This request is not supported: BridgeMessage(name=scan, params={})", message.text.toString())
    }
}
