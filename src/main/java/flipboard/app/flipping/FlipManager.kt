package flipboard.app.flipping

import io.reactivex.rxjava3.core.Observable
import reactive.EventBus

/**
 * Tells the whole app when a page flip starts and when it ends, whichever flip view does it.
 */
object FlipManager {
    enum class FlipState {
        FLIP_STARTED,
        FLIP_FINISHED
    }

    class FlipEvent(val state: FlipState, val pageIndex: Int)

    private val bus = EventBus<FlipEvent>()

    fun flipEvents(): Observable<FlipEvent> = bus.events()

    fun post(state: FlipState, pageIndex: Int) = bus.post(FlipEvent(state, pageIndex))
}
