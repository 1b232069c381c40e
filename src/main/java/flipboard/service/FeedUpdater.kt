/*
 * Fetches section feeds from the server and turns the streamed reply into section state.
 * refreshSections sends one request for many sections, along with the IDs of items the client
 * already holds. It shares the parsed item stream, and each section subscribes to it with a filter
 * on its own ID. loadMoreForSection fetches the next page for a single section. Every item goes
 * through the same steps: typeless items are skipped, a resetUser meta item ends the stream,
 * userMetadata items update the user, and all other items go to processFeedItem. Sections are
 * marked loading when a fetch starts, and a doFinally clears that flag and posts FetchEnded if
 * nothing else has posted it.
 */
package flipboard.service

import android.util.Log
import com.google.gson.reflect.TypeToken
import flipboard.abtest.ExperimentManager
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.groupGalleryItems
import flipboard.io.ItemCache
import flipboard.json.JsonUtils
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.FeedSection
import flipboard.model.TocSection
import flipboard.model.getInvalidInvite
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import ie.TextEllipsizer
import invites.InviteService
import ads.reporting.AdRequestHelper
import text.PageKeyEncoder
import text.ResultObserver
import text.StringUtils
import observers.EmptyConsumer
import rx.LifecycleBinder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.HttpException
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import ads2.logNonFatal
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

object FeedUpdater {
    /**
     * Each debug line below is written only when this logger is enabled, and uses its tag.
     */
    private val log: Logger = Logger.create("updateFeed")
    /**
     * Read from the config setting on every access rather than cached, so a changed setting
     * applies to the next load-more.
     */
    private val LOAD_MORE_ITEMS: Int
        get() = ConfigSettingHolder.getConfigSetting().getFeedFetchLoadMoreItemCount()
    /**
     * Only read and advanced through nextTaskId. Its value tags every log line of one request so
     * that interleaved requests can be told apart.
     */
    private var taskCounter: Long = 1337

    /**
     * Content type of the refresh request body, which is a form-encoded string of item= pairs
     * built in refreshSections.
     */
    private val FORM_MEDIA_TYPE = "application/x-www-form-urlencoded;charset=UTF-8".toMediaType()

    /**
     * Synchronized so that two requests started on different threads never get the same ID. The
     * post-increment returns the current value and then advances it, so the next call gets one
     * more.
     */
    @Synchronized
    private fun nextTaskId(): Long {
        return taskCounter++
    }

    /**
     * Routes one parsed item for one section. Meta items carry invites, section metadata and the
     * end-of-stream marker. Sidebar items go to the section's sidebar. All other items are
     * normalized and appended to sectionUpdateResults.resultItems. That object is shared by all
     * items of one section in one request, and the list is written into the section only when the
     * end-of-stream meta item arrives.
     */
    private fun processFeedItem(
        taskId: Long,
        user: UserData,
        item: FeedItem,
        section: Section,
        isLoadMore: Boolean,
        shouldHandleRelogin: Boolean,
        sectionUpdateResults: SectionUpdateResults
    ) {
        // Meta items are recognized by the "meta" prefix of their type, so the same item can carry
        // an invite, section metadata and the end-of-stream flag at once.
        if (StringUtils.startsWith(item.getType(), "meta")) {
            val invite = item.getInvite()
            // An invite is stored for the section only when it has both a token and a target
            // magazine.
            if (invite != null && invite.getInviteToken() != null && invite.getMagazineTarget() != null) {
                InviteService.getInstance().setInvite(section.getSectionId(), invite)
                if (log.isEnabled()) {
                    Log.d(
                        log.tag,
                        "[" + taskId + "]     [" + section.getDebugName() + "] processing magazine contributor invite"
                    )
                }
                UsageEvent.create(UsageEvent.EventAction.receive_contributor_invite, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.section_id, section.getSectionId())
                    .set(UsageEvent.CommonEventData.magazine_id, invite.getMagazineTarget())
                    .submit()
            }
            // An inviteMessage replaces any stored invite with an invalid invite that carries the
            // message. Because this runs after the block above, it overrides a valid invite set by
            // the same item.
            val feedSection = item.getSection()
            if (feedSection != null) {
                val message = feedSection.inviteMessage
                if (message != null) {
                    val inviteService = InviteService.getInstance()
                    val sectionId = section.getSectionId()
                    val invalidInvite = getInvalidInvite()
                    invalidInvite.setInviteFailureMessage(message)
                    inviteService.setInvite(sectionId, invalidInvite)
                }
            }
            val feedSection2 = item.getSection()
            if (feedSection2 != null) {
                val tocSection = section.getTocSection()
                // The compare must happen before updateTocSection, because that call overwrites
                // the remote ID. A changed remote ID means the cached items belong to another
                // feed, so they are cleared.
                if (tocSection.getRemoteid() != feedSection2.remoteid) {
                    ItemCache.clearSection(section)
                }
                // The lambda returns updateTocSection's result, which is true only if a TOC field
                // changed and the section already has feed items.
                user.applyStateChange { updateTocSection(feedSection2, section, tocSection) }
                // Every field below is copied as it is, so a null in the reply clears the stored
                // value. The one exception is magazineVisibility, which is kept unless the reply
                // has a value.
                val meta = section.getMeta()
                meta.setMastheadLogoLight(feedSection2.mastheadLogoLight)
                meta.setMastheadLogoDark(feedSection2.mastheadLogoDark)
                meta.setNumbered(feedSection2.enumerated)
                meta.topicImage = (feedSection2.brick)
                meta.setMagazineContributorsCanInviteOthers(
                    feedSection2.magazineContributorsCanInviteOthers
                )
                meta.setContentService(feedSection2.contentService)
                meta.setPartnerId(feedSection2.partnerId)
                meta.setCampaignTarget(feedSection2.campaignTarget)
                meta.setAuthorDisplayName(feedSection2.authorDisplayName)
                meta.setAuthorUsername(feedSection2.authorUsername)
                meta.setAuthorImage(feedSection2.authorImage)
                meta.setAuthorUrl(feedSection2.authorURL)
                meta.setVerifiedType(feedSection2.verifiedType)
                meta.setMagazineTarget(feedSection2.magazineTarget)
                val magazineType = feedSection2.magazineVisibility
                if (magazineType != null) {
                    meta.setMagazineVisibility(magazineType)
                }
                meta.setMagazineBellNotificationsEnabled(
                    feedSection2.magazineBellNotificationsEnabled
                )
                meta.setMagazineFederatedName(feedSection2.magazineFederatedName)
                meta.setCanAddToFlipboard(feedSection2.canAddToFlipboard)
                meta.setCanShare(feedSection2.canShare)
                meta.setMember(feedSection2.isMember)
                meta.setAuthorDescription(feedSection2.authorDescription)
                meta.setJoinTarget(feedSection2.joinTarget)
                meta.setCommunityGroup(feedSection2.isCommunityGroup)
                meta.setReason(feedSection2.reason)
                meta.setReasonSimple(feedSection2.reasonSimple)
                meta.setSponsoredAuthor(feedSection2.sponsoredAuthor)
                meta.setAdHints(feedSection2.adhints)
                meta.setSourceURL(feedSection2.sourceURL)
                meta.setVideoIcon(feedSection2.videoIcon)
                section.setNoContentDisplayStyle(feedSection2.noContentDisplayStyle)
                // Metadata is persisted before MetadataProcessed is posted, so listeners read the
                // stored values.
                section.persist()
                if (log.isEnabled()) {
                    Log.d(
                        log.tag,
                        "[" + taskId + "]     [" + section.getDebugName() + "] SECTION_METADATA_PROCESSED"
                    )
                }
                section.getEvents().post(Section.Event.MetadataProcessed(isLoadMore))
            }
            // The end-of-stream flag ends this section's fetch. On this branch the method returns
            // after posting FetchEnded and setting notifiedFetchEnd.
            if (item.getEOS()) {
                // Only a refresh clears refresh-required. A load-more leaves the flag as it is.
                if (!isLoadMore) {
                    section.setRefreshRequired(false)
                }
                val action = item.getAction()
                if (action != null) {
                    if (log.isEnabled()) {
                        Log.d(
                            log.tag,
                            "[" + taskId + "]     [" + section.getDebugName() + "] ACTION (type: " + item.getAction() + ", shouldHandleRelogin: " + shouldHandleRelogin + ")"
                        )
                    }
                    // requireRelogin is always called. The event that carries the trimmed message
                    // is posted only when shouldHandleRelogin is true, which happens only for a
                    // manual refresh with a positive limit.
                    if (action == "relogin") {
                        section.requireRelogin()
                        if (shouldHandleRelogin) {
                            section.getEvents()
                                .post(Section.Event.ActionReceived(item.getMessage()?.let { StringUtils.trimOrNull(it) }))
                        }
                    } else if (action == "refresh") {
                        // This flag makes loadMoreForSection abort until the section is refreshed
                        // again.
                        section.setRefreshRequired(true)
                    }
                } else {
                    // Without an action the collected items are committed. For a refresh,
                    // resultItems holds only the items received now. For a load-more, it began as
                    // a copy of the section's items, so old items plus new ones are stored.
                    section.getMeta().setNoItemsText(item.getNoItemsText())
                    section.setItems(sectionUpdateResults.resultItems)
                    // End of feed is set when the server says never to load more, when
                    // noItemStatus is anything other than -1 (for example 0), or when the section
                    // defines a no-content display style.
                    if (item.getNeverLoadMore() || item.getNoItemStatus() != -1 ||
                        item.getSection()?.noContentDisplayStyle != null
                    ) {
                        section.setEndOfFeed(true)
                        // The empty state is cleared only for sections without a cover.
                        if (!section.hasCover()) {
                            section.setEmptyState(null)
                        }
                    }
                    if (!isLoadMore) {
                        section.setLoaded(true)
                    }
                    section.persist()
                }
                // Ad key-values are combined only when the ad unit already has some and the item
                // brings new ones; otherwise the old value stays.
                val adUnit = AdRequestHelper.getGamAdUnit(section)
                if (adUnit != null) {
                    val oldKvs = adUnit.getKvs()
                    if (oldKvs != null) {
                        val newKvs = item.getKvs()
                        if (newKvs != null) {
                            adUnit.setKvs(oldKvs + newKvs)
                        }
                    }
                }
                // endProcessing and the loading flag come first, so listeners of FetchEnded see a
                // finished section. END_UPDATE is true for a refresh and false for a load-more.
                section.endProcessing()
                section.setLoading(false)
                if (log.isEnabled()) {
                    Log.d(
                        log.tag,
                        "[" + taskId + "]     [" + section.getDebugName() + "] FETCH_ENDED (EOF = " + section.getEndOfFeed() + ", neverLoadMore=" + item.getNeverLoadMore() + ", noItemStatus=" + item.getNoItemStatus() + ", itemCount=" + section.getItems().size + ")"
                    )
                }
                section.getEvents().post(Section.Event.FetchEnded(isLoadMore))
                section.setField(Section.UpdateField.END_UPDATE, !isLoadMore)
                // This tells the stream's doFinally that FetchEnded was already posted, so it is
                // not posted twice.
                sectionUpdateResults.notifiedFetchEnd = true
                return
            }
        } else if (item.isSidebar()) {
            if (log.isEnabled()) {
                Log.d(
                    log.tag,
                    "[" + taskId + "]     [" + section.getDebugName() + "] SIDEBAR_ITEM (type: " + item.getSidebarType() + ", group ID: " + item.getGroupId() + ")"
                )
            }
            // Sidebar items never enter resultItems, so they take no feed position.
            section.addSidebarItem(item)
            return
        } else {
            // The position is the list size before the add. In a load-more the list starts with
            // the existing items, so with 20 items held the first new item gets position 20.
            item.setPositionInFeed(sectionUpdateResults.resultItems.size)
            normalizeItem(item)
            sectionUpdateResults.resultItems.add(item)
            if (log.isEnabled()) {
                val itemNumber = sectionUpdateResults.resultItems.size
                if (log.isEnabled()) {
                    val title = (item.getTitle() ?: item.getText())
                        ?.let { StringUtils.trimOrNull(it) }
                        ?.let { TextEllipsizer.ellipsize(it, 30) }
                    Log.d(
                        log.tag,
                        "[" + taskId + "]     [" + section.getDebugName() + "] ITEM #" + itemNumber + ": <" + item.getType() + "> " + title +
                            " - " + item.getId() + (if (section.getItems().contains(item)) " (abbrev.)" else "")
                    )
                }
                // Child items are logged with the parent number and their own, for example ITEM
                // #3-1, 3-2.
                if (StringUtils.isNotEmpty(item.getItems())) {
                    val items = item.getItems()
                    if (items != null) {
                        items.forEachIndexed { index, mixin ->
                            val mixinNumber = index + 1
                            if (log.isEnabled()) {
                                val mixinTitle = (mixin.getTitle() ?: mixin.getText())
                                    ?.let { StringUtils.trimOrNull(it) }
                                    ?.let { TextEllipsizer.ellipsize(it, 30) }
                                Log.d(
                                    log.tag,
                                    "[" + taskId + "]     [" + section.getDebugName() + "] ITEM #" + itemNumber + "-" + mixinNumber + ": <" + mixin.getType() + "> " + mixinTitle + " - " + mixin.getId()
                                )
                            }
                        }
                    }
                }
            }
            // ItemAdded is posted for each item as it arrives, before setItems commits the list at
            // end of stream.
            section.getEvents().post(Section.Event.ItemAdded(isLoadMore, item))
            // This starts true for a refresh and false for a load-more. Once false it stays false;
            // while true, it becomes whether the section already contains the item.
            if (sectionUpdateResults.shouldFindNewTocItem) {
                sectionUpdateResults.shouldFindNewTocItem = section.containsItem(item)
            }
        }
    }

    /**
     * Items without a type include abbreviated items that matched nothing the client holds, so
     * this filter drops them.
     */
    private fun shouldProcessItem(taskId: Long, item: FeedItem): Boolean {
        if (item.getType() == null) {
            if (log.isEnabled()) {
                Log.d(
                    log.tag,
                    "[" + taskId + "]     skipping item (item has no type, may be the end-of-stream item)"
                )
            }
            return false
        }
        // A sidebar group with a null child list is dropped, since there would be nothing to put
        // in the sidebar.
        if (item.isSidebar() && item.getSidebarType() == "group" && item.getItems() == null) {
            if (log.isEnabled()) {
                Log.d(
                    log.tag,
                    "[" + taskId + "]     skipping item (item is a sidebar group, but has no child items)"
                )
            }
            return false
        }
        return true
    }

    /**
     * Returns true for every userMetadata item, even one with no user payload, so the filter that
     * calls it removes these items before section processing. Results are saved in updateResults
     * and applied by checkUserStateRevision when the stream completes.
     */
    private fun processUserMetadata(
        taskId: Long,
        user: UserData,
        item: FeedItem,
        updateResults: UserUpdateResults
    ): Boolean {
        if (item.isType("userMetadata")) {
            if (log.isEnabled()) {
                Log.d(
                    log.tag,
                    "[" + taskId + "]     processing user meta data"
                )
            }
            val userServices = item.getUser()
            if (userServices != null) {
                // A user who already has an ID takes the revision and syncs accounts. Otherwise a
                // server ID is adopted only if it parses to a positive Long; "0", "abc" or null
                // count as 0 and are ignored.
                if (user.hasUserId()) {
                    val stateRevisions = userServices.stateRevisions
                    if (stateRevisions != null) {
                        val userRevision = stateRevisions.user
                        if (userRevision != null) {
                            // Zero means no new revision in checkUserStateRevision.
                            updateResults.revision = userRevision.toInt()
                            if (log.isEnabled()) {
                                Log.d(
                                    log.tag,
                                    "[" + taskId + "]     processing user meta data - discovered new user state revision"
                                )
                            }
                        }
                    }
                    user.syncAccounts(userServices.myServices)
                } else if ((userServices.userid?.toLongOrNull() ?: 0) > 0) {
                    if (log.isEnabled()) {
                        Log.d(
                            log.tag,
                            "[" + taskId + "]     processing user meta data - found new user ID: " + userServices.userid
                        )
                    }
                    user.setUserId(userServices.userid.toString())
                    updateResults.userIdChanged = true
                }
                // These flags and the experiments are applied whichever branch above ran.
                user.activityPubEligible = userServices.apEligible
                user.activityPubEnabled = userServices.apEnabled
                ExperimentManager.saveServerExperiments(userServices.experiments)
            }
            return true
        }
        return false
    }

    /**
     * Checks run in this order and the first failure decides. Only the reached-end case changes
     * state: it clears the refreshing flag.
     */
    private fun shouldUpdateSection(
        taskId: Long, user: UserData, section: Section, isLoadMore: Boolean
    ): Boolean {
        if (section.isSynthetic()) {
            if (log.isEnabled()) {
                Log.d(
                    log.tag,
                    "[" + taskId + "]     [" + section.getDebugName() + "] skipping section (section is synthetically created on the client; it should never be updated)"
                )
            }
            return false
        }
        if (section.isUpdating()) {
            if (log.isEnabled()) {
                Log.d(
                    log.tag,
                    "[" + taskId + "]     [" + section.getDebugName() + "] skipping section (another update request for this section is already in progress)"
                )
            }
            return false
        }
        // refreshSections passes false for isLoadMore, so this check applies only to load-more.
        if (isLoadMore && section.getReachedEnd()) {
            if (log.isEnabled()) {
                Log.d(
                    log.tag,
                    "[" + taskId + "]     [" + section.getDebugName() + "] skipping section (trying to load more items, but already reached end of feed)"
                )
            }
            section.setRefreshing(false)
            return false
        }
        // The section ID is used as the service ID. A section tied to a configured service is
        // skipped until the user has an account for that service.
        if (FlipboardManager.getInstance().hasConfigService(section.getSectionId())
            && !user.hasAccountForService(section.getSectionId())
        ) {
            if (log.isEnabled()) {
                Log.d(
                    log.tag,
                    "[" + taskId + "]     [" + section.getDebugName() + "] skipping section (not logged in to section's service account)"
                )
            }
            return false
        }
        return true
    }

    /**
     * Used in takeUntil, so the resetUser item itself still passes downstream. The stream then
     * completes and any later items are dropped.
     */
    private fun resetUserIfRequested(taskId: Long, item: FeedItem): Boolean {
        val resetMe = StringUtils.startsWith(item.getType(), "meta") && item.getAction() == "resetUser"
        if (resetMe) {
            if (log.isEnabled()) {
                Log.d(log.tag, "[" + taskId + "]     resetting user")
            }
            FlipboardManager.getInstance().resetUserByFlap()
        }
        return resetMe
    }

    private fun checkUserStateRevision(
        taskId: Long, user: UserData, updateResults: UserUpdateResults
    ) {
        // A new revision takes priority. Without one, a new user ID is written into the user state
        // through applyStateChange, but only when the user has sections. This runs only when the
        // stream completes, not on error.
        if (updateResults.revision != 0) {
            if (log.isEnabled()) {
                Log.d(
                    log.tag,
                    "[" + taskId + "]     checking for new user state revision"
                )
            }
            user.checkRevision(updateResults.revision)
        } else if (updateResults.userIdChanged && user.hasSections()) {
            if (log.isEnabled()) {
                Log.d(
                    log.tag,
                    "[" + taskId + "]     updating to new user ID in user state"
                )
            }
            user.applyStateChange(null)
        }
    }

    /**
     * Nullable fields are copied only when the reply has a value, while _private and
     * isBlockingAuthor are always copied. changed adds up every difference, and the result also
     * requires the section to hold feed items.
     */
    private fun updateTocSection(feedSection: FeedSection, section: Section, tocSection: TocSection): Boolean {
        var changed = false
        val remoteid = feedSection.remoteid
        if (remoteid != null) {
            changed = tocSection.getRemoteid() != remoteid
            tocSection.setRemoteid(remoteid)
        }
        val isPrivate = feedSection._private
        changed = changed or (tocSection.get_private() != isPrivate)
        tocSection.set_private(isPrivate)
        val service = feedSection.service
        if (service != null) {
            changed = changed or (tocSection.getService() != service)
            tocSection.setService(service)
        }
        val isBlockingAuthor = feedSection.isBlockingAuthor
        changed = changed or (tocSection.isBlockingAuthor() != isBlockingAuthor)
        tocSection.setBlockingAuthor(isBlockingAuthor)
        val title = feedSection.title
        if (title != null) {
            changed = changed or (tocSection.getTitle() != title)
            tocSection.setTitle(title)
        }
        val description = feedSection.description
        if (description != null) {
            changed = changed or (tocSection.getDescription() != description)
            tocSection.setDescription(description)
        }
        val image = feedSection.getImage()
        if (image != null) {
            changed = changed or (tocSection.getImageUrl()?.largestAvailableUrl != image)
            // The reply gives one image URL, which is stored as the medium URL of a new Image.
            tocSection.setImageUrl(flipboard.model.Image(mediumURL = image))
        }
        val userid = feedSection.userid
        if (userid != null) {
            changed = changed or (tocSection.getUserid() != userid)
            tocSection.setUserid(userid)
        }
        val feedType = feedSection.feedType
        if (feedType != null) {
            changed = changed or (tocSection.getFeedType() != feedType)
            tocSection.setFeedType(feedType)
        }
        return changed && section.hasFeedItems()
    }

    /** A single-URL section asks for just the one item of its link. */
    @JvmStatic
    fun updateFeed(section: Section, wasAutoRefresh: Boolean, isNgl: Boolean = false, isSingleUrlSection: Boolean = false): Boolean =
        refreshSection(section, wasAutoRefresh, isNgl, if (isSingleUrlSection) 1 else -1)

    /**
     * Wraps one section in a list. No section observer or feed observer is passed.
     */
    @JvmStatic
    fun refreshSection(
        section: Section,
        wasAutoRefresh: Boolean,
        isNgl: Boolean,
        limitOverride: Int = -1,
        coverSectionsIds: List<String>? = null,
        extraParams: Map<String, Any> = emptyMap(),
        activityToBindTo: FlipboardActivity? = null
    ): Boolean {
        return refreshSections(
            listOf(section),
            wasAutoRefresh,
            isNgl,
            limitOverride,
            coverSectionsIds,
            extraParams,
            activityToBindTo = activityToBindTo
        )
    }

    /**
     * @param sectionsToUpdate sections to update
     * @param wasAutoRefresh   whether the refresh was performed automatically by the application, or requested manually by the user
     * @param limitOverride    max number of items to fetch
     */
    @JvmStatic
    fun refreshSections(
        sectionsToUpdate: Collection<Section>,
        wasAutoRefresh: Boolean,
        isNgl: Boolean,
        limitOverride: Int = -1,
        coverSectionsIds: List<String>? = null,
        extraParams: Map<String, Any> = emptyMap(),
        sectionObserver: ResultObserver<Section, Section.UpdateField, Any>? = null,
        updateFeedObserver: Observer<List<Section>>? = null,
        activityToBindTo: FlipboardActivity? = null
    ): Boolean {
        // Returns true once the request is set up; the results arrive later on the stream. Returns
        // false when an automatic refresh hits on-demand-only data or no section qualifies. In
        // that case updateFeedObserver gets onComplete without onNext.
        val flipboard = FlipboardManager.getInstance()
        val user = flipboard.getUser()
        val taskId = nextTaskId()
        if (log.isEnabled()) {
            Log.d(log.tag, "[" + taskId + "] >> REFRESH BEGIN")
        }
        // Only automatic refreshes honour the on-demand data setting. A manual refresh always goes
        // ahead.
        if (wasAutoRefresh && flipboard.getNetworkManager().isOnDemandDataOnly()) {
            if (log.isEnabled()) {
                Log.d(
                    log.tag,
                    "[" + taskId + "] << REFRESH END (aborted, mobile data usage set to 'on-demand')"
                )
            }
            if (updateFeedObserver != null) {
                updateFeedObserver.onComplete()
            }
            return false
        }
        val sectionsToRefresh: MutableList<Section> = ArrayList()
        for (section: Section in sectionsToUpdate) {
            // Checked with isLoadMore false, so the reached-end rule does not block a refresh.
            if (shouldUpdateSection(taskId, user, section, false)) {
                sectionsToRefresh.add(section)
            }
        }
        if (sectionsToRefresh.isEmpty()) {
            if (log.isEnabled()) {
                Log.d(
                    log.tag,
                    "[" + taskId + "] << REFRESH END (no sections to refresh)"
                )
            }
            if (updateFeedObserver != null) {
                updateFeedObserver.onComplete()
            }
            return false
        }
        // keyed by remote ID, so each remote feed is requested only once
        val sectionMap = sectionsToRefresh.associateBy { it.getRemoteId() }
        // All remote IDs go into one comma-separated parameter, so a single request serves every
        // section.
        val sectionUpdateIds = sectionMap.keys.joinToString(",")
        // A negative limit, the default, means the configured initial count. With a limit of 0,
        // take(0) sends no item IDs, and the lastUpdateTime and no-new-items steps are skipped.
        val limit = if (limitOverride < 0) getInitialItemCount() else limitOverride
        val updateSectionIds = coverSectionsIds?.joinToString(",") { it }
        // Insertion order is kept, so the body lists items in section order. The map is keyed by
        // item ID across all sections, so an ID held by two sections maps to the later section's
        // object.
        val currentItems: MutableMap<String, FeedItem> = LinkedHashMap()
        for (section: Section in sectionMap.values) {
            if (log.isEnabled()) {
                Log.d(
                    log.tag,
                    "[" + taskId + "]     [" + section.getDebugName() + "] refreshing section, wasAutoRefresh: " + wasAutoRefresh + ", limit: " + limit + ", remote ID: " + section.getRemoteId()
                )
            }
            // The observer is attached before the loading flag changes, so it sees that change.
            if (sectionObserver != null) {
                section.observe(sectionObserver)
            }
            section.setRefreshing(false)
            section.setLoading(true)

            // the first [limit] items that have an ID are sent to the server in abbreviated form
            val itemsToSend: MutableList<FeedItem> = ArrayList()
            // Only items with an ID can be matched against the server's abbreviated reply, so the
            // limit counts only those.
            for (toSend: FeedItem in section.getItems()) {
                if (toSend.getId() != null) {
                    itemsToSend.add(toSend)
                }
            }
            for (curItem: FeedItem in itemsToSend.take(limit)) {
                currentItems[curItem.getId()!!] = curItem
            }
        }

        // build the abbreviated item list to send to the server
        val abbreviatedString = if (currentItems.isNotEmpty()) {
            // Produces item=ID+hash pairs joined by &, with the hash masked to an unsigned 32-bit
            // value. For example, ID "abc" with hash code -1 gives "item=abc4294967295".
            currentItems.values.joinToString("&item=", "item=") { item: FeedItem ->
                item.getId() + (item.getHashCode().toLong() and 0xffffffffL)
            }
        } else ""

        // post the abbreviated item list to the server with the refresh request
        val requestBody = abbreviatedString.toByteArray(Charsets.UTF_8).toRequestBody(FORM_MEDIA_TYPE)
        val userUpdateResults = UserUpdateResults()
        val api: FlipboardApi = FlipboardManager.getInstance().getConfigProvider().apiService
        val responseBodyObservable: Observable<ResponseBody> = api.refreshFeeds(
            sectionUpdateIds,
            wasAutoRefresh,
            limit,
            updateSectionIds,
            isNgl,
            extraParams,
            requestBody
        )
        // One shared chain. Parse the body, swap abbreviated items for the client's own objects,
        // drop typeless items, stop after a resetUser item, remove userMetadata items, check the
        // user revision on completion, and remove duplicate sections once at the end.
        val downloadedItems = StringUtils.applyRequestSchedulers(
            LifecycleBinder.bind(responseBodyObservable, activityToBindTo)
        )
            .flatMap { responseBody: ResponseBody -> parseFeedItems(responseBody) }
            .map { item: FeedItem ->
                val itemId = item.getId()
                // An item that has an ID but no type is an abbreviation of one the client sent.
                // Its existing object is reused with only the section ID updated. If there is no
                // match, the typeless item goes on and shouldProcessItem drops it.
                val cameFromAbbreviation: Boolean = itemId != null && item.getType() == null
                if (cameFromAbbreviation) {
                    val abbreviatedItem = currentItems[itemId]
                    if (abbreviatedItem != null) {
                        abbreviatedItem.setSectionID(item.getSectionID())
                        return@map abbreviatedItem
                    }
                    if (log.isEnabled()) {
                        Log.d(
                            log.tag,
                            "[" + taskId + "]     couldn't find existing item match for abbreviated item (" + itemId + ")"
                        )
                    }
                }
                item
            }
            .filter { item: FeedItem -> shouldProcessItem(taskId, item) }
            .takeUntil { item: FeedItem -> resetUserIfRequested(taskId, item) }
            .filter { item: FeedItem -> !processUserMetadata(taskId, user, item, userUpdateResults) }
            .doOnComplete { checkUserStateRevision(taskId, user, userUpdateResults) }
            .doFinally {
                if (log.isEnabled()) {
                    Log.d(
                        log.tag,
                        "[" + taskId + "] << REFRESH END (all section refreshes completed!)"
                    )
                }
                // Runs once per refresh, after the shared stream completes, fails or is disposed.
                user.removeDuplicateSections()
            }
            .publish()
        // The stream is published, so each section subscribes here and connect below starts the
        // one request. Each section subscriber sees every item and keeps those whose section ID
        // matches its remote ID.
        for ((updateId, section) in sectionMap) {
            // The current items are kept so that doOnComplete can tell whether the refresh brought
            // anything new.
            val originalItems: List<FeedItem> = section.getItems()
            // Starts with an empty list, sized to the limit, and with shouldFindNewTocItem set to
            // true.
            val sectionUpdateResults = SectionUpdateResults(ArrayList(limit), true)
            var firstItemReceived = true
            LifecycleBinder.bind(downloadedItems, activityToBindTo)
                .filter { item: FeedItem -> item.getSectionID() == updateId }
                .doOnSubscribe {
                    if (log.isEnabled()) {
                        Log.d(
                            log.tag,
                            "[" + taskId + "]     [" + section.getDebugName() + "] FETCH_TRIGGERED"
                        )
                    }
                    // Posted on subscribe, which happens before connect, so every section reports
                    // FetchTriggered before any data arrives.
                    section.getEvents().post(Section.Event.FetchTriggered(false))
                }
                .doOnNext {
                    // FetchStarted is posted once, on the first item for this section, and end of
                    // feed is reset only then. A section that gets no items never posts
                    // FetchStarted.
                    if (firstItemReceived) {
                        firstItemReceived = false
                        if (log.isEnabled()) {
                            Log.d(
                                log.tag,
                                "[" + taskId + "]     [" + section.getDebugName() + "] FETCH_STARTED (itemCount=" + section.getItems().size + ")"
                            )
                        }
                        section.setEndOfFeed(false)
                        section.getEvents().post(Section.Event.FetchStarted(false))
                    }
                }
                .concatMap { item: FeedItem ->
                    if (item.isDiscoMod()) {
                        // concatMap keeps item order while a disco module waits for its follower
                        // counts. Other items pass straight through.
                        fetchFollowerCounts(item)
                    } else {
                        Observable.just(item)
                    }
                }
                .doOnNext { item: FeedItem ->
                    processFeedItem(
                        taskId,
                        user,
                        item,
                        section,
                        false,
                        !wasAutoRefresh && limit > 0,
                        sectionUpdateResults
                    )
                }
                .doOnComplete {
                    // The update time and the no-new-items check apply only when items were
                    // requested.
                    if (limit > 0) {
                        section.setLastUpdateTime(System.currentTimeMillis())
                        section.persist()
                        // a manual refresh that left the items unchanged
                        if (!wasAutoRefresh && section.getItems() == originalItems.take(section.getItems().size)) {
                            Section.getGlobalEvents().post(Section.GlobalEvent.NoNewItems(section))
                        }
                    }
                }
                .doOnError { throwable: Throwable ->
                    if (!flipboard.getNetworkManager().isNetworkAvailable()) {
                        if (log.isEnabled()) {
                            Log.d(
                                log.tag,
                                "[" + taskId + "]     [" + section.getDebugName() + "] NETWORK UNAVAILABLE (connected=" + flipboard.getNetworkManager()
                                    .isConnected() + ", paused=" + flipboard.getNetworkManager()
                                    .isPaused() + ")"
                            )
                        }
                    } else {
                        if (log.isEnabled()) {
                            Log.d(
                                log.tag,
                                "[" + taskId + "]     [" + section.getDebugName() + "] EXCEPTION",
                                throwable
                            )
                        }
                        // A failure is reported unless it is a network error and the config flag
                        // for reporting network errors is off.
                        if (ConfigSettingHolder.getConfigSetting().getLogUpdateFeedFailuresCausedByNetworkErrors() ||
                            !isNetworkError(throwable)
                        ) {
                            val exception = IllegalStateException("Feed refresh failed", throwable)
                            exception.logNonFatal(
                                "wasAutoRefresh=" + wasAutoRefresh + "\nlimit=" + limit + "\nsectionId=" + section.getSectionId() +
                                    "\nupdateId=" + updateId + "\nsectionUpdateIds=" + sectionUpdateIds
                            )
                        }
                    }
                    // These section fields are set on every error, whether or not it was reported.
                    section.setField(Section.UpdateField.EXCEPTION, throwable)
                    section.setField(Section.UpdateField.END_UPDATE, java.lang.Boolean.TRUE)
                    section.getEvents().post(Section.Event.FetchFailed(false, throwable))
                    // This keeps doFinally from posting FetchEnded after FetchFailed.
                    sectionUpdateResults.notifiedFetchEnd = true
                }
                .doFinally {
                    // doFinally runs once per section subscriber. With three sections,
                    // updateFeedObserver therefore gets onNext with the full list, and then
                    // onComplete, three times.
                    section.endProcessing()
                    section.setLoading(false)
                    if (!sectionUpdateResults.notifiedFetchEnd) {
                        section.setField(Section.UpdateField.END_UPDATE, java.lang.Boolean.TRUE)
                        section.getEvents().post(Section.Event.FetchEnded(false))
                        sectionUpdateResults.notifiedFetchEnd = true
                    }
                    updateFeedObserver?.onNext(sectionsToRefresh)
                    updateFeedObserver?.onComplete()
                }
                .subscribe(EmptyConsumer<FeedItem>())
        }
        // Nothing is requested until this call, so all section subscribers above are in place
        // before the first item is emitted.
        downloadedItems.connect()
        return true
    }

    /**
     * pageKey defaults to the section's next page key, so callers normally pass only the section.
     */
    @JvmStatic
    fun loadMoreForSection(section: Section, isNgl: Boolean, pageKey: String? = section.getNextPageKey()) {
        val taskId = nextTaskId()
        if (log.isEnabled()) {
            Log.d(log.tag, "[" + taskId + "] >> LOAD-MORE BEGIN")
        }
        val user = FlipboardManager.getInstance().getUser()
        // A null or blank key returns before any flag changes, so no events are posted.
        if (pageKey == null || pageKey.isBlank()) {
            if (log.isEnabled()) {
                Log.d(
                    log.tag,
                    "[" + taskId + "] << LOAD-MORE END (aborted, pageKey is null or blank)"
                )
            }
            return
        }
        // Set by the server's "refresh" action in processFeedItem. Paging stays off until a
        // refresh clears it.
        if (section.isRefreshRequired()) {
            if (log.isEnabled()) {
                Log.d(
                    log.tag,
                    "[" + taskId + "] << LOAD-MORE END (aborted, section refresh is required by server)"
                )
                return
            }
            return
        }
        // Checked with isLoadMore true, so a section that reached the end has its refreshing flag
        // cleared and nothing is fetched.
        val shouldUpdate = shouldUpdateSection(taskId, user, section, true)
        if (!shouldUpdate) {
            if (log.isEnabled()) {
                Log.d(
                    log.tag,
                    "[" + taskId + "] << LOAD-MORE END (no sections to load more)"
                )
                return
            }
            return
        }
        if (log.isEnabled()) {
            Log.d(
                log.tag,
                "[" + taskId + "]     [" + section.getDebugName() + "] loading more for section, pageKey: " + pageKey + ", remote ID: " + section.getRemoteId()
            )
        }
        section.setRefreshing(false)
        section.setLoading(true)
        val limit = LOAD_MORE_ITEMS
        // The raw key is encoded before it is sent; the encoded form is also what the failure
        // report shows.
        val encodedPageKey = PageKeyEncoder.encode(pageKey)
        val updateResults = UserUpdateResults()
        // Starts from a copy of the current items, so the setItems call at end of stream stores
        // the old items followed by the new ones. shouldFindNewTocItem starts false.
        val sectionUpdateResults = SectionUpdateResults(section.getItems().toMutableList(), false)
        val api: FlipboardApi = FlipboardManager.getInstance().getConfigProvider().apiService
        val feed: Observable<ResponseBody> = api.loadMoreForFeed(section.getRemoteId(), limit, encodedPageKey, isNgl)
        var firstItemReceived = true
        // Same item steps as the refresh, but there is no abbreviation matching, no filter by
        // section and no follower-count lookup. Each item goes to processFeedItem with isLoadMore
        // true and shouldHandleRelogin false.
        StringUtils.applyRequestSchedulers(feed)
            .flatMap { responseBody: ResponseBody -> parseFeedItems(responseBody) }
            .filter { item: FeedItem -> shouldProcessItem(taskId, item) }
            .takeUntil { item: FeedItem -> resetUserIfRequested(taskId, item) }
            .filter { item: FeedItem -> !processUserMetadata(taskId, user, item, updateResults) }
            .doOnSubscribe {
                if (log.isEnabled()) {
                    Log.d(
                        log.tag,
                        "[" + taskId + "]     [" + section.getDebugName() + "] FETCH_TRIGGERED"
                    )
                }
                section.getEvents().post(Section.Event.FetchTriggered(true))
            }
            .doOnNext {
                if (firstItemReceived) {
                    firstItemReceived = false
                    if (log.isEnabled()) {
                        Log.d(
                            log.tag,
                            "[" + taskId + "]     [" + section.getDebugName() + "] FETCH_STARTED (itemCount=" + section.getItems().size + ")"
                        )
                    }
                    // Unlike the refresh, load-more does not reset the end-of-feed flag on its
                    // first item.
                    section.getEvents().post(Section.Event.FetchStarted(true))
                }
            }
            .doOnNext { item: FeedItem ->
                processFeedItem(
                    taskId,
                    user,
                    item,
                    section,
                    true,
                    false,
                    sectionUpdateResults
                )
            }
            .doOnComplete { checkUserStateRevision(taskId, user, updateResults) }
            .doOnError { throwable: Throwable ->
                val flipboard = FlipboardManager.getInstance()
                if (!flipboard.getNetworkManager().isNetworkAvailable()) {
                    if (log.isEnabled()) {
                        Log.d(
                            log.tag,
                            "[" + taskId + "]     [" + section.getDebugName() + "] NETWORK UNAVAILABLE (connected=" + flipboard.getNetworkManager()
                                .isConnected() + ", paused=" + flipboard.getNetworkManager()
                                .isPaused() + ")"
                        )
                    }
                } else {
                    if (log.isEnabled()) {
                        Log.d(
                            log.tag,
                            "[" + taskId + "]     [" + section.getDebugName() + "] EXCEPTION",
                            throwable
                        )
                    }
                    if (ConfigSettingHolder.getConfigSetting().getLogUpdateFeedFailuresCausedByNetworkErrors() ||
                        !isNetworkError(throwable)
                    ) {
                        val exception = IllegalStateException("Feed load-more failed", throwable)
                        exception.logNonFatal(
                            "limit=" + limit + "\npageKey=" + encodedPageKey + "\nsectionId=" + section.getSectionId()
                        )
                    }
                }
                section.setField(Section.UpdateField.EXCEPTION, throwable)
                // END_UPDATE is false for a load-more, where the refresh path sets true.
                section.setField(Section.UpdateField.END_UPDATE, java.lang.Boolean.FALSE)
                section.getEvents().post(Section.Event.FetchFailed(true, throwable))
                sectionUpdateResults.notifiedFetchEnd = true
            }
            .doFinally {
                section.endProcessing()
                section.setLoading(false)
                // Duplicate sections are removed after every load-more, whether it succeeded or
                // failed.
                user.removeDuplicateSections()
                if (log.isEnabled()) {
                    Log.d(
                        log.tag,
                        "[" + taskId + "] << LOAD-MORE END (section load-more completed!)"
                    )
                }
                if (!sectionUpdateResults.notifiedFetchEnd) {
                    section.setField(Section.UpdateField.END_UPDATE, java.lang.Boolean.FALSE)
                    section.getEvents().post(Section.Event.FetchEnded(true))
                    sectionUpdateResults.notifiedFetchEnd = true
                }
            }
            .subscribe(EmptyConsumer<FeedItem>())
    }

    /**
     * Used when refreshSections gets a negative limitOverride.
     */
    private fun getInitialItemCount(): Int {
        return ConfigSettingHolder.getConfigSetting().getFeedFetchInitialItemCount()
    }

    /**
     * Parses the body lazily, one FeedItem at a time, so items reach the sections while the body
     * is still being read. A config flag picks Gson's type-token iterator or the class-based one.
     */
    private fun parseFeedItems(responseBody: ResponseBody): Observable<FeedItem> {
        val useGson = ConfigLoader.getConfig().getUseGsonJsonReader()
        val iterator = (if (useGson) {
            JsonUtils.iterateWithType(responseBody.byteStream(), object : TypeToken<FeedItem>() {})
        } else {
            JsonUtils.iterate(responseBody.byteStream(), FeedItem::class.java)
        })!!
        val stream = Observable.create<FeedItem> { emitter ->
            emitter.setCancellable { iterator.close() }
            while (iterator.hasNext()) {
                try {
                    // A NoSuchElementException on one element is logged and the loop goes on with
                    // hasNext. Any other exception escapes the lambda and reaches the subscriber
                    // as an error.
                    emitter.onNext(iterator.next())
                } catch (e: NoSuchElementException) {
                    if (log.isEnabled()) {
                        Log.i(log.tag, "Could not parse json properly", e)
                    }
                }
            }
            emitter.onComplete()
        }
        return StringUtils.applyParsingSchedulers(stream)
    }

    /**
     * Collects the social IDs of the child sections and makes one commentary request for them,
     * then writes the subscriber counts onto the children. On any error the item is emitted
     * unchanged, so a failed lookup never fails the feed.
     */
    private fun fetchFollowerCounts(item: FeedItem): Observable<FeedItem> {
        val socialIdsOfSectionsInDModCard: MutableList<String> = ArrayList()
        val items = item.getItems()
        if (items != null) {
            for (discoModItem: FeedItem in items) {
                val socialId = discoModItem.getSection()?.socialId
                if (socialId != null) {
                    socialIdsOfSectionsInDModCard.add(socialId)
                }
            }
        }
        return FlipboardManager.getInstance()
            .getConfigProvider()
            .apiService
            .getCommentary(socialIdsOfSectionsInDModCard)
            .map { response: CommentaryResult ->
                val originalItems = item.getItems()
                if (originalItems != null) {
                    for (childItem: FeedItem in originalItems) {
                        val childSection = childItem.getSection()
                        if (childSection != null) {
                            // The first result with the same social ID wins. A child with no match
                            // keeps the follower count it already had.
                            var correspondingResponse: CommentaryResult.Item? = null
                            for (result: CommentaryResult.Item in response.items) {
                                if (childItem.getSection().socialId == result.id) {
                                    correspondingResponse = result
                                    break
                                }
                            }
                            childSection.followers =
                                if (correspondingResponse != null) correspondingResponse.subscribersCount else childItem.getSection().followers
                        }
                    }
                }
                item
            }
            .onErrorReturn { item }
    }

    /**
     * Groups and albums are handled recursively. Their children are normalized and given the
     * parent's feed position, and the method returns before the excerpt step, so a group's own
     * excerpt is left alone. Other items have a blank excerpt set to null, and their plain and
     * stripped texts are computed up front.
     */
    fun normalizeItem(item: FeedItem) {
        val items = item.getItems()
        if (items != null && (item.isGroup() || item.isAlbum())) {
            item.setItems(items)

            // Storyboards also have their gallery items grouped before the children are walked.
            if (item.isStoryBoard()) {
                item.groupGalleryItems()
            }

            item.getItems()?.let { newItems ->
                for (page: FeedItem in newItems) {
                    normalizeItem(page)
                    // Every page takes its parent's position, so all pages of a group at position
                    // 4 report position 4.
                    page.setPositionInFeed(item.getPositionInFeed())
                }
            }
            return
        }
        val excerptText = item.getExcerptText()
        if (excerptText != null && excerptText.isBlank()) {
            /* drop blank excerpts */
            item.setExcerptText(null)
        }
        // results unused; called to compute the texts up front
        item.getPlainText()
        item.getStrippedExcerptText()
    }

    /**
     * An HttpException counts as a network error here, next to the socket, DNS and TLS failures.
     */
    private fun isNetworkError(throwable: Throwable): Boolean {
        // Used only to decide whether a failed refresh or load-more is reported as a non-fatal
        // error.
        return (throwable is HttpException) ||
            (throwable is UnknownHostException) ||
            (throwable is SocketException) ||
            (throwable is SocketTimeoutException) ||
            (throwable is SSLException)
    }
}
