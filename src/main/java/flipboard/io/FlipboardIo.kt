package flipboard.io

import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRequest
import flipboard.service.TitlesChangedRequest
import flipboard.service.UserData
import io.reactivex.rxjava3.core.Observable
import reactive.EventBus

/**
 * The home's sections as streams: what the home carousel shows after cover stories, a bus that
 * tells when that list changed, and adding a section to it.
 */
object FlipboardIo {

    sealed class SectionsEvent {
        /** The user's list of sections changed: one was added, removed or the list reordered. */
        object Changed : SectionsEvent()
    }

    /** One load of the home sections, in display order. */
    data class HomeSectionsLoad(val sections: List<Section>)

    val sectionsBus = EventBus<SectionsEvent>()

    init {
        // The user's own bus reports each section added or removed and each new order of the list.
        UserData.eventBus.events()
            .filter { it is TitlesChangedRequest || it is SectionRequest }
            .subscribe { sectionsBus.post(SectionsEvent.Changed) }
    }

    val homeSections = HomeSectionList

    /** The user's followed sections, cover stories left out (the carousel shows it first on its own). */
    object HomeSectionList {
        fun sections(): List<Section> {
            val user = FlipboardManager.instance.user
            return user.sections.filter { it !== user.coverStories }
        }

        fun size(): Int = sections().size

        /** Fetches new items for every home section. */
        fun refresh() {
            FeedUpdater.refreshSections(sections(), wasAutoRefresh = true, isNgl = false)
        }
    }

    fun loadHomeSections(): Observable<HomeSectionsLoad> =
        Observable.fromCallable { HomeSectionsLoad(homeSections.sections()) }

    /** Follows [section], which puts it on home; emits the section once done. */
    fun addToHome(section: Section, navFrom: String): Observable<Section> = HomeSections.addToHome(section, navFrom)
}
