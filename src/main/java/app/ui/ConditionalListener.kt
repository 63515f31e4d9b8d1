package app.ui

import e.m.f_2

/**
 * A wrapper around [delegate] that only forwards changes whose index is [index], and then unregisters
 * itself from [composer].
 */
class ConditionalListener(
    private val index: Int,
    private val delegate: f_2.a,
    private val composer: f_2,
) : f_2.a() {
    override fun a(currentComposer: f_2, currentIndex: Int) {
        if (currentIndex == index) {
            delegate.a(currentComposer, currentIndex)
            // Unregisters from the constructor's composer, not currentComposer; other indexes
            // leave it registered.
            composer.g(this)
        }
    }
}
