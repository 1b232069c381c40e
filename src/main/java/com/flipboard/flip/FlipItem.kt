package com.flipboard.flip

import android.graphics.drawable.Drawable

/**
 * The item that will be pasted into a flip
 */
sealed class FlipItem {
    /** Flip item with a url */
    abstract class UrlItem(val url: String) : FlipItem()

    /** Flip item with no url */
    abstract class NoUrlItem : FlipItem()

    /** Flip item that has a header */
    abstract class PostItem(
        url: String,
        val flipAttributionAvatar: String,
        val fromSectionId: String,
        val itemSocialId: String,
        val dateCreated: Long
    ) : UrlItem(url)

    /** Flip item representing a placeholder */
    object PlaceholderItem : NoUrlItem()

    /** Flip item representing an empty state */
    object EmptyItem : FlipItem()

    /** Flip item representing a loading state */
    object LoadingItem : FlipItem()

    /** Flip item representing a none state */
    object NoneItem : FlipItem()

    /** Flip item with a url and drawable */
    class DrawableItem(
        url: String,
        val drawable: Drawable
    ) : UrlItem(url), ItemMarker

    /** Flip item with no url, just a domain */
    class DomainItem(
        val urlDomain: String
    ) : NoUrlItem()

    /** Flip item with captions+images */
    class CaptionedFlipItem(
        url: String,
        val caption: String,
        val isImage: Boolean,
        val flipAttributionName: String,
        val itemAttributionName: String,
        flipAttributionAvatar: String,
        fromSectionId: String,
        itemSocialId: String,
        dateCreated: Long
    ) : PostItem(
        url,
        flipAttributionAvatar,
        fromSectionId,
        itemSocialId,
        dateCreated
    )

    /** Flip item (Magazine Item) with title+author */
    class ItemPost(
        url: String,
        val itemThumbnail: String,
        val itemTitle: String,
        val flipAttributionName: String,
        val itemAttributionName: String,
        flipAttributionAvatar: String,
        fromSectionId: String,
        articleSocialId: String,
        dateCreated: Long
    ) : PostItem(
        url,
        flipAttributionAvatar,
        fromSectionId,
        articleSocialId,
        dateCreated
    )

    /** Flip item (Article) */
    class ArticleItem(
        url: String,
        val title: String,
        val description: String,
        val author: String,
        val image: String,
        val publisherName: String,
        val publisherAvatar: String,
        val articleDate: Long
    ) : UrlItem(url), ItemMarker

    /** Marker for article and drawable items */
    sealed interface ItemMarker
}
