/*
 * Serializable item context in which only itemId and navFrom have no defaults.
 */
package com.flipboard.customTabs

import kotlinx.serialization.Serializable

@Serializable
internal class CustomTabsData(
   val sectionId: String? = null,
   val itemId: String,
   val navFrom: String,
   val positionInRoundUpCarousel: Int = -1,
   val isNavFromItemPromoted: Boolean = false
)
