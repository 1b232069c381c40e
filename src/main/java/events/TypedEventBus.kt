package events

import io.reactivex.rxjava3.core.Observable
import reactive.EventBus

/**
 * An event bus whose events each carry a [TypedEvent.type].
 */
class TypedEventBus<E : TypedEventBus.TypedEvent<T>, T> {
    private val bus = EventBus<E>()

    fun post(event: E) = bus.post(event)

    fun events(): Observable<E> = bus.events()

    fun asObservable(): Observable<E> = bus.events()

    /** An event of a [TypedEventBus], tagged with its [type]. */
    open class TypedEvent<T>(val type: T)
}
