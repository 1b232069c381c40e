package home

import actions.openSectionWithRetry
import ads.reporting.MagazineHelper
import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable

/**
 * Runs [change], a change of [section] on home, and logs it as [eventType] with its outcome. With
 * [offerRetry] a failure tells the user, who may try again; without it a failure is only logged.
 */
fun <T : Any> handleHomeSectionChange(
    change: Observable<T>,
    activity: FlipboardActivity,
    navFrom: String,
    section: Section,
    eventType: UsageEvent.EventDataType,
    navMethod: UsageEvent.MethodEventData,
    source: String,
    offerRetry: Boolean,
) {
    if (offerRetry) {
        change.openSectionWithRetry(activity, navFrom, section, eventType, navMethod, source)
        return
    }
    change.observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            { MagazineHelper.logSectionAction(section, eventType, navMethod, navFrom, 1) },
            { MagazineHelper.logSectionAction(section, eventType, navMethod, navFrom, 0) },
        )
}
