package e.j.l

import android.view.View
import android.view.ViewGroup

internal class s(
	val f: ViewGroup
) : MutableIterator<View> {

	var e: Int = 0

	override fun hasNext(): Boolean = 
		e < f.childCount

	override fun next(): View = 
		f.getChildAt(e++) ?: throw IndexOutOfBoundsException()

	/**
	 * Step back so the removed child's shifted successor isn't skipped.
	 */
	override fun remove() {
		e--
		f.removeViewAt(e)
	}
}
