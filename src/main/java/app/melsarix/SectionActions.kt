/*
 * Fills an overflow menu for a section with up to two entries: a home add-or-remove entry and,
 * when allowed, a delete entry. Choosing any entry runs onSelect first. Removing from home waits
 * for a confirmation dialog, whose positive click is handled by RemoveFromHomeAction. Adding to
 * home starts at once. Both home changes go through openSectionWithRetry with the same navigation
 * data, tagged add_to_home or remove_from_home.
 */
package app.melsarix

import actions.confirmDeleteMagazine
import actions.confirmDeleteSection
import actions.openSectionWithRetry
import androidx.fragment.app.DialogFragment
import dialogs.DialogBuilder as ConfirmDialog
import dialogs.DialogListener
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.OverflowMenu
import flipboard.io.HomeSections
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

internal object SectionActions {

    /**
     * Tile placeholder colours, picked by grid position in TocSectionsView, so the fifth tile
     * reuses the first colour.
     */
    val placeholderColors = intArrayOf(
            R.color.toc_tile_placeholder_1,
            R.color.toc_tile_placeholder_2,
            R.color.toc_tile_placeholder_3,
            R.color.toc_tile_placeholder_4
    )

    /**
     * Passes every argument straight to showMenu, keeping the same defaults.
     */
    fun addSectionItems(presenter: OverflowMenu, flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, allowShowDeleteAction: Boolean = true, allowShowRemoveFromHome: Boolean = true, onSelect: () -> Unit = { }) =
            showMenu(presenter, flipboardActivity, section, navMethod, navFrom, allowShowDeleteAction, allowShowRemoveFromHome, onSelect)

    fun showMenu(
            presenter: OverflowMenu,
            flipboardActivity: FlipboardActivity,
            section: Section,
            navMethod: UsageEvent.MethodEventData,
            navFrom: String,
            allowShowDeleteAction: Boolean = true,
            allowShowRemoveFromHome: Boolean = true,
            onSelect: () -> Unit = { }
    ) {
        // A section gets either the remove entry (on home and allowed) or the add entry (not on
        // home and not excluded), never both. A section on home with allowShowRemoveFromHome false
        // gets no home entry.
        if (HomeSections.isOnHome(section)) {
            if (allowShowRemoveFromHome) {
                presenter.addItemByTitle(flipboardActivity.getString(R.string.action_sheet_remove_from_home)) {
                    onSelect()
                    ConfirmDialog().apply {
                        setTitle(flipboardActivity.getString(R.string.action_sheet_remove_from_home))
                        setPositiveButton(R.string.remove_button)
                        setNegativeButton(R.string.cancel_button)
                        setListener(RemoveFromHomeAction(section, navFrom, flipboardActivity, navMethod))
                        // The dialog is shown under the fragment tag remove_from_home.
                        show(flipboardActivity, "remove_from_home")
                    }
                }
            }
        } else if (!section.isExcludedFromHome()) {
            // Unlike removal, adding to home has no confirmation step.
            presenter.addItemById(R.string.action_sheet_add_to_home) {
                onSelect()
                HomeSections.addToHome(section, navFrom).openSectionWithRetry(
                        flipboardActivity,
                        navFrom,
                        section,
                        UsageEvent.EventDataType.add_to_home,
                        navMethod,
                        navFrom)
            }
        }

        if (allowShowDeleteAction) {
            // Only boards and magazines owned by the current user can be deleted
            if (!(section.isBoard() || FlipboardManager.instance.user.findMagazine(section.getTocSection().getMagazineTarget())?.author?.userid == FlipboardManager.instance.user.uid)) {
                // Returning here skips only the delete entry, because the home entries were
                // already added above.
                return
            }
            presenter.addItemByTitle(flipboardActivity.getString(R.string.action_sheet_delete_section)) {
                onSelect()
                // Boards are deleted by board id, and the user's magazines by their target.
                if (section.isBoard()) {
                    confirmDeleteSection(section, flipboardActivity, section.getBoardId(), navMethod, navFrom)
                } else {
                    confirmDeleteMagazine(flipboardActivity, section, navMethod, navFrom)
                }
            }
        }
    }

    /**
     * Only the positive click is overridden, so the home removal starts only after the user
     * confirms in the dialog.
     */
    private class RemoveFromHomeAction(private val section: Section, private val navFrom: String, private val flipboardActivity: FlipboardActivity, private val navMethod: UsageEvent.MethodEventData) : DialogListener() {
        override fun onPositiveClicked(dialog: DialogFragment) {
            HomeSections.removeFromHome(section, navFrom).openSectionWithRetry(
                    flipboardActivity,
                    navFrom,
                    section,
                    UsageEvent.EventDataType.remove_from_home,
                    navMethod,
                    navFrom)
        }
    }
}
