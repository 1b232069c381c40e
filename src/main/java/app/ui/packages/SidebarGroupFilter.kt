/*
 * Acts as an RxJava map step. It keeps only magazine-usage sidebar groups that have a render hint
 * of type sidebar and non-null items, in their original order.
 */
package app.ui.packages

import io.reactivex.rxjava3.functions.Function
import flipboard.model.SidebarGroup

internal object SidebarGroupFilter : Function<List<SidebarGroup>, List<SidebarGroup>> {
    private fun filterSidebarGroups(sidebarGroups: List<SidebarGroup>): List<SidebarGroup> {
        val filteredList = ArrayList<SidebarGroup>()
        for (sidebarGroup in sidebarGroups) {
            if (sidebarGroup.isMagazineUsageType) {
                val renderHints = sidebarGroup.renderHints
                val isSidebar = renderHints.firstOrNull { it.type == "sidebar" }
                // A group with an empty but non-null item list still passes.
                if (isSidebar != null && sidebarGroup.items != null)
                    filteredList.add(sidebarGroup)
            }
        }
        return filteredList
    }

    override fun apply(sidebarGroups: List<SidebarGroup>): List<SidebarGroup> {
        return filterSidebarGroups(sidebarGroups)
    }
}
