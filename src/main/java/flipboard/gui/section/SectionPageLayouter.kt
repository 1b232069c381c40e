/*
 * Splits a section's feed items into pages, each page a Group built from a SectionPageTemplate.
 * layoutPage is the entry point: it applies a forced, numbered, single-item or scored template,
 * then numbers the page. findBestGroup builds a Group for each applicable template and scores it,
 * with penalties for overuse and recent repeats, a bonus from one page of recursive look-ahead,
 * and placement of inline pageboxes. createFranchiseGroups calls layoutPage repeatedly to split a
 * franchise item's children into pages until none remain. Shared mutable state is limited to
 * forcedTemplate, set from the debug picker and read on every layoutPage call.
 */
package flipboard.gui.section

import android.content.Context
import android.content.res.Configuration
import android.util.Log
import flipboard.core.R
import flipboard.gui.lazyResourcesDimenPixelSize
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.service.AdManager
import flipboard.service.FeedItemUtils
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.Logger
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import text.ColorUtils
import ads2.logNonFatal
import dialogs.withTitle
import kotlin.math.ceil
import kotlin.math.min

internal object SectionPageLayouter {
    private val logger: Logger = Logger.create("templates")

    /**
     * The fallback template to use when no templates match.
     */
    private val fallbackTemplate = PageTemplates.fb

    /**
     * The template used for numbered sections.
     */
    private val defaultPageTemplate: SectionPageTemplate = if (FlipboardManager.getInstance().isPhoneMode()) fallbackTemplate else if (FlipboardManager.getInstance().getAppResources().getBoolean(R.bool.is_tablet_large)) PageTemplates.tablet else PageTemplates.smallTablet
    /**
     * Resolved from resources on first access; layoutPage subtracts it from the given height, so
     * templates see only the area below the action bar.
     */
    private val actionBarHeight: Int by lazyResourcesDimenPixelSize(FlipboardManager.getInstance().getAppResources(), R.dimen.action_bar_height)
    /**
     * Kept only in this object's memory, so it lasts for the process lifetime; while non-null and
     * satisfiable it overrides all other template selection in layoutPage.
     */
    private var forcedTemplate: SectionPageTemplate? = null

    /**
     * Constructs a group that contains an ad.
     */
    @JvmStatic
    fun createAdGroup(section: Section, ad: AdManager.PlacedAd): Group {
        // The placeholder item needs a type; it starts out as an image.
        val item = FeedItem()
        // Placeholder content for the ad slot; the Group receives the ad separately and uses this
        // item only as its page content.
        item.setType("image")
        item.setService(section.getService())
        return Group(section, fallbackTemplate, item, ad)
    }

    /**
     * Constructs a group that contains an individual [FeedItem] ad.
     */
    @JvmStatic
    fun createAdItemGroup(section: Section, adItem: FeedItem): Group {
        // Ad items are laid out alone on the fallback template, bypassing scoring entirely.
        return Group(section, fallbackTemplate, adItem, Group.GroupKind.REGULAR)
    }

    /**
     * Returns the group built from the applicable template that has the highest score.
     */
    private fun findBestGroup(section: Section, items: List<FeedItem>, precedingGroups: List<Group>, pageboxes: MutableList<SidebarGroup>, width: Int, height: Int, portrait: Boolean, lookAhead: Int, preserveItemOrderStrictly: Boolean): Group? {
        // Ties keep the earlier template, because a later group replaces this only with a strictly
        // higher score; template order from getTemplatesFor therefore matters.
        var bestGroup: Group? = null
        val applicableTemplates = getTemplatesFor(section, precedingGroups)

        // If there is a relevant pagebox, use it
        var matchingPagebox: SidebarGroup? = null
        // The current page's zero-based index equals the number of pages before it.
        val pageIndex = precedingGroups.size
        var isModulePagebox = false
        // Picks the first pagebox whose target page index has been reached, that is shown inline,
        // and that either has items or is an education module; later candidates are not examined.
        for (group in pageboxes) {
            if (matchingPagebox == null) {
                val candidate = group.getPageboxHints()
                if (candidate != null && candidate.pageIndex <= pageIndex && group.showInline) {
                    isModulePagebox = SidebarGroup.RenderHints.EDU_MODULES.contains(candidate.type)
                    if (group.hasItems() || isModulePagebox) {
                        matchingPagebox = group
                    }
                }
            }
        }

        // Module pageboxes take the whole page as their own group, so no template is scored for
        // this page.
        if (matchingPagebox != null && isModulePagebox) {
            bestGroup = Group(section, matchingPagebox)
        } else {
            // Table of scores for multiple pages
            val multiPageTemplateScores = if (FlipboardManager.getInstance().isTablet())
                // Penalty per recent page, indexed by recency (first entry = previous page). The
                // loop below breaks when recency reaches the array length, so the last entry is
                // never read: tablets look back 4 pages, phones 3.
                intArrayOf(500, 100, 120, 400, 10) // tablet
            else
                intArrayOf(50, 15, 5, 5) // phone

            for (template in applicableTemplates) {
                // A template needing more items than remain cannot be filled and is skipped.
                if (template.getNumberOfItems() > items.size) {
                    if (logger.isEnabled()) {
                        Log.d(if (logger === Logger.main) Logger.appTag() else Logger.appTag() + ": " + logger.name(), "Can't try " + template.getName() + ", not enough items")
                    }
                    continue
                }
                if (template.getMaxFrequency() > 0.0f) {
                    // look back over the most recent pages
                    val historyWindowSize = min(ceil((1.0f / template.getMaxFrequency()).toDouble()).toInt(), precedingGroups.size - 1)
                    var i = precedingGroups.size - 1
                    val historyWindowStart = i - historyWindowSize + 2
                    val historyWindow = mutableListOf<Group>()
                    // With fewer than three preceding groups the start index exceeds i, so nothing
                    // is checked and the template is never excluded for overuse.
                    while (i >= historyWindowStart) {
                        historyWindow.add(precedingGroups[i])
                        i--
                    }
                    if (historyWindow.any { it.getTemplate() === template }) {
                        if (logger.isEnabled()) {
                            Log.d(if (logger === Logger.main) Logger.appTag() else Logger.appTag() + ": " + logger.name(), "Can't try " + template.getName() + ", it was excluded because it was overused")
                        }
                        continue
                    }
                }

                // The pagebox found above is offered to every candidate template, not just the
                // winning one.
                val group = Group(section, template, items, matchingPagebox, portrait, width, height, preserveItemOrderStrictly)

                if (logger.isEnabled()) {
                    Log.d(if (logger === Logger.main) Logger.appTag() else Logger.appTag() + ": " + logger.name(), "Trying " + template.getName() + " with " + items.size + " items left. Initial score is " + group.getScore())
                }

                if (FlipboardManager.getInstance().isPhoneMode() && group.getTemplate() == fallbackTemplate) {
                    // Phone fallback pages gain 100 points per character of the first item's
                    // caption; a 40-character caption adds 4000, favouring the single-item layout
                    // for captioned content.
                    group.setScore(group.getScore() + (group.getItems().firstOrNull()?.getCaptionText()?.length ?: 0) * 100)
                }

                // penalize types that were used on recent pages
                // (look back from the previous page)
                for (k in precedingGroups.indices.reversed()) {
                    val prevGroup = precedingGroups[k]
                    // Walking backwards from the last group, this is 1 for the previous page, 2
                    // for the one before, and so on.
                    val freshnessIndex = precedingGroups.size - k // more recent has a smaller index
                    if (freshnessIndex == multiPageTemplateScores.size) {
                        break
                    } else {
                        // allocate penalties for repeated types
                        for (type in template.getTypes()) {
                            for (prevType in prevGroup.getTemplate().getTypes()) {
                                if (type == prevType) {
                                    // Each matching type pair subtracts that recency's penalty
                                    // divided by the template's type count (integer division).
                                    // Example on phone: a two-type template whose both types
                                    // appeared on the previous page loses 50/2 twice, 50 in total.
                                    group.setScore(group.getScore() - (multiPageTemplateScores[freshnessIndex - 1] / template.getTypes().size))
                                }
                            }
                        }
                    }
                }
                // Look ahead to the score if more pages were laid out on top of this one
                if (lookAhead > 0) {
                    if (logger.isEnabled()) {
                        Log.d(if (logger === Logger.main) Logger.appTag() else Logger.appTag() + ": " + logger.name(), "Score for " + template.getName() + " without looking ahead: " + group.getScore())
                    }
                    // The look-ahead runs on copies: the remaining items minus this group's items,
                    // the preceding pages plus this group, and the pageboxes minus this group's
                    // pagebox. This keeps the caller's lists unchanged apart from the pagebox
                    // removal at the end.
                    val updatedItems = ArrayList(items)
                    updatedItems.removeAll(group.getItems())

                    val updatedPrecedingGroups = ArrayList<Group>(precedingGroups.size + 1)
                    updatedPrecedingGroups.addAll(precedingGroups)
                    updatedPrecedingGroups.add(group)

                    val updatedPageboxes = ArrayList(pageboxes)
                    if (group.getPagebox() != null) {
                        updatedPageboxes.remove(group.getPagebox())
                    }
                    if (logger.isEnabled()) {
                        Log.d(if (logger === Logger.main) Logger.appTag() else Logger.appTag() + ": " + logger.name(), "Looking ahead $lookAhead pages")
                    }
                    // Recurses with one less look-ahead; layoutPage passes 1, so each candidate is
                    // scored as this page plus the best possible next page.
                    val lookAheadGroup = findBestGroup(section, updatedItems, updatedPrecedingGroups, updatedPageboxes, width, height, portrait, lookAhead - 1, preserveItemOrderStrictly)
                    if (lookAheadGroup != null) {
                        group.setScore(group.getScore() + lookAheadGroup.getScore())
                        if (logger.isEnabled()) {
                            Log.d(if (logger === Logger.main) Logger.appTag() else Logger.appTag() + ": " + logger.name(), "Score for " + template.getName() + " after looking ahead: " + group.getScore())
                        }
                    } else {
                        if (logger.isEnabled()) {
                            Log.d(if (logger === Logger.main) Logger.appTag() else Logger.appTag() + ": " + logger.name(), "Nothing to look ahead to for " + template.getName())
                        }
                    }
                }
                // Check to see if this group is better than all the rest
                if (bestGroup == null || bestGroup.getScore() < group.getScore()) {
                    bestGroup = group
                }
            }
        }
        if (matchingPagebox != null) {
            // The matched pagebox is consumed from the caller's list whether or not the winning
            // group actually used it, so it is not offered again on later pages.
            pageboxes.remove(matchingPagebox)
        }
        return bestGroup
    }

    /**
     * Organizes the given list of items into a Group. This method is primarily responsible for
     * selecting the best template within this group.
     *
     * @param section                   the section from which these items originated
     * @param items                     all of the items that should be used as content
     * @param precedingGroups           the list of groups that precede this group
     * @param pageboxes                 pageboxes that are candidates to insert
     * @param width                     the available width
     * @param height                    the available height, including the action bar
     * @param preserveItemOrderStrictly do not rearrange the feed items
     * @return two-component Pair, first being a group with a good template (null when there are no
     * items), second being a list of the items used to construct that template.
     */
    @JvmStatic
    fun layoutPage(section: Section, items: List<FeedItem>, precedingGroups: List<Group>, pageboxes: MutableList<SidebarGroup>, width: Int, height: Int, preserveItemOrderStrictly: Boolean): Pair<Group?, List<FeedItem>> {
        if (items.isEmpty()) {
            if (items.isNotEmpty()) {
                logNonFatal(IllegalStateException("Brand safety checks caused potential section loading issue"), "There are ${items.size} non-brand safe items. Section EOF: ${section.isEOF()}. There are ${precedingGroups.size} pages.")
            }
            return Pair(null, emptyList())
        }
        // Templates are laid out against the height left after the action bar.
        val pageHeight = height - actionBarHeight
        // Orientation comes from the current app configuration, not from the width and height
        // passed in.
        val isPortrait = FlipboardManager.getInstance().getAppResources().configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        var bestGroup: Group? = null
        val forced = forcedTemplate
        // A forced template is used only when there are enough items for it; the early return
        // skips item display numbering.
        if (forced != null && forced.getNumberOfItems() <= items.size) {
            bestGroup = Group(section, forced, items, null, isPortrait, width, pageHeight, preserveItemOrderStrictly)
            return Pair(bestGroup, flattenItems(bestGroup))
        } else if (section.getMeta().numbered) {
            // Numbered sections always use the device-class template from defaultPageTemplate and
            // skip scoring.
            bestGroup = Group(section, defaultPageTemplate, items, null, isPortrait, width, pageHeight, preserveItemOrderStrictly)
        }
        if (bestGroup == null) {
            // Albums and section covers get a page of their own
            if (items[0].isAlbum || items[0].isSectionCover) {
                bestGroup = Group(section, fallbackTemplate, items[0], Group.GroupKind.REGULAR)
            }
            if (bestGroup == null) {
                bestGroup = findBestGroup(section, items, precedingGroups, pageboxes, width, pageHeight, isPortrait, 1, preserveItemOrderStrictly)
            }
        }
        if (bestGroup != null) {
            var firstItemDisplayNumber = 0
            // Finds the most recent numbered page and continues after its last item. Example: a
            // page starting at 5 with 3 items gives 5 + 2 = 7, so this page starts at 8; if no
            // earlier page has a positive number, this page starts at 1.
            for (g in precedingGroups.indices.reversed()) {
                val group = precedingGroups[g]
                if (group.getFirstItemDisplayNumber() > 0) {
                    firstItemDisplayNumber = group.getFirstItemDisplayNumber() + (if (group.getItems().size > 0) group.getItems().size - 1 else 0)
                    break
                }
            }
            bestGroup.setFirstItemDisplayNumber(firstItemDisplayNumber + 1)
        }
        // Covers findBestGroup returning null, for example when every applicable template needs
        // more items than remain; the first item then gets a fallback page of its own.
        val group = bestGroup ?: Group(section, fallbackTemplate, items.first(), Group.GroupKind.REGULAR)
        // List items are expanded into their referenced items, so callers can remove exactly the
        // consumed items from their remaining list.
        val usedItems = flattenItems(group)
        // Debug-only pass that rescores each placed item against the template's area for the
        // current orientation and logs the breakdown.
        if (logger.isEnabled()) {
            val lineHeight = width
            val textSize = pageHeight
            val pictureBounds = group.template.getAreas(isPortrait)
            if (logger.isEnabled()) {
                Log.d(if (logger === Logger.main) Logger.appTag() else Logger.appTag() + ": " + logger.name(), "template: " + group.template.getName() + " - " + group.template.getDescription())
            }
            for (i in group.items.indices) {
                val debugInfo = StringBuilder()
                val item = group.items[i] as FeedItem
                val score = Group.scoreItem(lineHeight, textSize, pictureBounds[i], section, item, isPortrait, debugInfo)
                if (logger.isEnabled()) {
                    Log.d(if (logger === Logger.main) Logger.appTag() else Logger.appTag() + ": " + logger.name(), "item score: " + item.hashCode() + ", " + score + ", " + item.type + ", " + item.id + ", " + item.title + ", " + debugInfo)
                }
            }
            if (logger.isEnabled()) {
                Log.d(if (logger === Logger.main) Logger.appTag() else Logger.appTag() + ": " + logger.name(), "group score: " + group.score)
            }
        }
        return Pair(group, usedItems)
    }

    /**
     * Flatten an item into a list. Item may be a list item. If so, expand it to be the actual items.
     *
     * @return the list containing the flattened items.
     */
    private fun flattenItems(group: Group): MutableList<FeedItem> {
        val flattenedList = mutableListOf<FeedItem>()
        for (item in group.getItems()) {
            // A list item whose referenced items are null contributes nothing to the result.
            if (item.isType("list")) {
                val referredByItems = item.getReferredByItems()
                if (referredByItems != null) {
                    flattenedList.addAll(referredByItems)
                }
            } else {
                flattenedList.add(item)
            }
        }
        return flattenedList
    }

    /**
     * Lays out groups (whole pages) from the items of the given franchise item. Pages are created
     * until there are no more items.
     */
    @JvmStatic
    fun createFranchiseGroups(section: Section, franchiseItem: FeedItem, precedingGroups: List<Group>, width: Int, height: Int): List<Group> {
        val groups = mutableListOf<Group>()

        var pageNumber = 0
        // Hidden children are dropped here, so pages are built only from visible items.
        val remainingItems = ArrayList<FeedItem>(if (franchiseItem.getItems() != null) franchiseItem.getItems().size else 0)
        if (franchiseItem.getItems() != null) {
            for (item in franchiseItem.getItems()) {
                if (!section.shouldHideItem(item)) {
                    // In likes groups on a profile section, the user's own activity items are
                    // replaced by their wrapped item, falling back to the activity item when
                    // unwrapping yields null.
                    if ("likes" == franchiseItem.getGroupType() && item.isActivityItem() && section.isProfileSection() && section.matchesUserId(item.userid)) {
                        remainingItems.add(FeedItemUtils.unwrapActivityItem(item) ?: item)
                    } else {
                        remainingItems.add(item)
                    }
                }
                // The parent link is set on every child, including hidden ones.
                item.setParentGroup(franchiseItem)
            }
        }
        // Lay out the template
        while (remainingItems.isNotEmpty()) {
            val newGroup: Group?
            val group: Group
            // The equalStack style applies only when every remaining item is a video. This branch
            // and the next two consume all remaining items in one page, in portrait and in strict
            // order.
            if (franchiseItem.getGroupRenderHints()?.preferredLayoutStyle == "equalStack"
                    && remainingItems.size >= PageTemplates.equalStack.getNumberOfItems()
                    && remainingItems.none { !it.isVideo }) {
                // respect the preferredLayoutStyle to show equalStack, if all items are videos
                group = Group(section, PageTemplates.equalStack, remainingItems, null, true, width, height, true)
                newGroup = group
                remainingItems.clear()
            } else if (franchiseItem.getGroupRenderHints()?.preferredLayoutStyle == "threeUpCover"
                    && remainingItems.size >= PageTemplates.threeUpCover.getNumberOfItems()) {
                group = Group(section, PageTemplates.threeUpCover, remainingItems, null, true, width, height, true)
                newGroup = group
                remainingItems.clear()
            } else if (franchiseItem.getGroupRenderHints()?.preferredLayoutStyle == "fourUpGrid"
                    && remainingItems.size >= PageTemplates.fourUpGrid.getNumberOfItems()) {
                group = Group(section, PageTemplates.fourUpGrid, remainingItems, null, true, width, height, true)
                newGroup = group
                remainingItems.clear()
            } else {
                // Any other style goes through normal pagination with no pageboxes and strict item
                // order, and the loop continues until layoutPage has consumed every item.
                val v: Pair<Group?, List<FeedItem>> = layoutPage(section, remainingItems, precedingGroups, mutableListOf(), width, height, true)
                newGroup = v.first
                val usedItems = v.second
                remainingItems.removeAll(usedItems)
            }

            if (newGroup != null) {
                val meta = FranchisePage(franchiseItem)
                meta.title = franchiseItem.title
                val targetSectionLink = franchiseItem.detailSectionLink
                if (targetSectionLink != null) {
                    meta.remoteId = targetSectionLink.remoteid
                    meta.footerTitle = targetSectionLink.title
                }
                // Page numbers are zero-based, counting only pages actually created.
                meta.pageNumber = pageNumber++
                newGroup.setFranchiseMeta(meta)
                val ad = franchiseItem.getAdHolder()?.ad
                // Every page of the franchise carries the same ad verification scripts, or null
                // when the item has no ad holder.
                newGroup.setOpenMeasurementVerification(ad?.vendor_verification_scripts)
                groups.add(newGroup)
            }
        }
        // set the total page count on every page
        for (group in groups) {
            // The total is known only after the loop finishes, so it is filled in on a second
            // pass.
            val franchisePage = group.getFranchiseMeta()
            franchisePage?.totalPages = groups.size
        }
        return groups
    }

    @JvmStatic
    fun getFallbackTemplate(): SectionPageTemplate {
        return fallbackTemplate
    }

    private fun getTemplatesFor(section: Section, precedingGroups: List<Group>): List<SectionPageTemplate> {
        // Social-network services are restricted to the single fallback template.
        if (section.getService() == "activity" || section.getService() == "bluesky" || section.getService() == "pixelfed" || section.getService() == "mastodon") {
            return listOf(PageTemplates.fb)
        }
        // Only the two partner ids listed change filtering: the flag is passed to
        // isAllowedAsFirstPage, and on tablets it also removes the fallback template.
        val multiColumnToFallback = section.getPartnerId() == "nytimes" || section.getPartnerId() == "ft"
        val showTablet = multiColumnToFallback && FlipboardManager.getInstance().isTablet()
        // The first-page restriction applies only when no pages precede this one; otherwise every
        // configured template remains a candidate.
        return FlipboardManager.getInstance().getSectionPageTemplates()
                .filter { precedingGroups.isNotEmpty() || it.isAllowedAsFirstPage(multiColumnToFallback) }
                .filter { !showTablet || it !== fallbackTemplate }
                .toMutableList()
    }

    /**
     * Alias entry points delegating to the methods above with identical arguments.
     */
    fun paginate(section: Section, items: List<FeedItem>, precedingGroups: List<Group>, pageboxes: MutableList<SidebarGroup>, width: Int, height: Int, preserveItemOrderStrictly: Boolean) = layoutPage(section, items, precedingGroups, pageboxes, width, height, preserveItemOrderStrictly)

    fun createGroupsForItem(section: Section, item: FeedItem, precedingGroups: List<Group>, width: Int, height: Int) = createFranchiseGroups(section, item, precedingGroups, width, height)

    fun createCompanionGroup(section: Section, adItem: FeedItem) = createAdItemGroup(section, adItem)

    fun createPageTemplate() = getFallbackTemplate()

    val numberedTemplate: SectionPageTemplate
        get() = defaultPageTemplate

    /**
     * Placeholder groups with no section or template, identified only by their kind.
     */
    fun createLoadingGroup(): Group {
        return Group(Group.GroupKind.LOADING)
    }

    fun createNoContentGroup(): Group {
        return Group(Group.GroupKind.NO_CONTENT)
    }

    fun getForcedTemplate(): SectionPageTemplate? {
        return forcedTemplate
    }

    fun getDefaultPageTemplate(): SectionPageTemplate {
        return defaultPageTemplate
    }

    /**
     * Show a dialog to choose a template to force
     */
    fun showTemplatePicker(context: Context, onSelected: (String) -> Unit) {
        val templateNamesList = mutableListOf<String>()
        // Index 0 is the entry that clears the forced template; the rest follow the configured
        // template order.
        templateNamesList.add("(Not forced)")
        templateNamesList.addAll(FlipboardManager.getInstance().getSectionPageTemplates().map { it.getName() })
        val templateNames = templateNamesList.toTypedArray()

        MaterialAlertDialogBuilder(context).withTitle("Force section template\n(applies until app killed)")
                .setItems(templateNames) { _, index ->
                    val name = templateNames[index]
                    // Any other choice stores the template found by that name, which layoutPage
                    // will use from then on until cleared or the process ends.
                    this.forcedTemplate = if (name == "(Not forced)") null else FlipboardManager.getInstance().findSectionTemplate(name)
                    onSelected(name)
                }.show()
    }
}
