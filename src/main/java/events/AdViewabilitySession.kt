package events

import com.trello.rxlifecycle4.android.FragmentEvent
import io.reactivex.rxjava3.core.Observable

/**
 * A fragment that tells its lifecycle events as a stream, so work it starts can end with it.
 */
interface AdViewabilitySession {
    fun lifecycleEvents(): Observable<FragmentEvent>
}
