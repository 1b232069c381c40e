package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.service.Section

/**
 * Opens sections from info screens and tells the caller when the user comes back.
 */
object SectionNavigator {
    private const val REQUEST_OPEN_MAGAZINE = 7351

    /**
     * Opens the magazine [section] under its own (auth) remote id [sectionId]; [onReturn] runs when
     * that screen closes.
     */
    fun openMagazineSection(activity: FlipboardActivity, section: Section, sectionId: String, onReturn: () -> Unit) {
        val intent = SectionLauncher.fromSectionDetails(sectionId, section.getFeedType(), section.getTitle(), section.getService(), section.getImageUrl())
            .buildIntent(activity, "magazine_view")
        activity.startActivityForResultWithListener(intent, REQUEST_OPEN_MAGAZINE) { _, _, _ -> onReturn() }
    }
}
