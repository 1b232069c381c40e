/*
 * Decides where a tapped feed item opens and starts that screen. openValidItem and openItem are
 * the entry points. When custom tabs are enabled, openItem lets the gallery opener take gallery
 * items, and sends everything else on to routeItem. routeItem unwraps ad-wrapped items, logging
 * the click and possibly following a deep link, then picks a destination by item kind and device:
 * a section, an album, comments, the video player or the article screen. Article launches go
 * through startItemIntent, or straight into launchItemActivity on tablets. launchItemActivity adds
 * promotion and carousel extras, makes sure the item is in the section and starts the activity.
 */
package flipboard.gui.section

import android.app.ActivityOptions
import android.content.Intent
import android.net.Uri
import android.view.View
import app.feed.AbstractVideoItem
import app.feed.AdWrappedItem
import app.feed.AlbumItem
import app.feed.ValidItem
import app.feed.GalleryItem
import app.feed.ImageItem
import app.feed.SectionCoverItem
import app.feed.SectionItem
import app.feed.SimilarItemsPost
import app.feed.StatusItem
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.WebActions
import gallery.GalleryItemOpener
import ads2.ArticleOpener
import navigation.VideoLauncher
import app.settings.ItemDisplayModeFragment
import customfeed.WebdomainHelper
import ads.reporting.UsageEventFactory

/**
 * Same as openItem, with no carousel position and the item not marked as opened from a promoted
 * slot.
 */
fun openValidItem(item: ValidItem<FeedItem>, section: Section, activity: FlipboardActivity, startedFromPreselect: Boolean, transitionView: View?, navFrom: String, openSocialCard: Boolean = false) = openItem(item, section, null, activity, startedFromPreselect, transitionView, navFrom, openSocialCard)

fun openItem(item: ValidItem<FeedItem>, section: Section, positionInRoundUpCarousel: Int? = null, activity: FlipboardActivity, wasPreselected: Boolean, viewToAnimateFrom: View?, navFrom: String, openSocialCard: Boolean = false, isNavFromItemPromoted: Boolean = false) {
    // Starts true, so any non-gallery item, and any gallery item while custom tabs are off, goes
    // straight to routeItem.
    var openIntent = true
    // The source domain is recorded before any routing. It is recorded even when the gallery
    // opener handles the item, a deep link is followed, or the item is a section cover that gets
    // ignored.
    WebdomainHelper.addEvent(activity, item.sourceDomain)

    // A null carousel position is passed to the gallery opener as -1.
    if (item is GalleryItem && ItemDisplayModeFragment.customTabsEnabled) {
        // Gallery items go to the gallery opener first; the usual routing only runs if it did not handle them.
        openIntent = !GalleryItemOpener.open(activity, section, item, navFrom, positionInRoundUpCarousel ?: -1, isNavFromItemPromoted)
    }

    if (openIntent) {
        routeItem(item, section, positionInRoundUpCarousel, activity, wasPreselected, viewToAnimateFrom, navFrom, openSocialCard, isNavFromItemPromoted)
    }
}

// checks for possible things we might want to route to differently
private fun routeItem(itemRemoteInfo: ValidItem<FeedItem>, sourceSection: Section, positionInRoundUpCarousel: Int?, activity: FlipboardActivity, wasPreselected: Boolean, viewToAnimateFrom: View?, navFrom: String, openSocialCard: Boolean, actIsNavFromItemPromoted: Boolean) {
    // This is rewritten to "section_item" only for section items reached from "layout"; that
    // branch still tests the original navFrom.
    var navFromSubfunction = navFrom
    // check for ads and if so log an ad click and determine if we should hand off handling of the click to the ad
    var item = itemRemoteInfo
    var flintAd: Ad? = null
    // Only a wrapper whose promotion is an Ad changes the flow; any other promotion leaves item as
    // the wrapper and flintAd null.
    if (item is AdWrappedItem) {
        val repr = item
        val promotionInfo = repr.promotion
        if (promotionInfo is Ad) {
            flintAd = promotionInfo
            // The click is logged before the deep-link check, so clicks that end in a deep link
            // are logged as well.
            AdManager.logAdClick(repr.clickUrls, flintAd)
            // When the ad asks for deep-link clicks, a VIEW intent for the wrapper's deep link URL
            // is started and the method returns, skipping all item routing below.
            if (flintAd!!.deeplink_clicks) {
                val deeplinkIntent = Intent("android.intent.action.VIEW", Uri.parse(repr.deeplinkUrl))
                activity.startActivity(deeplinkIntent)
                return
            }
            item = repr.wrappedItem
        }
    }
    // An item counts as promoted when it was opened from a promoted slot or wraps an ad
    val isItemPromoted = actIsNavFromItemPromoted || flintAd != null
    // Branches are tested in order. A video item on a tablet skips the tablet branch through the
    // AbstractVideoItem check and reaches the video launcher. A plain article on a tablet opens
    // through the tablet branch, which never adds the preselect extras that startItemIntent adds.
    when {
        item is SectionCoverItem -> {
            // Ignore section covers
        }
        item is SectionItem -> {
            // Only section taps from "layout" are relabelled; other nav sources pass through
            // unchanged.
            if (navFrom == "layout") {
                navFromSubfunction = "section_item"
            }
            // The ad and the source section go to the launcher as referral data, and the source
            // section id and tapped item id are passed as the navigation origin.
            SectionLauncher.fromLink(item.sectionLink, flintAd, sourceSection).startActivity(activity, navFromSubfunction, sourceSection.sectionId, item.id)
        }
        item is AlbumItem      -> WebActions.openAlbum(itemRemoteInfo.legacyItem, activity, "item-album")
        item is StatusItem     -> FeedActionsHandler.handleComment(SectionNavParams(activity, sourceSection, "layout_item"),
                                                                   CommentsDisplayOptions.CommentsDisplayItemOptions(itemRemoteInfo.legacyItem, true))
        FlipboardManager.instance.isTablet && item !is AbstractVideoItem -> {
            val intent = ArticleOpener.buildItemIntent(activity, itemRemoteInfo.id, sourceSection.sectionId, navFromSubfunction, openSocialCard)
            launchItemActivity(intent!!, itemRemoteInfo, flintAd, sourceSection, positionInRoundUpCarousel, activity, viewToAnimateFrom, isItemPromoted)
        }
        else                -> {
            if (item is AbstractVideoItem) {
                // With videoIcon set in the source section's meta, no style override is given.
                // Otherwise the remote id of the item's more-stories link is used, or null when
                // there is no such link.
                val itemStyleOverride = if (sourceSection.meta.videoIcon) null else itemRemoteInfo.moreStoriesSectionLink?.remoteId
                VideoLauncher.openVideo(
                    activity = activity,
                    sectionId = sourceSection.sectionId,
                    itemStyleOverride = itemStyleOverride,
                    item = itemRemoteInfo.legacyItem,
                    navFrom = navFromSubfunction,
                    fullscreen = true,
                    startMuted = false
                )
            } else {
                // Similar-items posts get a tap event with index 0 before the article opens.
                if (item is SimilarItemsPost) {
                    UsageEventFactory.trackItemTap(sourceSection, itemRemoteInfo.legacyItem, 0)
                }
                startItemIntent(activity, sourceSection, itemRemoteInfo, flintAd, positionInRoundUpCarousel, wasPreselected, viewToAnimateFrom, navFromSubfunction, openSocialCard, isItemPromoted)
            }
        }
    }
}

/**
 * Builds the article intent. For preselected items it also copies the launching activity's
 * launchedByFlipboard flag and sets "opened_from_seneca", then hands off to launchItemActivity.
 */
private fun startItemIntent(flipboardActivity: FlipboardActivity, section: Section, itemToOpen: ValidItem<FeedItem>, flintAd: Ad?, positionInRoundUpCarousel: Int?, wasPreselected: Boolean, viewToAnimateFrom: View?, navFrom: String, openSocialCard: Boolean, actIsNavFromItemPromoted: Boolean) {
    val intent = ArticleOpener.buildItemIntent(flipboardActivity, itemToOpen.id, section.sectionId, navFrom, openSocialCard)
    if (wasPreselected) {
        intent.putExtra("launched_by_flipboard_activity", flipboardActivity.launchedByFlipboard)
        intent.putExtra("opened_from_seneca", true)
    }
    launchItemActivity(intent!!, itemToOpen, flintAd, section, positionInRoundUpCarousel, flipboardActivity, viewToAnimateFrom, actIsNavFromItemPromoted)
}

/**
 * Final step shared by both article paths. It always writes the promoted flag, and writes the
 * carousel position only when one is given, so a missing position leaves that extra absent rather
 * than -1.
 */
private fun launchItemActivity(intent: Intent, itemToOpen: ValidItem<FeedItem>, flintAd: Ad?, section: Section, positionInRoundUpCarousel: Int?, activity: FlipboardActivity, viewToAnimateFrom: View?, actIsNavFromItemPromoted: Boolean) {
    intent.putExtra("extra_item_promoted", actIsNavFromItemPromoted)
    if (positionInRoundUpCarousel != null) {
        intent.putExtra("position_in_round_up_item_carousel", positionInRoundUpCarousel)
    }
    // If the item isn't already contained in the Section, add it
    if (section.findItemById(itemToOpen.id) == null) {
        section.addItems(listOf(itemToOpen.legacyItem))
    }
    // The scale-up animation starts from the source view's own bounds, 0,0 to its width and
    // height. It is used only on tablets with a source view; every other case takes the plain
    // start below.
    if (FlipboardManager.instance.isTablet && viewToAnimateFrom != null) {
        val options = ActivityOptions.makeScaleUpAnimation(viewToAnimateFrom, 0, 0, viewToAnimateFrom.width, viewToAnimateFrom.height)

        // Both start calls use request code 20034.
        ArticleOpener.startItemActivityWithOptions(activity, itemToOpen.legacyItem, section, intent, 20034, options.toBundle())
    } else {
        ArticleOpener.startItemActivity(activity, itemToOpen.legacyItem, section, intent, 20034)
        // The fade transition and the tap-to-expand metric apply to image items only on this
        // non-animated path, so an image opened on a tablet with a source view gets neither.
        if (itemToOpen is ImageItem) {
            // Overriding entrance transition to fade.
            activity.overridePendingTransition(R.anim.fade_in, 0)
            // The metric is logged only when the item has ad metric values with tapToExpand set.
            // flintAd may be null here when the tap did not come through an ad.
            itemToOpen.adMetricValues?.tapToExpand?.let {
                AdManager.logSimpleAdMetric(it, flintAd, true, false)
            }
        }
    }
}
