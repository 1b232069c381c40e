package flipboard.io

import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/** Changes to a section the user asks the server for. */
object SectionActionsApi {

    /**
     * Hides [section] for good: the server is told the user wants none of it on home, and it is
     * taken off home. Emits whether it was taken off.
     */
    @JvmStatic
    fun hideSection(section: Section): Observable<Boolean> =
        FlipboardManager.instance.configProvider.apiService
            .negativePreferences("section", section.getRemoteId(), "home", System.currentTimeMillis(), false)
            .subscribeOn(Schedulers.io())
            .flatMap { HomeSections.removeFromHome(section, "hide_permanently") }
            .doOnNext {
                UsageEvent.create(UsageEvent.EventAction.tap, UsageEvent.EventCategory.section).apply {
                    set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
                    set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_hide_forever_confirm)
                }.submit()
            }
}
