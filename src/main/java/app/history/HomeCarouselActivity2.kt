package app.history

import flipboard.activities.ReaderStateViewModel
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.service.Section

import java.util.LinkedHashMap

import ads2.SectionSettings

class HomeCarouselActivity2 : ReaderStateViewModel(),
        SectionSettings {

    /**
     * False until setEnabled(true) is called.
     */
    private var enabled = false

    /**
     * LinkedHashMap keeps insertion order, so callers iterating these maps see sections in the
     * order they were added.
     */
    private val sectionStates: MutableMap<Section, SectionViewUsageTracker> = LinkedHashMap()

    private var carouselName = "home_carousel"

    private var sectionFlags: MutableMap<Section, Boolean> = LinkedHashMap()
    private var sectionTitles: MutableMap<Section, String> = LinkedHashMap()

    override fun isEnabled(): Boolean {
        return enabled
    }

    /**
     * Returns the live map, not a copy, so later changes are visible to callers holding it.
     */
    override fun getSectionLabels(): Map<Section, String> {
        return this.sectionTitles
    }

    override fun getSectionSelections(): Map<Section, Boolean> {
        return this.sectionFlags
    }

    /**
     * Always returns the carousel name, not the id of a section.
     */
    override fun getTitle(): String {
        return carouselName
    }

    override fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun getSectionViews(): Map<Section, SectionViewUsageTracker> {
        return sectionStates
    }

}
