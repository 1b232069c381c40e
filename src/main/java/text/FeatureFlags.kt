package text

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks
import android.content.res.Configuration
import android.os.Bundle
import io.reactivex.rxjava3.core.Observable
import reactive.EventBus

/**
 * Follows the app's activities once [register] has been called from the application: whether the app is in
 * the foreground, and the app and activity events that the screens listen to.
 */
object FeatureFlags : Application.ActivityLifecycleCallbacks, ComponentCallbacks {

    sealed class Event {
        /** The first activity of the process has been created. */
        object Ready : Event()
        /** The first activity was started after all had stopped. */
        object Foreground : Event()
        /** The last started activity stopped. */
        object Background : Event()
        /** An activity came to the front. */
        class Item(private val activity: Activity) : Event() {
            fun activity() = activity
        }
    }

    object Message {
        /** The device configuration changed (rotation, size, locale). */
        object Changed : Event()
    }

    sealed class ActivityEvent(val activity: Activity) {
        class Resumed(activity: Activity) : ActivityEvent(activity)
        class Paused(activity: Activity) : ActivityEvent(activity)
    }

    private val eventBus = EventBus<Event>()
    private val activityEventBus = EventBus<ActivityEvent>()
    private var createdCount = 0
    private var startedCount = 0

    fun register(application: Application) {
        // A new application is a new process: none of its activities exist yet.
        createdCount = 0
        startedCount = 0
        application.registerActivityLifecycleCallbacks(this)
        application.registerComponentCallbacks(this)
    }

    fun events(): Observable<Event> = eventBus.events()

    fun activityEvents(): Observable<ActivityEvent> = activityEventBus.events()

    fun isInForeground() = startedCount > 0

    fun isAppActive() = isInForeground()

    /** The first-launch reminder is not shown while the user is in the app. */
    fun isReminderDisabled() = isInForeground()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (createdCount++ == 0) {
            eventBus.post(Event.Ready)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        if (startedCount++ == 0) {
            eventBus.post(Event.Foreground)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        activityEventBus.post(ActivityEvent.Resumed(activity))
        eventBus.post(Event.Item(activity))
    }

    override fun onActivityPaused(activity: Activity) {
        activityEventBus.post(ActivityEvent.Paused(activity))
    }

    override fun onActivityStopped(activity: Activity) {
        if (startedCount > 0 && --startedCount == 0) {
            eventBus.post(Event.Background)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    override fun onConfigurationChanged(newConfig: Configuration) {
        eventBus.post(Message.Changed)
    }

    @Deprecated("Deprecated in Java")
    override fun onLowMemory() {}
}
