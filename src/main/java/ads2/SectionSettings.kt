package ads2

import flipboard.gui.section.SectionViewUsageTracker
import flipboard.service.Section

/**
 * Holds per-section state.
 */
interface SectionSettings {
    fun isEnabled(): Boolean
    /**
     * The labels, selections and views maps are all keyed by Section.
     */
    fun getSectionLabels(): Map<Section, String>
    fun getSectionSelections(): Map<Section, Boolean>
    fun setEnabled(enabled: Boolean)
    fun getSectionViews(): Map<Section, SectionViewUsageTracker>
    fun getTitle(): String
}
