/*
 * Header package row for the community feed that turns off the full-page layout, the big-screen
 * inset and the refresh message.
 */
package app.ui.packages

class CommunityHeaderRow : PackageItem(
    ViewType.FEED_HEADER_COMMUNITY,
    isFullPage = false,
    insetForBigScreen = false,
    shouldShowRefreshMessage = false
), FeedItemMarker
