package flipboard.io

import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * The sections on the user's home: the sections the user follows.
 */
object HomeSections {

    fun isOnHome(section: Section): Boolean =
        FlipboardManager.instance.user.findSection(section.remoteId)?.isFollowed == true

    /** Follows [section], which puts it on home; emits the section once done. */
    fun addToHome(section: Section, navFrom: String): Observable<Section> = SubscriptionHelper.follow(section, navFrom)

    /** Unfollows [section], which takes it off home; emits whether it was removed. */
    fun removeFromHome(section: Section, navFrom: String): Observable<Boolean> =
        Observable.fromCallable { FlipboardManager.instance.user.unfollowSection(section, true, navFrom, null, null) }
            .subscribeOn(Schedulers.io())
}

/** [HomeSections.addToHome] under the name its callers use. */
fun addSectionToHome(section: Section, navFrom: String): Observable<Section> = HomeSections.addToHome(section, navFrom)
