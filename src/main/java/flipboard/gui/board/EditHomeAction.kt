package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.SectionRequest
import flipboard.service.UserData
import flipboard.toolbox.usage.UsageEvent
import rx.LifecycleBinder

/**
 * "Edit home": logs the tap with [method] and opens the dialog in which the user edits the
 * sections on home. [onItemRemoved] is called once, the first time a section is taken off home
 * while [activity] lives.
 */
class EditHomeAction(
    private val activity: FlipboardActivity,
    private val method: UsageEvent.MethodEventData,
    private val onItemRemoved: (() -> Unit)?,
) {
    fun execute() {
        val event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
        event.set(UsageEvent.CommonEventData.type, "edit_home")
        event.set(UsageEvent.CommonEventData.method, method)
        event.submit()

        onItemRemoved?.let { callback ->
            val user = FlipboardManager.instance.user
            val sectionCount = user.sections.size
            LifecycleBinder.bindToActivity(UserData.eventBus.events(), activity)
                .filter { it is SectionRequest && user.sections.size < sectionCount }
                .firstElement()
                .subscribe { callback() }
        }
        CustomizeBoardDialog(activity, method).show()
    }
}
