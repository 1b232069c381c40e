/*
 * Shows a bottom sheet that describes one section and lists where the user can go next from it.
 * The constructor picks the section to describe and binds the header. It then checks the section's
 * kind in a fixed order (user board, board, magazine, topic, profile, other) and starts loads
 * whose results replace the contents of one shared adapter. A ViewFlipper holds the guide as its
 * first child; panels for adding sources are pushed on top and removed again by resetFlipper.
 * Board edits go through the companion's editSources, and a successful edit rebuilds the list
 * through showSectionContent. Loads start at construction, so the list may already be filled when
 * show() opens the sheet.
 */
package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.widget.ViewFlipper
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.melsarix.SectionActions
import com.flipboard.data.models.ValidSectionLink
import com.google.android.material.bottomsheet.BottomSheetBehavior
import text.StringFormatter
import text.observeOnIo
import text.observeOnMain
import text.subscribeOnIo
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.OverflowMenu
import flipboard.gui.SwipeDismissBottomSheet
import flipboard.gui.board.SectionMenus
import flipboard.gui.search.SearchController
import flipboard.model.BoardsResponse
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.ContentGuideItemPlaceholder
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.model.Magazine
import flipboard.model.Metric
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.ContentGuideItem
import flipboard.model.flapresponse.ContentGuideResponse
import flipboard.model.flapresponse.ContributorsResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import ads2.ActivityNavigator
import ads2.TextLinkifier
import ads.reporting.MagazineHelper
import observers.EmptyConsumer as ObserverAdapter
import reactive.Optional
import board.sources.SourcesPanel
import board.sources.SourceItem
import app.prefs.ViewUtils
import ads.reporting.UsageEventFactory

class FastSectionSwitcher(
    private val activity: FlipboardActivity,
    section: Section,
    parentSection: Section? = null,
    subsections: List<ValidSectionLink>? = null,
    private val onSubsectionSelected: ((ValidSectionLink) -> Unit)? = null,
    private val navFrom: String = "fast_section_switcher"
) {
    /**
     * Root of the sheet's content: child 0 is the guide layout, and any later children are panels
     * pushed by pushView.
     */
    private val flipper = ViewFlipper(activity)
    /**
     * Inflating with a non-null parent attaches the layout to the flipper and returns the flipper
     * itself, so this reference and the two lookups below search the flipper's whole tree.
     */
    private val contentGuideView: View =
        LayoutInflater.from(activity).inflate(R.layout.section_content_guide, flipper)
    private val header: SectionContentGuideHeaderView =
        contentGuideView.findViewById(R.id.section_content_guide_header)
    private val contentRecycler: RecyclerView =
        contentGuideView.findViewById(R.id.section_content_guide_content)
    /**
     * Every dismiss helper and onSubsectionClick close this one sheet.
     */
    private val bottomSheet: SwipeDismissBottomSheet = SwipeDismissBottomSheet(activity)
    /**
     * One list adapter shared by every branch below; each load replaces its items wholesale with
     * setItems followed by notifyDataSetChanged.
     */
    private val adapter = SectionAdapter()

    // The parent section, when given, is the one the guide describes
    private val activeSection: Section = parentSection ?: section

    init {
        // Vertical, non-reversed list; the layout manager is set before any load can deliver
        // items.
        contentRecycler.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        contentRecycler.adapter = adapter

        // Only topic titles go through TextLinkifier; other titles are set as they are, and a null
        // topic title stays null.
        header.setTitle(
            if (activeSection.isTopic) activeSection.title?.let { TextLinkifier.linkify(it) }
            else activeSection.title
        )
        // True only for a magazine the current user has by this target and whose author id equals
        // the user's uid; a magazine not found yields null, which the == true check turns into
        // false.
        val currentUserIsMagazineAuthor = activeSection.isMagazine && FlipboardManager.instance.user.findMagazineByTarget(activeSection.meta.magazineTarget)?.let { magazine: Magazine -> FlipboardManager.instance.user.uid == magazine.author.userid } == true
        // The follow button's callback closes the sheet.
        header.bindFollowButton(activeSection) { dismissOnDescription() }
        // Options stay hidden for dynamic feeds; otherwise they show when the user follows the
        // section, authored it, or it is not restricted. For example, a restricted, unfollowed
        // magazine by someone else gets no options button.
        header.setOptionsButtonVisibility(!activeSection.meta.dynamicFeed && (activeSection.isFollowing || currentUserIsMagazineAuthor || !activeSection.isRestricted()))
        header.onOptionsClick = { optionsButton: View -> onOptionsClick(optionsButton) }

        val user = FlipboardManager.instance.user
        val flipboardAccount = user.findAccountByService("flipboard")
        // The first true check decides the layout, so a section that is both a user board and a
        // board takes this branch and never the plain-board one.
        if (activeSection.isUserBoard) {
            header.bindAvatarUrl(
                SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                flipboardAccount?.profileImageUrl,
                StringFormatter.format(
                    activity.getString(R.string.toc_magazine_byline),
                    flipboardAccount?.name
                )
            )
            // The description comes from the first board result, and showSectionContent builds the
            // list from that same response.
            FlipboardManager.instance.configProvider.getBoards(activeSection).subscribeOnIo().observeOnMain()
                .doOnNext { boardsResponse: BoardsResponse ->
                    header.setDescription(
                        boardsResponse.results.firstOrNull()?.description
                    )
                    // Fills the adapter with the add-sources row and the board's current sources.
                    showSectionContent(boardsResponse)
                }
                .subscribe(ObserverAdapter())
        } else if (activeSection.isBoard) {
            // Plain boards show no avatar; two separate requests then fill the description and the
            // list, in whichever order they return.
            header.bindAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)
            FlipboardManager.instance.configProvider.getBoards(activeSection).subscribeOnIo().observeOnMain()
                .doOnNext { boardsResponse: BoardsResponse ->
                    val topicsToDisplay = boardsResponse.results.first().subsections.take(3)
                    val subtitle: String
                    subtitle =
                        when (topicsToDisplay.size) {
                            2 -> StringFormatter.format(
                                activity.resources.getString(R.string.stories_about_2_topics_and_more_html_format),
                                topicsToDisplay[0].title, topicsToDisplay[1].title
                            )

                            3 -> StringFormatter.format(
                                activity.resources.getString(R.string.stories_about_3_topics_and_more_html_format),
                                topicsToDisplay[0].title, topicsToDisplay[1].title,
                                topicsToDisplay[2].title
                            )

                            else -> StringFormatter.format(
                                activity.resources.getString(R.string.stories_about_1_topic_and_more_html_format),
                                activeSection.title
                            )
                        }
                    // The format strings hold HTML; flags 0 is the legacy mode, and no image
                    // getter or tag handler is supplied.
                    header.setDescription(HtmlCompat.fromHtml(subtitle, 0, null, null))
                }
                .subscribe(ObserverAdapter())
            // The content guide is mapped into list rows on the observeOnIo leg; only the doOnNext
            // after observeOnMain touches the adapter.
            FlipboardManager.instance.configProvider.apiService.getSectionContentGuide(
                activeSection.remoteId
            )
                .subscribeOnIo()
                .observeOnIo()
                .map { contentGuideResponse: ContentGuideResponse ->
                    val baseItems: MutableList<BaseListItem> =
                        ArrayList()
                    // Each group becomes a title row followed by one card per section in it, so
                    // the list stays flat with headers and cards alternating by group.
                    for (contentGuideGroup in contentGuideResponse.groups) {
                        baseItems.add(TextAction(contentGuideGroup.title))
                        baseItems.addAll(contentGuideGroup.sections.map { item: ContentGuideItem ->
                                val isProfile = item.feedType == "profile"
                                ActionCardItem(
                                    item.title,
                                    item.description,
                                    item.service,
                                    item.image,
                                    null,
                                    if (isProfile) R.drawable.avatar_default else R.drawable.light_gray_box,
                                    isProfile,
                                    { launchContentGuideItem(item) }
                                )
                            })
                    }
                    baseItems
                }
                .observeOnMain()
                .doOnNext { baseItems: List<BaseListItem> ->
                    adapter.setItems(baseItems)
                    adapter.notifyDataSetChanged()
                }
                .subscribe(ObserverAdapter())
        } else if (activeSection.isMagazine) {
            // Owners see their own Flipboard account's avatar and name; other readers see the
            // magazine's profile link image and the author's display name.
            val boardUrl: String?
            if (activeSection.isOwnedBy(user)) {
                boardUrl = flipboardAccount?.profileImageUrl
                header.bindAvatarUrl(
                    SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                    boardUrl,
                    StringFormatter.format(
                        activity.getString(R.string.toc_magazine_byline),
                        flipboardAccount?.name
                    )
                )
            } else {
                header.bindAvatar(
                    SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                    activeSection.meta.profileSectionLink?.image,
                    StringFormatter.format(
                        activity.getString(R.string.toc_magazine_byline),
                        activeSection.authorDisplayName
                    )
                )
            }
            val desc = activeSection.sectionInfo.description
            val socialActivityId = activeSection.sectionItem?.socialActivityId
            // With a social activity id, the description waits for commentary so a follower count
            // can be put in front; without one, the plain description is set at once.
            if (socialActivityId != null) {
                FlipboardManager.instance.loadCommentary(
                    listOf(socialActivityId)
                ) { commentaryResult: CommentaryResult ->
                    onCommentaryResult(
                        desc,
                        commentaryResult
                    )
                }
            } else {
                header.setDescription(desc)
            }
            // Contributors load first; the flatMap then waits for the section's sidebar groups and
            // appends them to the same list, so one adapter update carries both.
            FlipboardManager.instance.configProvider.apiService.magazineContributors(
                activeSection.remoteId
            )
                .subscribeOnIo()
                .observeOnIo()
                .map { contributorsResponse: ContributorsResponse ->
                    val items = mutableListOf<BaseListItem>()
                    // Owner check for this magazine; it decides the edit action on the header and
                    // the add-contributors row.
                    val editable = activeSection.isOwnedBy(FlipboardManager.instance.user)
                    // The contributors header appears only when there is at least one contributor;
                    // an empty response gets no header.
                    if (!contributorsResponse.contributors.isEmpty()) {
                        items.add(
                            if (editable) TextAction(
                                    activity.getString(R.string.contributors_header),
                                    activity.getString(R.string.edit_button)
                                ) { editContributors() }
                            else TextAction(
                                activity.getString(R.string.contributors_header)
                            )
                        )
                    }
                    // Besides the owner, the add row shows when the user contributes to this
                    // magazine target and the magazine lets contributors invite others; a null
                    // target counts as not contributing.
                    if (editable || (
                                activeSection.meta.magazineTarget?.let(FlipboardManager.instance.user::isContributorMagazine) == true &&
                                        activeSection.meta.magazineContributorsCanInviteOthers
                                )
                    ) {
                        items.add(
                            SectionActionItem(
                                activity.getString(R.string.add_contributors_title),
                                activity.getString(R.string.add_contributors_row_description),
                                R.drawable.ic_add_source
                            ) { addContributors() })
                    }
                    val baseItems = ArrayList<BaseListItem>()
                    for (commentary in contributorsResponse.contributors) {
                        baseItems.add(
                            ActionCardItem(
                                commentary.authorDisplayName,
                                if (commentary.authorDescription == null) commentary.authorUsername else commentary.authorDescription,
                                null,
                                Image(
                                    null,
                                    AttributionTextFormatter.avatarUrl(
                                        commentary.authorImage,
                                        commentary.service
                                    )
                                ),
                                null,
                                R.drawable.avatar_default,
                                true,
                                { launchContributor(commentary) }
                            ))
                    }
                    // Contributor cards follow the header and the add row, so the list reads:
                    // header, add action, contributors, then sidebar groups below.
                    items.addAll(baseItems)
                    items
                }
                .flatMap { items ->
                    activeSection.sidebarGroups
                        .observeOnIo()
                        .map(SidebarGroupMapper(this, items)::mapSidebarGroups)
                }
                .observeOnMain()
                .doOnNext { baseItems: List<BaseListItem> ->
                    adapter.setItems(baseItems)
                    adapter.notifyDataSetChanged()
                }
                .subscribe(ObserverAdapter())
        } else if (activeSection.isTopic) {
            header.bindAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)
            // A missing follower metric maps to an empty string, which clears the description
            // instead of leaving it unset.
            val descriptionObservable = activeSection.observeMetric("follower")
                .map { optionalMetric ->
                    val metric: Metric? = optionalMetric.orNull()
                    metric?.let { AttributionTextFormatter.formatMetric(activity, it) } ?: ""
                }
            descriptionObservable.observeOnMain().doOnNext { followersCountString: String ->
                header.setDescription(
                        followersCountString
                    )
            }
                .subscribe(ObserverAdapter())
            // show subsections next
            if (parentSection != null && subsections != null) {
                // Subsections are listed only when both a parent and the subsection links were
                // passed; tapping one goes through onSubsectionClick instead of launching a
                // section.
                adapter.setItems(
                    subsections.map { link: ValidSectionLink ->
                            ActionCardItem(
                                link.title,
                                null,
                                link.service,
                                null,
                                link.image,
                                R.drawable.light_gray_box,
                                false,
                                { onSubsectionClick(link) }
                            )
                        }
                )
                adapter.notifyDataSetChanged()
            }
        } else if (activeSection.isProfile) {
            // Profiles show a large avatar at the top; the description joins the follower count
            // and the profile link's description through FollowerDescriptionMapper.
            val contributorSectionLink = activeSection.meta.profileSectionLink
            header.bindAvatar(
                SectionContentGuideHeaderView.AvatarDisplayType.LARGE_TOP,
                contributorSectionLink?.image
            )
            val descriptionObservable = activeSection.observeMetric("follower")
                .map(FollowerDescriptionMapper(contributorSectionLink, this)::describeFollowers)
            descriptionObservable.observeOnMain().doOnNext { description: String ->
                header.setDescription(
                        description
                    )
            }
                .subscribe(ObserverAdapter())
            // Profile and default sections both build their list from sidebar groups alone,
            // through addSidebarItems.
            activeSection.sidebarGroups
                .observeOnIo()
                .map { sidebarGroups: List<SidebarGroup> ->
                    val baseItems: MutableList<BaseListItem> =
                        ArrayList()
                    addSidebarItems(baseItems, sidebarGroups)
                    baseItems
                }
                .observeOnMain()
                .doOnNext { baseItems: List<BaseListItem> ->
                    adapter.setItems(baseItems)
                    adapter.notifyDataSetChanged()
                }
                .subscribe(ObserverAdapter())
        } else {
            // With a profile link, its title is used in the byline; without one the avatar is
            // hidden.
            val contributorSectionLink = activeSection.meta.profileSectionLink
            if (contributorSectionLink != null) {
                header.bindAvatar(
                    SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                    contributorSectionLink.image,
                    StringFormatter.format(
                        activity.getString(R.string.toc_magazine_byline),
                        contributorSectionLink.title
                    )
                )
            } else {
                header.bindAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)
            }
            header.setDescription(activeSection.sectionInfo.description)
            activeSection.sidebarGroups
                .observeOnIo()
                .map { sidebarGroups: List<SidebarGroup> ->
                    val baseItems: MutableList<BaseListItem> =
                        ArrayList()
                    addSidebarItems(baseItems, sidebarGroups)
                    baseItems
                }
                .observeOnMain()
                .doOnNext { baseItems: List<BaseListItem> ->
                    adapter.setItems(baseItems)
                    adapter.notifyDataSetChanged()
                }
                .subscribe(ObserverAdapter())
        }
    }

    private fun launchContentGuideItem(item: ContentGuideItem) {
        // Items with no remote id can't be opened, so a tap on them does nothing.
        val remoteId = item.remoteid
        remoteId?.let {
            SectionLauncher.fromRemoteId(
                it,
                item.feedType,
                item.title,
                item.service,
                item.image?.smallURL
            ).startSection(
                activity,
                "fast_section_switcher"
            )
        }
    }

    private fun editContributors() {
        // Opens the contributors screen for this magazine by its remote id.
        ActivityNavigator.openContributors(activity, activeSection.remoteId, "fast_section_switcher")
    }

    private fun addContributors() {
        MagazineHelper.inviteContributors(activity, activeSection, null, "fast_section_switcher")
    }

    private fun launchContributor(commentary: Commentary) {
        // The owner row opens the magazine's profile link; other rows open the contributor's first
        // section link, and a contributor with none does nothing.
        val contributorSectionLink = if ("owner" == commentary.type) {
            activeSection.meta.profileSectionLink
        } else {
            commentary.sectionLinks.firstOrNull()
        }
        contributorSectionLink?.let { link: FeedSectionLink ->
            SectionLauncher.fromSectionLink(link).startSection(
                activity,
                "fast_section_switcher"
            )
        }
    }

    private fun onSubsectionClick(link: ValidSectionLink) {
        // The caller's callback runs before the sheet closes; with no callback supplied, the tap
        // only closes the sheet.
        onSubsectionSelected?.invoke(link)
        bottomSheet.dismiss()
    }

    private fun onCommentaryResult(description: String?, result: CommentaryResult) {
        // Takes the first profile metric of type follower and formats it; with no such metric the
        // title stays null.
        val title = result.profileMetrics?.find { it.type == "follower" }?.let {
            AttributionTextFormatter.formatMetric(activity, it)
        }

        // Example: follower title T and description D give T + separator + D; a blank or null D
        // gives T alone; no title passes D on unchanged, which may be null.
        val combined = if (title != null) {
            if (description != null && !description.isBlank()) {
                title + activity.getString(R.string.attribution_inline_activity_separator) + description
            } else {
                title
            }
        } else {
            description
        }
        // View.post queues the update on the header's UI thread, whichever thread the commentary
        // callback ran on.
        header.post { updateDescription(combined) }
    }

    private fun updateDescription(s: String?) {
        header.setDescription(s)
    }

    private fun addSidebarItems(baseItems: MutableList<BaseListItem>, groups: List<SidebarGroup>) {
        for (group in groups) {
            // Only items with a remote id are kept, since a card's tap needs it to launch; a group
            // left empty adds no title row either.
            val items = group.items.filter { item -> item?.remoteid != null }
            if (!items.isEmpty()) {
                // In someone else's magazine, a group with usage type magazines gets the
                // magazines-by format around its title; owners and other groups keep the plain
                // title.
                val setTitle =
                    if (activeSection.isMagazine && !activeSection.isOwnedBy(FlipboardManager.instance.user) &&
                        "magazines" == group.usageType
                    ) StringFormatter.format(
                            activity.getString(R.string.magazines_by_format),
                            group.title
                        ) else group.title
                baseItems.add(TextAction(setTitle))
                baseItems.addAll(items.map{ item ->
                    ActionCardItem(
                        item.title,
                        item.description,
                        null,
                        item.image,
                        null,
                        R.drawable.light_gray_box,
                        false,
                        { onItemClicked(item) }
                    )
                })
            }
        }
    }

    /**
     * Same launch as launchContentGuideItem, for sidebar items; a null remote id makes the tap do
     * nothing.
     */
    private fun onItemClicked(item: FeedItem) {
        val remoteId = item.remoteid
        remoteId?.let {
            SectionLauncher.fromRemoteId(
                it,
                item.feedType,
                item.title,
                item.service,
                item.image?.smallURL
            ).startSection(
                activity,
                "fast_section_switcher"
            )
        }
    }

    /**
     * Returns to the guide: the reverse slide animations are set first so the switch back moves
     * toward the end, then every pushed panel after child 0 is removed, last first.
     */
    private fun resetFlipper() {
        flipper.setInAnimation(activity,R.anim.slide_in_from_start)
        flipper.setOutAnimation(activity, R.anim.slide_out_to_end)
        flipper.displayedChild=0
        while (flipper.childCount > 1) flipper.removeViewAt(flipper.childCount - 1)
    }

    private fun pushView(view:View, expand:Boolean){
        // The new view becomes the last child and is shown by stepping one position on; this lines
        // up because pushes happen only from the shown top child, e.g. guide 0, sources panel 1,
        // search 2.
        flipper.addView(view)
        flipper.setInAnimation(activity,R.anim.slide_in_from_end)
        flipper.setOutAnimation(activity, R.anim.slide_out_to_start)
        flipper.displayedChild = flipper.displayedChild+1
        // The sources panel expands the sheet; the search picker leaves its state as it is.
        if (expand) bottomSheet.behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Each dismiss helper closes the same sheet; they are handed to the menu builders as
     * callbacks.
     */
    private fun dismissAfterSwitch(){
        bottomSheet.dismiss()
    }

    private fun dismissAfterBypass(){
        bottomSheet.dismiss()
    }

    private fun dismissAfterOptionClick(){
        bottomSheet.dismiss()
    }

    private fun dismissOnDescription(){
        bottomSheet.dismiss()
    }

    private fun onOptionsClick(optionsButton: View){
        val menu=OverflowMenu(activity,optionsButton)
        val user=FlipboardManager.instance.user
        // Board items appear for boards, and for topics inside a board when the user does not need
        // a Flipboard account; magazine items appear only when neither holds. Generic section
        // items are always added last.
        if ((!user.needsFlipboardAccount()
                    && activeSection.isTopic
                    && activeSection.isInBoard)
            || activeSection.isBoard) {
            SectionMenus.addBoardItems(menu,activity,activeSection, UsageEvent.MethodEventData.overflow_menu,"fast_section_switcher",this::dismissAfterSwitch)
        }
        else if (activeSection.isMagazine)
            SectionMenus.addMagazineItems(menu,activity, activeSection, UsageEvent.MethodEventData.overflow_menu,"fast_section_switcher",this::dismissAfterOptionClick )
        SectionActions.addSectionItems(menu,activity, activeSection, UsageEvent.MethodEventData.overflow_menu,"fast_section_switcher",true,false,this::dismissAfterBypass)
        menu.show()
    }

    private fun openAddSources(from: TocSection,topics:List<TopicInfo>){
        // Three callbacks: a pick list goes to onSourcesPicked, a section is checked against the
        // board's current topics, and a search request pushes the search picker.
        val sourcesPanel=SourcesPanel(
            activity,
            {onSourcesPicked(from,it)},
            {hasMatchingTopic(topics,it)},
            {onSearchRequested(it,from)}
        )
        pushView(sourcesPanel.view,true)
    }

    private fun onSourcesPicked(from: TocSection,t:List<SourceItem>){
        // Add the picked source to the board
        resetFlipper()
        // Only the first picked source is sent; the flipper is reset first so the refreshed list
        // shows in the guide.
        editSources(activity,true,t.first().remoteId,activeSection,from.getVersion(),navFrom, :: onSourcesSaved)
    }

    private fun onSourcesSaved(t: BoardsResponse){
        showSectionContent(t)
    }

    private fun hasMatchingTopic(topics:List<TopicInfo>, section: Section):Boolean{
        // Matches by remote id alone: a section counts as already on the board when any topic's
        // remoteid equals its remoteId.
        return topics.firstOrNull { it.remoteid == section.remoteId } != null
    }

    private fun onSearchRequested(panel: SourcesPanel,from:TocSection){
        val searchPicker=SearchController(activity,null,true,{onSearchSectionPicked(from,it)})
        pushView(searchPicker.rootView,false)
    }

    private fun onSearchSectionPicked(from: TocSection,s:Section){
        // Save the result of a search
        resetFlipper()
        // Same add flow as onSourcesPicked but with the section chosen in search; the reset also
        // pops both the search and the sources panels.
        editSources(activity,true,s.remoteId,activeSection,from.getVersion(),navFrom, :: onSearchSourcesSaved)
    }

    private fun onSearchSourcesSaved(t: BoardsResponse){
        showSectionContent(t)
    }

    private fun onTopicSectionClicked(info: TopicInfo,from: TocSection){
        // Remove the topic from the board
        val topicId=info.remoteid
        // Removal passes the version taken from the TocSection the row was built from, the same as
        // the add flows.
        editSources(activity,false,topicId,activeSection,from.getVersion(),navFrom, :: onTopicSourcesSaved)
    }

    private fun onTopicSourcesSaved(t: BoardsResponse){
        showSectionContent(t)
    }

    /**
     * Rebuilds the whole list from a board response; with no results the adapter gets an empty
     * list, which clears the earlier rows.
     */
    private fun showSectionContent(response: BoardsResponse){
        val results=ArrayList<BaseListItem>()
        val topic=response.results.firstOrNull()
        if (topic!=null){
            val topics= topic.subsections
            val sourcesPanelTitle=activity.getString(R.string.add_sources_row_title)
            val sourcesPanelDescription=activity.getString(R.string.add_sources_row_description)
            // The add-sources row comes first whenever there is a result, even when the board has
            // no sources yet.
            val sourcesPanel= SectionActionItem(
                sourcesPanelTitle,
                sourcesPanelDescription,
                R.drawable.ic_add_source
            ) { openAddSources(topic,topics) }
            results.add(sourcesPanel)
            if (topics.isNotEmpty()){
                val magazinesHeaderTitle=activity.getString(R.string.source_magazines_title)
                results.add(TextAction(magazinesHeaderTitle))
                results.addAll(
                    topics.map { item ->
                        val isProfile = item.feedType == "profile"
                        val user = FlipboardManager.instance.user
                        // Each source is resolved to a Section through the user object; its card
                        // opens that section, and its dismiss icon removes the source.
                        val section = user.getSectionById(item.remoteid, item.feedType, item.title, item.service, null, false)
                        var title=item.title
                        var subtitle=section.authorDisplayName
                        // The image falls back from the section's image to its section info image,
                        // then to the cover item's available image; if all are null, the card
                        // keeps its placeholder.
                        var image=section.image
                        if (image==null){
                            image=section.sectionInfo.image
                            if (image==null){
                                val item0=section.coverItem
                                item0?.let {
                                    image=it.availableImage
                                }
                            }
                        }
                        // The trailing arguments add a dismiss icon with the reduced-contrast
                        // attribute, whose tap calls onTopicSectionClicked with this source and
                        // its TocSection.
                        ActionCardItem(
                            title,
                            subtitle,
                            null,
                            image,
                            null,
                            if (isProfile) R.drawable.avatar_default else R.drawable.light_gray_box,
                            isProfile,
                            {onSectionPicked(section)},
                            R.drawable.dismiss,
                            R.attr.buttonReducedContrast,
                            { onTopicSectionClicked(item,topic) }
                        )
                    }
                )
            }
        }
        adapter.setItems(results)
        adapter.notifyDataSetChanged()
    }

    private fun onSectionPicked(section: Section){
        SectionLauncher.fromSection(section).startSection(activity, "fast_section_switcher")
    }

    /**
     * Call after construction: it sets the flipper as the sheet's content, enables animated
     * dismiss and outside-tap cancel, shows the sheet, and then submits one tap usage event for
     * the described section.
     */
    fun show() {
        bottomSheet.setContentView(flipper)
        bottomSheet.dismissWithAnimation = true
        bottomSheet.setCanceledOnTouchOutside(true)
        bottomSheet.show()
        val event =UsageEventFactory.createUsageEvent(
            UsageEvent.EventCategory.section,
            UsageEvent.EventAction.tap_fast_section_switcher,
            activeSection
        )
        event.submit()
    }

    /**
     * Appends sidebar items to the list it was given and returns that same list, so the magazine
     * rows built earlier stay ahead of the sidebar rows.
     */
    private class SidebarGroupMapper(
        private val switcher: FastSectionSwitcher,
        private val items: MutableList<BaseListItem>
    ) {
        fun mapSidebarGroups(groups: List<SidebarGroup>): List<BaseListItem> {
            switcher.addSidebarItems(items, groups)
            return items
        }
    }

    /**
     * Example: follower text T with a non-blank description D gives T + separator + D; a blank or
     * null D gives T; no metric gives D, or an empty string when D is null as well.
     */
    private class FollowerDescriptionMapper(
        private val contributorSectionLink: FeedSectionLink?,
        private val switcher: FastSectionSwitcher
    ) {
        fun describeFollowers(metricOptional: Optional<Metric>): String {
            val metric = metricOptional.orNull()
            val desc = contributorSectionLink?.description
            val text = metric?.let { AttributionTextFormatter.formatMetric(switcher.activity, it) }
            return text?.let { title: String ->
                    desc?.let { description: String ->
                        if (!description.isBlank()) {
                            // return@let leaves the inner lambda with the joined text; otherwise
                            // it falls through to the title alone.
                            return@let title + switcher.activity.getString(
                                R.string.attribution_inline_activity_separator
                            ) + description
                        }
                        title
                    } ?: title
                } ?: (desc ?: "")
        }
    }

    companion object {
        /**
         * Shows a non-cancelable progress dialog, then adds or removes one source on the board,
         * chosen by isAdd, using the board id, the source id and the board version.
         */
        private fun editSources(activity: FlipboardActivity,isAdd:Boolean,sourceRemoteId:String,boardSection:Section,boardVersion:Int,navFrom:String, onSuccess: (BoardsResponse) -> Unit){
            activity.progressDialogBuilder().setMessage(R.string.editing_magazine_progress_text).setCancelable(false).show()
            val provider=FlipboardManager.instance.configProvider.apiService
            val endpoint = if (isAdd){
                provider.addSectionToBoard(boardSection.boardId,sourceRemoteId,boardVersion)
            }
            else {
                provider.removeSectionFromBoard(boardSection.boardId, sourceRemoteId, boardVersion)
            }
            // doFinally dismisses the progress dialog after either success or error.
            endpoint.subscribeOnIo().observeOnMain()
                .doOnNext(EditSuccessHandler(onSuccess,boardSection,navFrom,activity)::onEditSuccess)
                .doOnError(EditErrorHandler(boardSection,navFrom,activity)::onEditError)
                .doFinally { hideProgress(activity) }
                .subscribe(ObserverAdapter())
        }

        private fun hideProgress(activity: FlipboardActivity){
            activity.dismissProgressDialog()
        }

        private class EditSuccessHandler(
            private val onSuccess: (BoardsResponse) -> Unit,
            private val section: Section,
            private val navFrom: String,
            private val activity: FlipboardActivity
        ) {
            /**
             * Runs the caller's callback first to refresh the list, then records the edit-sources
             * usage with 1 and shows the done message.
             */
            fun onEditSuccess(it: BoardsResponse) {
                onSuccess(it)
                MagazineHelper.submitEditUsage(
                    section,
                    UsageEvent.EventDataType.edit_sources,
                    UsageEvent.MethodEventData.overflow_menu,
                    navFrom,
                    1
                )
                ViewUtils.showMessage(activity, R.string.done_button)
            }
        }

        private class EditErrorHandler(
            private val section: Section,
            private val navFrom: String,
            private val activity: FlipboardActivity
        ) {
            /**
             * Records the edit-sources usage with 0 and shows an error message; no callback runs,
             * so the list keeps its state from before the edit.
             */
            fun onEditError(it: Throwable) {
                MagazineHelper.submitEditUsage(
                    section,
                    UsageEvent.EventDataType.edit_sources,
                    UsageEvent.MethodEventData.overflow_menu,
                    navFrom,
                    0
                )
                ViewUtils.showMessage(activity, R.string.edit_magazine_error_message)
            }
        }
    }
}
