/*
 * Gives list items a closed set of kinds, a creator marker or a wrapped section, each with a
 * reassignable position index.
 */
package flipboard.gui.board

import ads.reporting.ReturnToTopListener
import flipboard.service.Section

sealed class SectionItem(var index: Int) {

    class CreatorItem(index: Int) : SectionItem(index) {
        override fun toString(): String {
            return "CREATOR"
        }
    }

    class SectionEntry(index: Int, val section: Section) : SectionItem(index) {
        /**
         * Starts null and is not set within this class.
         */
        var extra: ReturnToTopListener? = null

        override fun toString(): String {
            return "${section.title()} : ${section.sectionId()}"
        }
    }
}
