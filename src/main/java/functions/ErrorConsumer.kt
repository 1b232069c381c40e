package functions

import io.reactivex.rxjava3.functions.Consumer

/**
 * A [Consumer] of items or errors, handed to doOnNext, doOnError and subscribe.
 */
fun interface ErrorConsumer<T : Any> : Consumer<T>
