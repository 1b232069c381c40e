package rxutils

import com.trello.rxlifecycle4.android.FragmentEvent
import io.reactivex.rxjava3.core.Observable

/**
 * Something that reports the lifecycle events of a fragment as they happen.
 */
interface LifecycleEventSource {
    fun lifecycle(): Observable<FragmentEvent>
}
