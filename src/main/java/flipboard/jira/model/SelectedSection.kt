package flipboard.jira.model

import flipboard.json.JsonObject2
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.service.Section
import com.google.gson.annotations.SerializedName

/**
 * A group of data about the selected section.
 */
internal data class SelectedSection(@SerializedName("toc_data") val tocSection: TocSection,
                           val meta: Section.Meta,
                           val sidebar: List<SidebarGroup>?,
                           val items: List<FeedItem>) : JsonObject2()
