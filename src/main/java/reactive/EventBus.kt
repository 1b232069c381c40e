package reactive

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * Hands each posted event to the subscribers of [events] at that time.
 */
class EventBus<T : Any> {
    private val subject = PublishSubject.create<T>().toSerialized()

    fun post(event: T) = subject.onNext(event)

    fun events(): Observable<T> = subject.hide()

    fun observe(): Observable<T> = events()

    fun asObservable(): Observable<T> = events()

    fun instance(): Observable<T> = events()

    fun observable(): Observable<T> = events()
}
