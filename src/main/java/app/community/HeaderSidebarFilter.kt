/*
 * Keeps, in input order, the sidebar groups with usage type "magazines", at least one "sidebar"
 * render hint and non-null items, by the same rules as ContributorsSidebarFilter. GroupHeaderView
 * takes its metrics from the groups returned.
 */
package app.community

import flipboard.model.SidebarGroup

internal object HeaderSidebarFilter {
    fun filter(sidebarGroups: List<SidebarGroup>): List<SidebarGroup> {
        val groupsFull = mutableListOf<SidebarGroup>()
        for (sidebarGroup in sidebarGroups) {
            if (sidebarGroup.usageType == "magazines") {
                val renderHints = sidebarGroup.renderHints
                var hasSidebar = false
                for (renderHint in renderHints) {
                    if (renderHint.type == "sidebar") {
                        hasSidebar = true
                    }
                }
                if (hasSidebar && sidebarGroup.items != null) {
                    groupsFull.add(sidebarGroup)
                }
            }
        }
        return groupsFull
    }
}
