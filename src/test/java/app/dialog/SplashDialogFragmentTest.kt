/*
 * Tests splash and view helpers inside a resumed ModuleActivity. commitWithArgs commits a
 * transaction with a Status. popBackWithArgs pops the back stack by name. bindScrollPosition keeps
 * a view's scroll and a SplashViewModel in step both ways. The children sequence of a ViewGroup
 * supports removal through its iterator. The fragment tests share one activity controller, so
 * stopping it affects later commits.
 */
package app.dialog

import android.view.View
import android.widget.FrameLayout
import app.extensions.ExtensionsKt.*
import app.ui.Action
import app.ui.Status
import androidx.core.view.children
import edu.psu.pennstatego.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import welbemex.kurogo.activity.ModuleActivity

@RunWith(RobolectricTestRunner::class)
class SplashDialogFragmentTest {
    private val controller = Robolectric.buildActivity(ModuleActivity::class.java).setup()
    private val fragments = controller.get().supportFragmentManager

    @Test
    fun splashHidesBusyBoxAndDismissesAllowingStateLoss() {
        var attached = 0
        // The callback is counted, and the assertion below expects exactly one run once the add
        // transaction has executed.
        val splash = SplashDialogFragment().apply { onDismiss = { attached++ } }
        commitWithArgs(fragments.beginTransaction().add(splash, "splash"), Status.Loading)
        fragments.executePendingTransactions()
        assertEquals(1, attached)
        assertEquals(View.GONE, splash.requireView().findViewById<View>(R.id.splashBusyBox).visibility)
        // Stopping the activity saves its state, so the dismiss below must allow state loss. The
        // fragment is still removed once the main looper runs.
        controller.pause().stop()
        splash.dismiss()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(fragments.findFragmentByTag("splash"))
        // After the stop, a commit with Status.Loading returns null, while one with Status.Ready
        // still returns a non-null result.
        assertNull(commitWithArgs(fragments.beginTransaction().add(SplashDialogFragment(), "a"), Status.Loading))
        assertNotNull(commitWithArgs(fragments.beginTransaction().add(SplashDialogFragment(), "b"), Status.Ready))
    }

    @Test
    fun popWithArgs() {
        fragments.beginTransaction().add(SplashDialogFragment(), "s").addToBackStack("s").commit()
        fragments.executePendingTransactions()
        // Returns true for the named entry, and the fragment added with it is removed.
        assertTrue(popBackWithArgs(fragments, Action.ImmediateItem(name = "s", flags = 1)))
        assertNull(fragments.findFragmentByTag("s"))
    }

    @Test
    fun scrollPositionAndChildSequence() {
        val model = SplashViewModel().apply { scrollPosition = 40 }
        val view = FrameLayout(controller.get())
        // Binding copies the model's 40 into the view's scrollY right away.
        bindScrollPosition(view, model)
        assertEquals(40, view.scrollY)
        view.scrollTo(0, 70)
        // Dispatches the tree observer's scroll-changed event by reflection, so the binding's
        // listener copies 70 back into the model.
        view.viewTreeObserver.let { it.javaClass.getDeclaredMethod("dispatchOnScrollChanged").apply { isAccessible = true }.invoke(it) }
        assertEquals(70, model.scrollPosition)
        val children = List(3) { View(controller.get()).also(view::addView) }
        assertEquals(children, view.children.toList())
        // After removing the first child through the iterator, next returns the second, so removal
        // keeps the iteration in step.
        val iterator = view.children.iterator() as MutableIterator<View>
        iterator.next(); iterator.remove()
        assertSame(children[1], iterator.next())
    }
}
