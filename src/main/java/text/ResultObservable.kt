package text

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds [ResultObserver]s and hands each message to all of them, in the order they were added. The type argument
 * [T] is the subclass itself, which is passed to the observers as the sender.
 */
abstract class ResultObservable<T, M, O> {
    private val observers = CopyOnWriteArrayList<ResultObserver<T, M, O>>()

    /** Adds [observer]; an observer that is already added is not added twice. */
    fun addObserver(observer: ResultObserver<T, M, O>) {
        observers.addIfAbsent(observer)
    }

    fun removeObserver(observer: ResultObserver<T, M, O>) {
        observers.remove(observer)
    }

    @Suppress("UNCHECKED_CAST")
    fun notifyObservers(message: M, arg: O?) {
        for (observer in observers) {
            observer.onUpdate(this as T, message, arg)
        }
    }
}
