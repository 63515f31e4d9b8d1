package app.ui

import e.m.f_2

/**
 * Adapts a lambda to f_2.a, forwarding both arguments unchanged.
 */
class ContentRenderer(private val content: (f_2, Int) -> Unit) : f_2.a() {
    override fun a(composer: f_2, index: Int) {
        content.invoke(composer, index)
    }
}
