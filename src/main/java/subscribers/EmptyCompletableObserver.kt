package subscribers

import io.reactivex.rxjava3.observers.DisposableCompletableObserver

/**
 * A Completable observer that does nothing with completion or errors. Subclasses override only
 * the callbacks they care about.
 */
open class EmptyCompletableObserver : DisposableCompletableObserver() {
    override fun onComplete() {
    }

    override fun onError(e: Throwable) {
    }
}
