/*
 * Narrows the user event bus to topic-section requests and unread-count changes, then handles each
 * one on the main thread for as long as the activity's lifecycle binding lets events through.
 * NotificationEventFilter decides what passes, and NotificationCountConsumer either opens a board
 * for the requested topic or passes the repository's current unread total to the caller's
 * callback.
 */
package flipboard.gui

import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Predicate
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.createBoardForTopic
import flipboard.service.ServiceEvent
import flipboard.service.TopicSectionRequest
import flipboard.service.UserData
import flipboard.service.UnreadCountsChangedEvent
import rx.bindToLifecycle
import notifications.NotificationsRepository
import text.observeOnMain

/**
 * Observes service events for an activity: opens topic boards on request and reports unread notification counts.
 */
object NotificationBadgeUpdater {

    fun observeNotifications(
        activity: FlipboardActivity,
        onNotificationsCountChanged: (Int) -> Unit
    ) {
        // Filtering comes before the lifecycle binding and the main-thread hop, so only matching
        // events are switched to the main thread; the work happens in doOnNext, and the bare
        // subscribe() only starts the stream.
        UserData.eventBus.instance()
            .filter(NotificationEventFilter)
            .bindToLifecycle(activity)
            .observeOnMain()
            .doOnNext(NotificationCountConsumer(activity, onNotificationsCountChanged))
            .subscribe()
    }
}

private object NotificationEventFilter : Predicate<Any> {
    fun isNotificationEvent(event: ServiceEvent): Boolean = event is TopicSectionRequest || event is UnreadCountsChangedEvent

    /**
     * The cast expects every bus item to be a ServiceEvent; any other item makes it throw.
     */
    override fun test(event: Any): Boolean = isNotificationEvent(event as ServiceEvent)
}

private class NotificationCountConsumer(
    private val activity: FlipboardActivity,
    private val onNotificationsCountChanged: (Int) -> Unit
) : Consumer<Any> {
    fun handleEvent(event: ServiceEvent) {
        if (event is TopicSectionRequest) {
            createBoardForTopic(activity, event.section, event.rootTopicId, event.title)
        } else if (event is UnreadCountsChangedEvent) {
            // The count is read from NotificationsRepository when the event is handled, not taken
            // from the event.
            onNotificationsCountChanged.invoke(NotificationsRepository.instance.unreadTotal)
        }
    }

    override fun accept(event: Any) {
        handleEvent(event as ServiceEvent)
    }
}
