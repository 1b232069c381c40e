package flipboard.io

import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Follows sections for the user, off the main thread.
 */
object SubscriptionHelper {

    /** Adds [section] to the user's sections and subscribes to it; emits the followed section. */
    fun follow(section: Section, navFrom: String): Observable<Section> =
        Observable.fromCallable { FlipboardManager.instance.user.follow(section, true, true, navFrom, null, null) ?: section }
            .subscribeOn(Schedulers.io())
}
