/*
 * Turns legacy FeedItem objects into typed ValidItem variants, choosing the variant from the
 * item's type string. toValidItem calls toValidItemIgnoringAds, whose branches each build the
 * shared FeedItemCore through getValidCore and then add fields for their type. If a required field
 * is missing, the branch returns null and the item is dropped. Groups, activities, status
 * originals and inline videos pass their children back through toValidItem. Sourced results that
 * carry a flintAd are then wrapped in AdWrappedItem.
 */
package flipboard.model

import app.feed.AbstractVideoItem
import app.feed.ActivityItem
import app.feed.AdWrappedItem
import app.feed.AlbumItem
import app.feed.AudioItem
import app.feed.AuthorCore
import app.feed.ValidItem
import app.feed.FeedItemCore
import app.feed.GalleryItem
import app.feed.GroupItem
import app.feed.ImageItem
import app.feed.PostItemCore
import app.feed.SectionCoverItem
import app.feed.SectionItem
import app.feed.SimilarItemsPost
import app.feed.SourcedFeedItem
import app.feed.StatusItem
import app.feed.UnknownItem
import app.feed.VideoItem
import app.feed.YoutubeVideoItem

import ads2.logNonFatal

import flipboard.service.FlipboardManager

import text.nullIfBlank
import text.nullIfEmpty

/**
 * Gets a core [AuthorCore] object from a [FeedItem].
 */
fun FeedItem.getAuthor(): AuthorCore {
    // No field here is required, so this never returns null. Null section links or images stay
    // null, and the other fields are copied unchanged.
    return AuthorCore(
        authorDisplayName = authorDisplayName,
        authorSectionLink = authorSectionLink?.toValidSectionLink(),
        authorImage = authorImage?.toValidImage(),
        authorUsername = authorUsername,
    )
}

/**
 * Gets the display [CustomizationsRenderHints.Size] of a [FeedItem].
 */
val FeedItem.displaySize: CustomizationsRenderHints.Size?
    get() {
        // A null customizer, customizations or render hints yields null rather than a default
        // size.
        return customizer?.customizations?.itemRenderHints?.size
    }

/**
 * Gets the display style string of a [FeedItem].
 */
val FeedItem.style: String?
    get() {
        return customizer?.customizations?.itemRenderHints?.style
    }

/**
 * Gets the core data from a [FeedItem].
 */
fun FeedItem.getValidCore(isInGroup: Boolean): FeedItemCore<FeedItem>? {
    // The id is the only required field; the return inside the argument list stops construction
    // and returns null. A dateCreated of 0 or less becomes null, contentQuality falls back to
    // CONTENT_QUALITY_DEFAULT, and a caption comes from flipAttributionItem only if that item
    // converts into a status item.
    return FeedItemCore(
        id = id ?: return null,
        positionInFeed = positionInFeed,
        legacyItem = this,
        captionItem = flipAttributionItem?.toStatusItem(isInGroup),
        isInGroup = isInGroup,
        service = service,
        dateCreated = dateCreated?.takeIf { it > 0 },
        contentQuality = contentQuality ?: CONTENT_QUALITY_DEFAULT,
        displaySize = displaySize?.toValidItemSize(),
        sourceDomain = sourceDomain,
        moreStoriesSectionLink = moreStoriesSectionLink?.toValidSectionLink(),
        hasPaywall = paywall,
    )
}

/**
 * Gets a core story item object from a [FeedItem].
 */
fun FeedItem.getPostItemCore(): PostItemCore<FeedItem>? {
    val firstImageUrl = inlineImage
    // inlineImage, when present, comes first, followed by the images of inline items flagged
    // isImage. For example, a null inlineImage and two image inline items give two entries; null
    // images are skipped.
    val images = listOfNotNull(firstImageUrl) + inlineItems?.filter { it.isImage }?.mapNotNull { it.image }.orEmpty()
    // A missing or blank title rejects the whole core, which in turn makes both post branches
    // return null.
    val title = title?.takeIf { it.isNotBlank() } ?: return null
    val contentText = strippedExcerptText
    val sourceUrl = sourceAMPURL
    // Videos are inline items flagged isVideo that pass through toValidItem; only results that are
    // AbstractVideoItem are kept. The list is null when inlineItems is null.
    return PostItemCore(
        title = title,
        contentText = contentText,
        sourceUrl = sourceUrl,
        images = images.mapNotNull { it.toValidImage() },
        videos = inlineItems?.filter { it.isVideo }?.mapNotNull { it.toValidItem() }?.filterIsInstance<AbstractVideoItem<FeedItem>>()
    )
}

fun FeedItem.toStatusItem(isInGroup: Boolean): StatusItem<FeedItem>? {
    val core = getValidCore(isInGroup) ?: return null
    // Blank or missing text is accepted only for retweet text, and then becomes an empty string;
    // otherwise the status item is null. The original item is converted recursively as the
    // content.
    return StatusItem(
        core = core,
        sourceUrl = sourceURL,
        text = text.orEmpty().takeIf { isRetweetText || it.isNotBlank() } ?: return null,
        sectionLinks = sectionLinks?.mapNotNull { it.toValidSectionLink() }.orEmpty(),
        author = getAuthor(),
        style = style,
        contentItem = original?.toValidItem()
    )
}

/**
 * Converts a [FeedItem] into a strongly-typed [ValidItem] object.
 */
@Suppress("CyclomaticComplexMethod", "LongMethod")
fun FeedItem.toValidItem(isInGroup: Boolean = false): ValidItem<FeedItem>? {
    // Copying the property into a local val lets the null check below smart-cast it inside the
    // lambda.
    val flintAd = this.flintAd
    return toValidItemIgnoringAds(isInGroup)?.let {
        // Only SourcedFeedItem results are wrapped; any other variant is returned unwrapped even
        // when an ad is present.
        if (flintAd != null && it is SourcedFeedItem<FeedItem>) {
            // Wrap sourced items that carry an ad.
            AdWrappedItem(
                wrapped = it,
                flintAd = flintAd,
                clickValue = clickValue,
                clickTrackingUrls = clickTrackingUrls.orEmpty()
            )
        } else {
            it
        }
    }
}

private fun FeedItem.toValidItemIgnoringAds(isInGroup: Boolean = false): ValidItem<FeedItem>? {
    // Captures the enclosing isInGroup. It needs both sourceURL and webUrl.
    fun FeedItem.createUnknownItem(): UnknownItem<FeedItem>? {
        val core = getValidCore(isInGroup) ?: return null
        return UnknownItem(
            core = core,
            sourceUrl = sourceURL ?: return null,
            openUrl = webUrl ?: return null
        ).also {
            // Logging runs in also, so only after construction succeeds; unknown items dropped for
            // missing URLs are not logged.
            logNonFatal(IllegalArgumentException("Trying to convert unknown item type: $type"))
        }
    }

    // Any type not matched below, including null, goes to createUnknownItem.
    return when (type) {
        "status" -> toStatusItem(isInGroup)

        "feed" -> {
            // Unlike most branches, missing URLs fall back to a placeholder. The title and
            // remoteid are required, and the section link comes from the current user's
            // findSection lookup; a null lookup drops the item.
            val core = getValidCore(isInGroup) ?: return null
            val url = sourceURL ?: "https://home.example"
            val serviceUrl = webUrl ?: "https://home.example"
            val name = title ?: return null
            val linkedSectionLink = FlipboardManager.instance.user.findSection(
                remoteid ?: return null,
                feedType,
                title,
                service,
                imageUrl,
                false
            )?.toValidSectionLink() ?: return null
            // Follower count prefers the nested section's value over the item's own.
            SectionItem(
                core = core,
                sourceUrl = url,
                openUrl = serviceUrl,
                title = name,
                sectionLink = linkedSectionLink,
                feedType = feedType,
                image = image?.toValidImage(),
                author = getAuthor(),
                isStoryboardSection = isStoryboardSection,
                followers = (section?.followers ?: followers)
            )
        }

        "section" -> {
            // Differs from the feed branch: the link comes from detailSectionLink, and feedType
            // and image come from the nested section.
            val core = getValidCore(isInGroup) ?: return null
            SectionItem(
                core = core,
                sourceUrl = sourceURL ?: "https://home.example",
                openUrl = webUrl ?: "https://home.example",
                title = title ?: return null,
                sectionLink = detailSectionLink?.toValidSectionLink() ?: return null,
                feedType = section?.feedType,
                image = section?.tileImage?.toValidImage(),
                author = getAuthor(),
                isStoryboardSection = isStoryboardSection,
                followers = (section?.followers ?: followers)
            )
        }

        "sectionCover" -> {
            // Requires the nested section's remoteid and a title. A blank image attribution
            // becomes null.
            val core = getValidCore(isInGroup) ?: return null
            SectionCoverItem(
                core = core,
                sectionId = section?.remoteid ?: return null,
                title = title ?: return null,
                image = section?.tileImage?.toValidImage(),
                imageAttribution = imageAttribution?.nullIfBlank(),
                description = description,
                author = getAuthor()
            )
        }

        "post" -> {
            // A non-empty similarItems list selects SimilarItemsPost; otherwise a GalleryItem is
            // built. Both need sourceURL, webUrl and a post core with a non-blank title.
            if (!similarItems.isNullOrEmpty()) {
                val core = getValidCore(isInGroup) ?: return null
                SimilarItemsPost(
                    core = core,
                    sourceUrl = sourceURL ?: return null,
                    webUrl = webUrl ?: return null,
                    authorItem = getAuthor(),
                    postItemCore = getPostItemCore() ?: return null
                )
            } else {
                val core = getValidCore(isInGroup) ?: return null
                GalleryItem(
                    core = core,
                    url = sourceURL ?: return null,
                    serviceUrl = webUrl ?: return null,
                    authorItem = getAuthor(),
                    postItemCore = getPostItemCore() ?: return null
                )
            }
        }

        "group" -> {
            // Children are converted with isInGroup = true, and those that fail are dropped. If
            // none remain, or items is null, nullIfEmpty makes the whole group null. Customizer
            // title and text override the item's own title and description, and numbered defaults
            // to false.
            val core = getValidCore(isInGroup) ?: return null
            GroupItem(
                core = core,
                title = customizer?.customizations?.title ?: title,
                items = items?.mapNotNull { it.toValidItem(isInGroup = true) }?.nullIfEmpty() ?: return null,
                sectionLink = detailSectionLink?.toValidSectionLink(),
                numbered = customizer?.customizations?.itemRenderHints?.numbered ?: false,
                description = customizer?.customizations?.text ?: description,
                style = style,
                preferredLayoutStyle = customizer?.customizations?.franchise?.preferredLayoutStyle,
                groupType = groupType
            )
        }

        "video" -> {
            return toVideoItem(isInGroup)
        }

        "image" -> {
            // Title falls back in order: non-blank title, then excerpt text, then the first URL.
            // For example, a blank title and a null excerpt give urls[0].
            val core = getValidCore(isInGroup) ?: return null
            ImageItem(
                core = core,
                sourceUrl = sourceURL ?: return null,
                openUrl = webUrl ?: return null,
                image = availableImage?.toValidImage() ?: return null,
                title = title?.nullIfBlank() ?: strippedExcerptText ?: urls?.firstOrNull(),
                author = getAuthor(),
                adMetricValues = adMetricValues?.toValidAdMetrics(),
            )
        }

        "album" -> {
            // Only image children count, and at least one must yield a valid image or the album is
            // dropped. A blank stripped title also drops it.
            val core = getValidCore(isInGroup) ?: return null
            AlbumItem(
                core = core,
                author = getAuthor(),
                title = strippedTitle?.nullIfBlank() ?: return null,
                description = description?.nullIfBlank(),
                images = items?.filter { it.isImage }?.mapNotNull { it.image?.toValidImage() }?.nullIfEmpty() ?: return null,
                sourceUrl = sourceURL ?: return null,
                openUrl = webUrl ?: return null
            )
        }

        "audio" -> {
            // The item's own audio is used when its audioURL is non-blank. Otherwise only the
            // first inline item is checked, not later ones.
            val socialStatusItem = this.takeIf { !audioURL.isNullOrBlank() }
                // Otherwise take the audio from the first inline item.
                ?: inlineItems?.firstOrNull()?.takeIf { !it.audioURL.isNullOrBlank() }
                ?: return null
            val core = getValidCore(isInGroup) ?: return null
            // Media URL, title and artist come from the chosen audio source. Poster, description
            // and album art always come from this item.
            AudioItem(
                core = core,
                author = getAuthor(),
                mediaUrl = socialStatusItem.audioURL ?: return null,
                title = socialStatusItem.strippedTitle?.nullIfBlank(),
                artist = socialStatusItem.artist?.nullIfBlank(),
                postedBy = postedBy?.nullIfBlank(),
                description = description?.nullIfBlank(),
                albumArtImage = albumArtImage?.toValidImage(),
            )
        }

        "activity" -> {
            // The referenced item is converted with the default isInGroup of false, whatever this
            // item's own flag is, and a failed conversion drops the activity.
            val core = getValidCore(isInGroup) ?: return null
            ActivityItem(
                core = core,
                author = getAuthor(),
                refersTo = refersTo?.toValidItem() ?: return null
            )
        }

        else -> createUnknownItem()
    }
}

/**
 * Converts a [CustomizationsRenderHints.Size] to our type-safe variant.
 */
private fun CustomizationsRenderHints.Size.toValidItemSize(): ValidItem.DisplaySize {
    // The when has no else branch, so adding a Size constant requires a matching branch here.
    return when (this) {
        CustomizationsRenderHints.Size.Small -> ValidItem.DisplaySize.Small
        CustomizationsRenderHints.Size.Medium -> ValidItem.DisplaySize.Medium
        CustomizationsRenderHints.Size.Large -> ValidItem.DisplaySize.Large
    }
}

/**
 * Used by getValidCore when an item has no contentQuality.
 */
const val CONTENT_QUALITY_DEFAULT = "default"

fun FeedItem.toVideoItem(isInGroup: Boolean): AbstractVideoItem<FeedItem>? {
    // Only an exact sourceDomain of youtube.com selects YoutubeVideoItem, which needs a title and
    // sourceURL. Its author comes from primaryItem when the service is youtube.
    return if (sourceDomain == "youtube.com") {
        YoutubeVideoItem(
            core = getValidCore(isInGroup) ?: return null,
            title = title ?: return null,
            description = description,
            image = posterImage?.toValidImage(),
            author = if (service == "youtube") primaryItem.getAuthor() else getAuthor(),
            youtubeUrl = sourceURL ?: return null
        )
    } else {
        // Other videos need sourceURL, webUrl and videoUrl, and a duration of 0 or less becomes
        // null.
        VideoItem(
            core = getValidCore(isInGroup) ?: return null,
            sourceUrl = sourceURL ?: return null,
            openUrl = webUrl ?: return null,
            title = title,
            description = description,
            image = posterImage?.toValidImage(),
            author = getAuthor(),
            duration = duration?.takeIf { it > 0 },
            mimeType = mimeType,
            videoUrl = videoUrl ?: return null
        )
    }
}
