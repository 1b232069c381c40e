package text

/**
 * Told of each message a [ResultObservable] it is added to sends, with the observable itself and the message's
 * argument.
 */
fun interface ResultObserver<T, M, O> {
    fun onUpdate(observable: T, message: M, arg: O?)
}
