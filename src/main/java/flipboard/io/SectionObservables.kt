package flipboard.io

import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable

/**
 * Section changes as observables, so they can be chained after a server request.
 */
object SectionObservables {
    /**
     * Adds the section to the user's home when subscribed to, logging the follow with navFrom,
     * and emits the section the user now follows.
     */
    @JvmStatic
    fun observableFor(section: Section, navFrom: String): Observable<Section> = Observable.fromCallable {
        FlipboardManager.instance.user.subscribeAuthorSection(section, true, true, null, null, null, navFrom)
    }
}
