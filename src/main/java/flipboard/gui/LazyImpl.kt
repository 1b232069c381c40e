/*
 * Property delegate that runs its initializer on the first read and returns the stored result
 * after that. The sentinel marks the unset state, so a null result is cached too.
 */
package flipboard.gui

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

// Marks a value that has not been computed yet
private object Uninitialized

class LazyImpl<T, V>(private val initializer: (T, KProperty<*>) -> V) : ReadOnlyProperty<T, V> {
    private var value: Any? = Uninitialized
    override fun getValue(thisRef: T, property: KProperty<*>): V {
        if (value == Uninitialized) {
            value = initializer(thisRef, property)
        }
        return value as V
    }
}
