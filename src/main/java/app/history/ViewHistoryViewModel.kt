/*
 * A reader-state view model that implements SectionSettings through private backing fields: an
 * enabled flag, per-section maps of usage trackers, flags and titles, and a fixed selected id. The
 * maps are LinkedHashMaps, so they iterate in insertion order. Callers receive the live maps
 * rather than copies, so writes made through them change this model's state.
 */
package app.history

import flipboard.activities.ReaderStateViewModel
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.service.Section

import java.util.LinkedHashMap

import ads2.SectionSettings

class ViewHistoryViewModel : ReaderStateViewModel(),
        SectionSettings {

    private var enabled = false

    private val sectionStates: MutableMap<Section, SectionViewUsageTracker> = LinkedHashMap()

    private var carouselName = "home_carousel"

    override val sectionFlags: MutableMap<Section, Boolean> = LinkedHashMap()
    private var sectionTitles: MutableMap<Section, String> = LinkedHashMap()

    override var isEnabled: Boolean
        get() {
            return enabled
        }
        set(enabled) {
            this.enabled = enabled
        }

    override val sectionNames: MutableMap<Section, String> get() {
        return this.sectionTitles
    }

    /**
     * Returns the sectionFlags map itself, typed read-only.
     */
    fun getSectionSelections(): Map<Section, Boolean> {
        return this.sectionFlags
    }

    /**
     * Always returns carouselName, which is "home_carousel".
     */
    override val selectedSectionId: String get() {
        return carouselName
    }

    override val sectionViews: MutableMap<Section, SectionViewUsageTracker> get() {
        return sectionStates
    }

}
