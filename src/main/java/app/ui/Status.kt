/*
 * Two singleton states, Ready and Loading, as a closed set.
 */
package app.ui

internal sealed class Status {
    object Ready: Status()
    object Loading: Status()
}
