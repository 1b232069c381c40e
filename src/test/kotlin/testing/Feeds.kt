package testing

import flipboard.model.FeedItem
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** The user's section [remoteId] (the one the app's screens look up), its first page loaded from the stand-in server. */
fun loadedSection(remoteId: String, feedType: String = "topic"): Section {
    val section = FlipboardManager.instance.user.getOrCreateSectionByFields(remoteId, feedType, remoteId, "flipboard", null, false)
    FeedUpdater.refreshSection(section, false, false, 20)
    await { section.getItems().isNotEmpty() }
    return section
}

/** The item [id] of [section]'s loaded feed. */
fun Section.item(id: String): FeedItem = getItems().first { it.id == id }
