/*
 * Defines the app's user-communication items (dialogs, tooltips, full-screen education pages and a
 * snackbar) keyed by id, plus the page images for multi-page education. Each buildUserComms call
 * creates new items, resolving their text from the given Context's string resources. Some items
 * chain through a SEQUENCE action whose argument is another key of the same map. The chain is
 * add_magazine_to_home, then topic_added_to_home_check_it_out, then topic_added_to_home_tip, then
 * topic_added_personalize_tip. Each map key repeats the item's own id field.
 */
package ads2

import android.content.Context
import flipboard.core.R
import flipboard.gui.PopoverWindow
import flipboard.model.UserCommsAction
import flipboard.model.UserCommsActionType
import flipboard.model.UserCommsDisplayType
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsPage
import flipboard.model.UserCommsType

/**
 * Holds no state, so every result is rebuilt from the arguments on each call.
 */
object UserCommsConfig {

    /**
     * mapOf keeps the listed order, and if a key were repeated the later entry would replace the
     * earlier one. The strings follow the passed context's current configuration, so a context
     * with another locale yields differently worded items.
     */
    fun buildUserComms(context: Context): Map<String, UserCommsItem> = mapOf(
        "add_magazine_to_home" to UserCommsItem(
            "add_magazine_to_home",
            UserCommsType.DIALOG,
            title = context.getString(R.string.add_to_home_alert_title_format),
            subtitle = context.getString(R.string.add_to_home_alert_message),
            displayType = UserCommsDisplayType.SLIDE_UP_SHEET,
            actionButtonText = context.getString(R.string.action_sheet_add_to_home),
            dismissButtonText = context.getString(R.string.not_now_button),
            onActionButtonTapAction = UserCommsAction(
                UserCommsActionType.SEQUENCE,
                "topic_added_to_home_check_it_out"
            ),
            userCommsPages = null
        ),
        "follow_tab_tip_id" to UserCommsItem(
            "follow_tab_tip_id",
            UserCommsType.TOOLTIP,
            title = context.getString(R.string.edu_follow_tab_tip),
            subtitle = null,
            displayType = UserCommsDisplayType.HINT,
            actionButtonText = null,
            dismissButtonText = null,
            onActionButtonTapAction = null,
            userCommsPages = null,
            tooltipArrowOrientation = PopoverWindow.Orientation.VERTICAL
        ),
        "launch_group_magazines" to UserCommsItem(
            "launch_group_magazines",
            UserCommsType.EDU,
            title = null,
            subtitle = null,
            displayType = UserCommsDisplayType.FULL_SCREEN,
            actionButtonText = context.getString(R.string.get_started_button),
            dismissButtonText = null,
            onActionButtonTapAction = null,
            userCommsPages = listOf(
                UserCommsPage(
                    "launch_group_magazines",
                    context.getString(R.string.edu_group_magazine_create_title),
                    null,
                    context.getString(R.string.edu_group_magazine_create_subtitle),
                    null,
                    null
                ),
                UserCommsPage(
                    "launch_group_magazines",
                    context.getString(R.string.edu_group_magazine_invite_title),
                    null,
                    context.getString(R.string.edu_group_magazine_invite_subtitle),
                    null,
                    null
                ),
                UserCommsPage(
                    "launch_group_magazines",
                    context.getString(R.string.edu_group_magazine_flip_title),
                    null,
                    context.getString(R.string.edu_group_magazine_flip_subtitle),
                    null,
                    null
                )
            )
        ),
        "personalize_for_you" to UserCommsItem(
            "personalize_for_you",
            UserCommsType.TOOLTIP,
            title = context.getString(R.string.edu_personalize_for_you),
            subtitle = null,
            actionButtonText = context.getString(R.string.hint_dismiss),
            displayType = UserCommsDisplayType.HINT,
            dismissButtonText = context.getString(R.string.hint_dismiss),
            onActionButtonTapAction = UserCommsAction(
                UserCommsActionType.CUSTOM,
                "todo"
            ),
            userCommsPages = null,
            tooltipArrowOrientation = PopoverWindow.Orientation.VERTICAL
        ),
        "search_more_topics_tooltip" to UserCommsItem(
            "search_more_topics_tooltip",
            UserCommsType.TOOLTIP,
            title = context.getString(R.string.hint_search_more_topics),
            subtitle = null,
            displayType = UserCommsDisplayType.HINT,
            actionButtonText = null,
            dismissButtonText = context.getString(R.string.hint_dismiss),
            onActionButtonTapAction = null,
            userCommsPages = null,
            tooltipArrowOrientation = PopoverWindow.Orientation.VERTICAL
        ),
        "topic_added_to_home_check_it_out" to UserCommsItem(
            "topic_added_to_home_check_it_out",
            UserCommsType.DIRECT_RESPONSE,
            title = context.getString(R.string.edu_topic_added_home_check_it_out_title),
            subtitle = null,
            displayType = UserCommsDisplayType.SNACKBAR,
            actionButtonText = context.getString(R.string.edu_topic_added_home_check_it_out_action_button),
            dismissButtonText = null,
            onActionButtonTapAction = UserCommsAction(
                UserCommsActionType.SEQUENCE,
                "topic_added_to_home_tip"
            ),
            userCommsPages = null,
            snackbarDurationMS = 5000,
            tooltipArrowOrientation = PopoverWindow.Orientation.VERTICAL
        ),
        "topic_added_to_home_tip" to UserCommsItem(
            "topic_added_to_home_tip",
            UserCommsType.TOOLTIP,
            title = context.getString(R.string.edu_topic_added_topic_home_tip_title),
            subtitle = null,
            actionButtonText = context.getString(R.string.hint_dismiss),
            displayType = UserCommsDisplayType.HINT,
            dismissButtonText = context.getString(R.string.hint_dismiss),
            onActionButtonTapAction = UserCommsAction(
                UserCommsActionType.SEQUENCE,
                "topic_added_personalize_tip"
            ),
            userCommsPages = null,
            tooltipArrowOrientation = PopoverWindow.Orientation.VERTICAL
        ),
        "topic_added_personalize_tip" to UserCommsItem(
            "topic_added_personalize_tip",
            UserCommsType.TOOLTIP,
            title = context.getString(R.string.edu_personalize_topic_tip_title),
            subtitle = null,
            displayType = UserCommsDisplayType.HINT,
            actionButtonText = null,
            dismissButtonText = context.getString(R.string.hint_dismiss),
            onActionButtonTapAction = null,
            userCommsPages = null,
            tooltipArrowOrientation = PopoverWindow.Orientation.VERTICAL
        ),
    )

    /**
     * Supplies the images for multi-page education items, looked up by the same id as the items.
     */
    fun getPageDrawables(userCommId: String): List<Int> {
        // launch_group_magazines gets three drawables, matching in count and order the three
        // UserCommsPage entries built for it. Every other id, including unknown ones, gets an
        // empty list.
        return when (userCommId) {
            "launch_group_magazines" -> listOf(
                R.drawable.edu_group_magazine_page_one,
                R.drawable.edu_group_magazine_page_two,
                R.drawable.edu_group_magazine_page_three
            )
            else -> listOf()
        }
    }
}
