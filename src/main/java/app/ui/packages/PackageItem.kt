package app.ui.packages

/**
 * The row types of [SectionFeedAdapter]; the ordinal is the RecyclerView view type.
 */
typealias ViewType = SectionFeedAdapter.Companion.ViewType

/**
 * Rows of a section feed; one thing with [BasePackageItem].
 */
typealias PackageItem = BasePackageItem

/** Rows built from one feed item. */
typealias FeedPackageItem = FeedItemRow<*>

typealias HomeCarouselCoverItem = HomeCarouselItem

typealias SeeMoreItem = FranchiseSeeMoreRow

typealias SingleGatewayItem = FranchiseGatewayItem

typealias VastAdItem = AdVastItem

typealias DfpNativeAdItem = AdItem

typealias StoryboardItemBase = NativeAdStoryboardItem

typealias FranchiseCarouselItem = CarouselPackageItem

typealias PackageActionsItem = FeedActionsItem

/** Header rows carry the marker. */
typealias HeaderItem = FeedItemMarker
