/*
 * A profile-feed header package entry that carries no item data.
 */
package app.ui.packages

class ProfileHeaderItem : BasePackageItem(ViewType.FEED_HEADER_PROFILE, false, false, false), FeedItemMarker
