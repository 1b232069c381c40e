package flipboard.gui.board

import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.StringRes
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.SwipeDismissBottomSheet
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import observers.EmptyConsumer
import text.observeOnMain
import text.subscribeOnIo

/**
 * A sheet that personalizes a board: each of its subsections can be kept or left out. The
 * positive button sends the changes to the server; dismissing the sheet reports whether anything
 * changed.
 */
class BoardCustomizePresenter private constructor(
    private val activity: FlipboardActivity,
    private val section: Section,
    private val clickedItem: UsageEvent.MethodEventData,
    private val navFrom: String,
) {
    companion object {
        fun show(
            from: FlipboardActivity,
            section: Section,
            clickedItem: UsageEvent.MethodEventData,
            navFrom: String,
            @StringRes positiveRes: Int = R.string.done_button,
            @StringRes negativeRes: Int = R.string.cancel_button,
            onDismiss: ((Boolean) -> Unit)? = null,
        ) {
            BoardCustomizePresenter(from, section, clickedItem, navFrom).show(positiveRes, negativeRes, onDismiss)
        }
    }

    private fun show(@StringRes positiveRes: Int, @StringRes negativeRes: Int, onDismiss: ((Boolean) -> Unit)?) {
        val subsections = section.subsections.orEmpty()
        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        content.addView(TextView(activity).apply { text = section.title })
        val checkBoxes = subsections.map { topic ->
            CheckBox(activity).apply {
                text = topic.title
                isChecked = topic.isSelected
                content.addView(this)
            }
        }
        val sheet = SwipeDismissBottomSheet(activity)
        var changed = false
        content.addView(Button(activity).apply {
            setText(positiveRes)
            setOnClickListener {
                changed = applySelection(checkBoxes.map { it.isChecked })
                sheet.dismiss()
            }
        })
        content.addView(Button(activity).apply {
            setText(negativeRes)
            setOnClickListener { sheet.dismiss() }
        })
        sheet.setContentView(ScrollView(activity).apply { addView(content) })
        sheet.setOnDismissListener { onDismiss?.invoke(changed) }

        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.method, clickedItem)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
        sheet.show()
    }

    /**
     * Sends the subsections whose state changed to the board; true when there was a change.
     */
    private fun applySelection(selected: List<Boolean>): Boolean {
        val subsections = section.subsections.orEmpty()
        val added = subsections.filterIndexed { i, topic -> selected[i] && !topic.isSelected }.map { it.remoteid }
        val removed = subsections.filterIndexed { i, topic -> !selected[i] && topic.isSelected }.map { it.remoteid }
        val boardId = section.boardId
        if ((added.isEmpty() && removed.isEmpty()) || boardId == null) {
            return false
        }
        subsections.forEachIndexed { i, topic -> topic.isSelected = selected[i] }
        FlipboardManager.instance.configProvider.apiService
            .updateBoardSections(boardId, added, removed, section.version)
            .subscribeOnIo()
            .observeOnMain()
            .subscribe(EmptyConsumer())
        return true
    }
}
