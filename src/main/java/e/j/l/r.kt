package e.j.l

import android.view.View
import android.view.ViewGroup

/**
 * Yields the children of a lazily, in index order, via s.
 */
internal class r(
	val a: ViewGroup
) : Sequence<View> {

	override fun iterator(): Iterator<View> =
		s(a)
}
