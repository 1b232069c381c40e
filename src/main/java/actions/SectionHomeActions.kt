package actions

import androidx.fragment.app.DialogFragment
import ads.reporting.MagazineHelper
import dialogs.DialogBuilder
import dialogs.DialogListener
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.io.HomeSections
import flipboard.service.FlapApi
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException

/**
 * Runs a home change of [section] and logs it as [eventType]. When it fails the user is told and
 * may try again.
 */
fun <T : Any> Observable<T>.openSectionWithRetry(
    activity: FlipboardActivity,
    navFrom: String,
    section: Section,
    eventType: UsageEvent.EventDataType,
    navMethod: UsageEvent.MethodEventData,
    source: String,
) {
    val change = this
    change.observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            { MagazineHelper.logSectionAction(section, eventType, navMethod, navFrom, 1) },
            {
                MagazineHelper.logSectionAction(section, eventType, navMethod, navFrom, 0)
                if (!activity.isFinishing) {
                    DialogBuilder().apply {
                        setTitle(R.string.something_wrong_error_message)
                        setPositiveButton(R.string.topic_picker_retry_button)
                        setNegativeButton(R.string.cancel_button)
                        setListener(object : DialogListener() {
                            override fun onPositiveClicked(dialog: DialogFragment) {
                                change.openSectionWithRetry(activity, navFrom, section, eventType, navMethod, source)
                            }
                        })
                        show(activity, "section_home_retry")
                    }
                }
            },
        )
}

/** Asks before deleting the board [boardId] of [section]; deleting also takes it off home. */
fun confirmDeleteSection(section: Section, activity: FlipboardActivity, boardId: String?, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    DialogBuilder().apply {
        setTitle(activity.getString(R.string.action_sheet_delete_section))
        setPositiveButton(R.string.remove_button)
        setNegativeButton(R.string.cancel_button)
        setListener(object : DialogListener() {
            override fun onPositiveClicked(dialog: DialogFragment) {
                val delete = if (boardId == null) {
                    HomeSections.removeFromHome(section, navFrom)
                } else {
                    FlipboardManager.instance.configProvider.apiService.deleteBoards(listOf(boardId))
                        .subscribeOn(Schedulers.io())
                        .flatMap { HomeSections.removeFromHome(section, navFrom) }
                }
                delete.openSectionWithRetry(activity, navFrom, section, UsageEvent.EventDataType.remove_from_home, navMethod, navFrom)
            }
        })
        show(activity, "delete_section")
    }
}

/** Asks before deleting the user's magazine [section] at the server; it then leaves the user's magazines and home. */
fun confirmDeleteMagazine(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    DialogBuilder().apply {
        setTitle(activity.getString(R.string.action_sheet_delete_section))
        setPositiveButton(R.string.remove_button)
        setNegativeButton(R.string.cancel_button)
        setListener(object : DialogListener() {
            override fun onPositiveClicked(dialog: DialogFragment) {
                val user = FlipboardManager.instance.user
                val target = section.getTocSection().getMagazineTarget()
                Observable.create<Boolean> { emitter ->
                    FlipboardManager.instance.sharedStorage.deleteMagazine(user, target, object : FlapApi.Callback<Map<String, Any>> {
                        override fun onSuccess(result: Map<String, Any>?) {
                            emitter.onNext(true)
                            emitter.onComplete()
                        }

                        override fun onError(errorMessage: String?) = emitter.onError(IOException(errorMessage))
                    })
                }.observeOn(AndroidSchedulers.mainThread())
                    .doOnNext { user.removeMagazine(target) }
                    .openSectionWithRetry(activity, navFrom, section, UsageEvent.EventDataType.remove_from_home, navMethod, navFrom)
            }
        })
        show(activity, "delete_magazine")
    }
}
