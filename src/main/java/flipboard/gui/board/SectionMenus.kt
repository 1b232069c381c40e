/*
 * Adds section actions to an OverflowMenu. addEditOrPersonalizeItem always adds exactly one entry,
 * chosen by whether the section is editable. addEditItemIfOwned adds an edit entry only when the
 * current user authored the section's magazine. Every entry's click runs the caller's onSelect
 * first, then opens the matching options, customize or magazine screen.
 */
package flipboard.gui.board

import ads.reporting.FollowedTopicNavigator
import ads.reporting.MagazineHelper
import ads.reporting.SectionBoardActions
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.OverflowMenu
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import text.StringFormatter

fun OverflowMenu.addEditOrPersonalizeItem(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, onSelect: () -> Unit) {
    if (section.isEditable()) {
        // The label fills the edit format string with the section title, so both editable paths
        // produce the same kind of label.
        addItemByTitle(StringFormatter.format(flipboardActivity.getString(R.string.action_sheet_edit_section_format), section.title())) {
            onEditSectionSelected(onSelect, flipboardActivity, section, navMethod, navFrom)
        }
    } else {
        // Sections that are not editable get a fixed personalize label instead of a titled one.
        addItemById(R.string.magazine_menu_personalize) {
            onPersonalizeSelected(onSelect, flipboardActivity, section, navMethod, navFrom)
        }
    }
}

private fun onEditSectionSelected(onSelect: () -> Unit, activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    onSelect()
    SectionBoardActions.showSectionOptions(activity, section, navMethod, navFrom)
}

private fun onPersonalizeSelected(onSelect: () -> Unit, activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    onSelect()
    // The result flag from customizing is passed on unchanged to the follow-up navigation, so a
    // failed customize still reaches it.
    BoardCustomizePresenter.show(activity, section, navMethod, navFrom) { success ->
        onPersonalizeResult(activity, section, navFrom, success)
    }
}

private fun onPersonalizeResult(activity: FlipboardActivity, section: Section, navFrom: String, success: Boolean) {
    FollowedTopicNavigator.navigateAfterBoardCreated(activity, section, navFrom, success)
}

// Only the author of the magazine behind the section gets the edit entry.
fun OverflowMenu.addEditItemIfOwned(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, onSelect: () -> Unit) {
    // findMagazine can return null when the user has no magazine matching the section's target,
    // and then no item is added.
    val magazine = FlipboardManager.instance.user.findMagazine(section.meta().magazineTarget)
    // The null check comes first, so author is only read on a magazine that was found.
    if (magazine != null && FlipboardManager.instance.user.uid == magazine.author.userid) {
        addItemByTitle(StringFormatter.format(flipboardActivity.getString(R.string.action_sheet_edit_section_format), section.title())) {
            onEditMagazineSelected(onSelect, flipboardActivity, section, magazine, navMethod, navFrom)
        }
    }
}

private fun onEditMagazineSelected(onSelect: () -> Unit, activity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    onSelect()
    MagazineHelper.showMagazineMenu(activity, section, magazine, navMethod, navFrom)
}
