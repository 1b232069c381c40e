package events

import io.reactivex.rxjava3.core.Observable

/**
 * App-wide events that screens listen to, such as the request to submit pending usage now.
 */
object EventBus {

    sealed class Event {
        /** Pending usage (such as section view time) should be submitted now. */
        object Flush : Event()
    }

    private val bus = reactive.EventBus<Event>()

    fun post(event: Event) = bus.post(event)

    fun events(): Observable<Event> = bus.events()
}
