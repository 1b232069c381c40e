package text

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A delegate that creates the real delegate (e.g. a preference) on first use. */
fun <T> lazyDelegate(factory: () -> ReadWriteProperty<Any?, T>): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
        private val delegate by lazy(factory)

        override fun getValue(thisRef: Any?, property: KProperty<*>): T = delegate.getValue(thisRef, property)

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) =
            delegate.setValue(thisRef, property, value)
    }

object LazyUtils {
    fun <T> lazyDelegate(factory: () -> ReadWriteProperty<Any?, T>): ReadWriteProperty<Any?, T> = text.lazyDelegate(factory)
}

/** A var whose first value is computed on first read, unless it is set before. */
class LazyValue<T>(private val initializer: () -> T) : ReadWriteProperty<Any?, T> {
    private var initialized = false
    private var value: T? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        if (!initialized) {
            value = initializer()
            initialized = true
        }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
        initialized = true
    }
}
