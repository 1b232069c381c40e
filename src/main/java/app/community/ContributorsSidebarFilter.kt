/*
 * Keeps, in input order, the sidebar groups whose usage type is "magazines", that have at least
 * one render hint of type "sidebar" and whose items are non-null. ContributorsSection reads the
 * member count metric from the groups it returns.
 */
package app.community

import flipboard.model.SidebarGroup

internal object ContributorsSidebarFilter {
    fun filter(sidebarGroups: List<SidebarGroup>): List<SidebarGroup> {
        val contributorSidebarGroups = mutableListOf<SidebarGroup>()
        for (sidebarGroup in sidebarGroups) {
            if (sidebarGroup.usageType == "magazines") {
                val renderHints = sidebarGroup.renderHints
                var hasSidebarHint = false
                for (renderHint in renderHints) {
                    if (renderHint.type == "sidebar") {
                        hasSidebarHint = true
                    }
                }
                if (hasSidebarHint && sidebarGroup.items != null) {
                    contributorSidebarGroups.add(sidebarGroup)
                }
            }
        }
        return contributorSidebarGroups
    }
}
