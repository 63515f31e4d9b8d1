/*
 * Backs a property of a BaseObservable, notifying propertyKey and an optional onChange hook on
 * each real change.
 */
package app.observable

import androidx.databinding.BaseObservable
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class ObservableProperty<P>(
    private val propertyKey: Int,
    private var value: P,
    private val onChange: ((Pair<P, P>) -> Unit)?,
) : ReadWriteProperty<BaseObservable, P> {
    override fun getValue(thisRef: BaseObservable, property: KProperty<*>): P {
        return value
    }

    override fun setValue(thisRef: BaseObservable, property: KProperty<*>, value: P) {
        // Equal values skip notification; onChange gets the (old, new) pair after the new value is
        // stored.
        if (this.value != value) {
            val change = Pair(this.value, value)
            this.value = value
            thisRef.notifyPropertyChanged(propertyKey)
            onChange?.invoke(change)
        }
    }
}
