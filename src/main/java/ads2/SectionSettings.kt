package ads2

import flipboard.gui.section.SectionViewUsageTracker
import flipboard.service.Section

/**
 * Holds per-section state.
 */
interface SectionSettings {
    var isEnabled: Boolean
    /**
     * The names, flags and views maps are all keyed by Section.
     */
    val sectionNames: MutableMap<Section, String>
    val sectionFlags: MutableMap<Section, Boolean>
    val sectionViews: MutableMap<Section, SectionViewUsageTracker>
    val usageTrackers: MutableMap<Section, SectionViewUsageTracker> get() = sectionViews
    val sections: MutableMap<Section, SectionViewUsageTracker> get() = sectionViews
    val selectedSectionId: String
    /** How items seen in the section's list are reported: as scrolled into view. */
    val usageContext: String get() = "scroll"
}
