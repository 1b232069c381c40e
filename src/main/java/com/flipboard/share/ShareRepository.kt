/*
 * Builds and launches an Android share chooser for a feed item or a section. share records a
 * tap_share usage event and then resolves URLs: section items get a tracked source URL, and other
 * items get up to three short URLs fetched from FlapApi on the IO dispatcher. If no usable source
 * URL results, it shows an error and logs a non-fatal report. Otherwise it builds a plain-text
 * bundle, an SMS bundle and an HTML email bundle from the same item and URLs, attaches a broadcast
 * PendingIntent from ShareResultReceiver as the chooser callback, and starts the chooser.
 * shareSection wraps a Section in a synthetic FeedItem so that it goes through the same share
 * path.
 */
package com.flipboard.share

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import ads2.TextLinkifier
import ads2.logNonFatal
import androidx.core.text.HtmlCompat
import com.flipboard.networking.flap.response.ShortenUrlResponse
import app.flap.FlapApi
import flipboard.core.R
import flipboard.json.JsonUtils
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.service.ConfigLoader
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mapping.mapSuccessResult
import app.prefs.ViewUtils
import network.ApiResult
import text.IntentFlags
import text.toDisplayText
import time.ShareIntentBuilder
import ads.reporting.UsageEventFactory
import urls.WebUrl

/**
 * Keeps no mutable state of its own; each call works only from its arguments, the injected FlapApi
 * and the global ConfigLoader config.
 */
class ShareRepository(private val flapService: FlapApi) {

    // Returns (source short URL, Flipboard preview short URL, context section short URL)
    private suspend fun getShortUrls(
        item: FeedItem,
        contextSection: Section?
    ): Triple<String?, String?, String?> {
        // Falls back to the raw item.sourceURL when shortening returns null, so this is null only
        // when the item has no source URL at all.
        val sourceUrlShortUrl = item.sourceURL?.let { sourceUrl ->
            getShortUrlForItem(sourceURL = sourceUrl)
        } ?: item.sourceURL

        // Uses the same source URL but also passes the item id. There is no fallback here, so a
        // failed request leaves this null and the email body leaves out its second link.
        val flipboardPreviewShortUrl = item.sourceURL?.let { sourceUrl ->
            getShortUrlForItem(sourceURL = sourceUrl, itemId = item.id)
        }

        // Requested only when a context section exists; the SMS text uses it for its topic,
        // generic-feed and magazine variants.
        val contextSectionShortUrl = contextSection?.let {
            getShortUrlForSection(
                sectionRemoteId = it.remoteId,
                sectionTitle = it.title,
                sectionImage = it.imageUrl
            )
        }

        return Triple(sourceUrlShortUrl, flipboardPreviewShortUrl, contextSectionShortUrl)
    }

    /**
     * Suspends on Dispatchers.IO for the shortenUrl call. The safe cast turns any ApiResult that
     * is not Success into null, so callers see a failed request as a missing URL.
     */
    private suspend fun getShortUrlForItem(sourceURL: String, itemId: String? = null): String? {
        return withContext(Dispatchers.IO) {
            (flapService.shortenUrl(sourceURL, itemId)
                .mapSuccessResult(::unwrapShortUrl) as? ApiResult.Success)
                ?.data?.shortURL
        }
    }

    /**
     * Follows the same pattern for a section: passes the remote id, title and image URL to
     * shortenSection and yields null for any result that is not Success.
     */
    private suspend fun getShortUrlForSection(
        sectionRemoteId: String,
        sectionTitle: String,
        sectionImage: String
    ): String? {
        return withContext(Dispatchers.IO) {
            (flapService.shortenSection(sectionRemoteId, sectionTitle, sectionImage)
                .mapSuccessResult(::unwrapShortUrl) as? ApiResult.Success)
                ?.data?.shortURL
        }
    }

    /**
     * Mapper passed to mapSuccessResult by both shortening calls; they then read shortURL from the
     * mapped data.
     */
    private fun unwrapShortUrl(response: ShortenUrlResponse) = response.toShortUrl()

    /**
     * In share, used only for section items and in place of shortening. Returns null when
     * sourceURL is null or WebUrl.parse rejects it; a host not starting with "flipboard.com" is
     * returned as parsed, without extra parameters.
     */
    private fun buildTrackedUrl(item: FeedItem): String? {
        val sourceUrl = item.sourceURL

        return if (sourceUrl == null) {
            null
        } else {
            val uri = WebUrl.parse(sourceUrl)

            if (uri == null) {
                null
            } else {
                // Example: a flipboard.com URL whose detail section link has remote id "auth/abc"
                // (matched case-insensitively) gets from=share, utm_source=flipboard and
                // utm_medium=curator_share. Any other remote id, or no link, gives
                // utm_medium=share.
                if (uri.host.startsWith("flipboard.com")) {
                    val isCuratedSection =
                        item.detailSectionLink?.remoteid?.startsWith("auth/", ignoreCase = true) == true
                    uri.newBuilder()
                        .addQueryParameter("from", "share")
                        .addQueryParameter("utm_source", "flipboard")
                        .addQueryParameter("utm_medium", if (isCuratedSection) "curator_share" else "share")
                        .toString()
                } else {
                    uri.toString()
                }
            }
        }
    }

    /**
     * Must be called from a coroutine, because shortening suspends. The usage event is submitted
     * before any URL work, so the tap is recorded even when the share later aborts.
     */
    suspend fun share(
        context: Context,
        item: FeedItem,
        contextSection: Section?,
        navFrom: String?,
        isNavFromItemPromoted: Boolean
    ) {
        val eventCategory = if (item.isSection)
            UsageEvent.EventCategory.section
        else
            UsageEvent.EventCategory.item

        UsageEventFactory.create(
            eventCategory,
            UsageEvent.EventAction.tap_share,
            contextSection,
            item,
            null
        ).apply {
            set(UsageEvent.CommonEventData.nav_from, navFrom)
        }.submit()

        // Section items skip the network and leave the preview and context-section URLs null.
        // Other items wait for up to three shortening requests, which run one after another.
        val (sourceUrlShortUrl, flipboardPreviewShortUrl, contextSectionShortUrl) = when {
            item.isSection -> Triple(buildTrackedUrl(item), null, null)
            else -> getShortUrls(item, contextSection)
        }

        // Aborts when no usable URL exists, for example an article with a null sourceURL or a
        // section URL that failed to parse. The item JSON and navFrom go into the non-fatal
        // report.
        if (sourceUrlShortUrl.isNullOrBlank()) {
            ViewUtils.showError(context, R.string.share_error_title)
            logNonFatal(
                IllegalArgumentException("URL is null when trying to share"),
                "Opened from $navFrom\n\n${JsonUtils.toJson(item)}"
            )
            return
        }

        // Base ACTION_SEND text intent. The chooser is built from it together with the separate
        // SMS and email extras.
        val intent = Intent()
        intent.setAction(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.replaceExtras(buildTextBundle(item, sourceUrlShortUrl))

        val callback = ShareResultReceiver.createIntent(
            context,
            contextSection,
            item,
            isNavFromItemPromoted,
            navFrom
        )
        // The chooser reports through this broadcast's IntentSender. Because the request code is
        // fixed and FLAG_UPDATE_CURRENT is passed, a later share reuses the same pending intent
        // and replaces its extras instead of creating a new one.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            2025,
            callback,
            IntentFlags.forPendingIntent(PendingIntent.FLAG_UPDATE_CURRENT, true)
        )

        val smsBundle =
            buildSmsBundle(context, item, sourceUrlShortUrl, contextSection, contextSectionShortUrl)
        val emailBundle =
            buildEmailBundle(context, item, sourceUrlShortUrl, flipboardPreviewShortUrl)
        val launchIntent = ShareIntentBuilder.createChooserIntent(
            intent,
            context,
            pendingIntent.intentSender,
            smsExtras = smsBundle,
            emailExtras = emailBundle
        )
        context.startActivity(launchIntent)
    }

    /**
     * The text is the display form of the title (plain text for status items), a blank line, then
     * the URL. If the text is null or toDisplayText returns null, only the URL is sent.
     */
    private fun buildTextBundle(item: FeedItem, itemUrl: String): Bundle {
        return Bundle().apply {
            val s = buildString {
                (if (item.isStatus) {
                    item.plainText
                }else {
                    item.title
                })?.let {
                    it.toDisplayText()?.let { title ->
                        append(title)
                        append("\n\n")
                    }
                }

                append(itemUrl)
            }

            putString(Intent.EXTRA_TEXT, s)
        }
    }

    /**
     * Builds the body as HTML and converts it with HtmlCompat in legacy mode, so EXTRA_TEXT
     * carries a styled CharSequence rather than raw markup.
     */
    private fun buildEmailBundle(
        context: Context,
        item: FeedItem,
        itemSourceUrl: String,
        itemFlipboardPreviewShortUrl: String?
    ): Bundle {
        return Bundle().apply {
            // The first matching branch wins: a status with both author and service, then a blank
            // title (no subject), then post, video, image, album and audio, and otherwise the
            // section format. A status missing its author or service falls through to the
            // title-based branches.
            val subject = when {
                item.isStatus && !item.authorDisplayName.isNullOrBlank() && !item.service.isNullOrBlank() -> {
                    context.getString(
                        R.string.tweet_by_name_on_service_format,
                        context.getString(R.string.status_update),
                        item.authorDisplayName,
                        item.service?.let(TextLinkifier::formatServiceName)
                    )
                }

                item.title.isNullOrBlank() -> null

                item.isPost -> context.getString(
                    R.string.item_of_category,
                    context.getString(R.string.article),
                    item.title
                )

                item.isVideo -> context.getString(
                    R.string.item_of_category,
                    context.getString(R.string.video),
                    item.title
                )

                item.isImage -> context.getString(
                    R.string.item_of_category,
                    context.getString(R.string.picture),
                    item.title
                )

                item.isAlbum -> context.getString(
                    R.string.item_of_category,
                    context.getString(R.string.album),
                    item.title
                )

                item.isAudio -> context.getString(
                    R.string.item_of_category,
                    context.getString(R.string.audio),
                    item.title
                )

                else -> context.getString(
                    R.string.you_might_like_section_on_flipboard_format,
                    item.title
                )
            }

            // EXTRA_SUBJECT is left unset when no subject applies, that is when the title is blank
            // and the status branch did not match.
            subject?.let {
                putString(Intent.EXTRA_SUBJECT, it)
            }

            val body = buildString {
                // Sections reuse the shared body with HTML breaks. Items get an excerpt, the
                // source link and an optional preview link.
                if (item.isSection) {
                    append(
                        buildShareBody(
                            context,
                            item,
                            itemSourceUrl,
                            "<br />"
                        )
                    )
                } else {
                    val detailText = item.strippedExcerptText?.let {
                        it.trim().toDisplayText()
                    }

                    if (detailText != null) {
                        // An excerpt of up to 300 characters goes in whole. A 450-character
                        // excerpt is cut to its first 299 characters and formatted with
                        // ellipsized_text.
                        if (detailText.length <= 300) {
                            append(detailText)
                        } else {
                            append(
                                context.getString(
                                    R.string.ellipsized_text,
                                    detailText.substring(0, 299)
                                )
                            )
                        }

                        append("<br />")
                        append("<br />")
                    }

                    // The source URL is passed as both format arguments of html_anchor_element.
                    append(context.getString(R.string.view_article_flipboard))
                    append("<br />")
                    append(
                        context.getString(
                            R.string.html_anchor_element,
                            itemSourceUrl,
                            itemSourceUrl
                        )
                    )

                    if (itemFlipboardPreviewShortUrl != null) {
                        append("<br />")
                        append("<br />")
                        append(context.getString(R.string.view_article_more_flipboard))
                        append("<br />")
                        append(
                            context.getString(
                                R.string.html_anchor_element,
                                itemFlipboardPreviewShortUrl,
                                itemFlipboardPreviewShortUrl
                            )
                        )
                    }
                }
            }


            val bodyWithFooter = buildString {
                append(body)


                append("<br />")
                append("<br />")

                // Only sections look at a feed type, preferring the linked section's type. A
                // "bundle" uses the package download URL, other sections the magazine URL, and
                // items the item URL.
                val feedType = if (item.isSection)
                    item.section?.feedType ?: item.feedType
                else
                    null

                val downloadUrl = when {
                    feedType == "bundle" -> ConfigLoader.getConfig().appDownloadUrlForSharePackage
                    item.isSection -> ConfigLoader.getConfig().appDownloadUrlForShareMagazine
                    else -> ConfigLoader.getConfig().appDownloadUrlForShareItem
                }

                // The download URL is both a format argument of the footer string and appended
                // again on its own line.
                append(context.getString(R.string.share_email_body_footer, downloadUrl))

                append("<br />")
                append(downloadUrl)
            }

            putCharSequence(
                Intent.EXTRA_TEXT,
                HtmlCompat.fromHtml(bodyWithFooter, HtmlCompat.FROM_HTML_MODE_LEGACY)
            )
        }
    }

    /**
     * The SMS text is chosen in order: section body, then topic, then non-private generic feed,
     * then non-private magazine. Each of the three section-context cases needs a context-section
     * short URL; otherwise only the title and URL are used. Every variant has a with-title form,
     * used when the trimmed display title is non-null.
     */
    private fun buildSmsBundle(
        context: Context,
        item: FeedItem,
        itemUrl: String,
        contextSection: Section?,
        contextSectionShortUrl: String?
    ): Bundle {
        val linebreak = "\n"

        return Bundle().apply {
            val itemTitle = item.title?.let { it.trim().toDisplayText() }

            val smsText = if (item.isSection)
                buildShareBody(
                    context,
                    item,
                    itemUrl,
                    linebreak
                )
            else if (contextSectionShortUrl != null && contextSection != null && contextSection.isTopic) {
                if (itemTitle != null) {
                    context.getString(
                        R.string.share_package_story_topic_with_title,
                        itemTitle,
                        itemUrl,
                        contextSection.title,
                        contextSectionShortUrl
                    )
                } else {
                    context.getString(
                        R.string.share_package_story_topic,
                        itemUrl,
                        contextSection.title,
                        contextSectionShortUrl
                    )
                }
            } else if (contextSectionShortUrl != null && contextSection != null && contextSection.isGenericFeed && !contextSection.isPrivate) {
                if (itemTitle != null) {
                    context.getString(
                        R.string.share_package_story_generic_with_title,
                        itemTitle,
                        itemUrl,
                        contextSection.title,
                        contextSectionShortUrl
                    )
                } else {
                    context.getString(
                        R.string.share_package_story_generic,
                        itemUrl,
                        contextSection.title,
                        contextSectionShortUrl
                    )
                }

            } else if (contextSectionShortUrl != null && contextSection != null && contextSection.isMagazine && !contextSection.isPrivate) {
                if (itemTitle != null) {
                    context.getString(
                        R.string.share_package_story_magazine_with_title,
                        itemTitle,
                        itemUrl,
                        contextSection.title,
                        contextSectionShortUrl
                    )
                } else {
                    context.getString(
                        R.string.share_package_story_magazine,
                        itemUrl,
                        contextSection.title,
                        contextSectionShortUrl
                    )
                }
            } else {
                if (itemTitle != null) {
                    context.getString(R.string.share_package_story_no_section_with_title, itemTitle, itemUrl)
                } else {
                    context.getString(R.string.share_package_story_no_section, itemUrl)
                }
            }

            // The same text goes into EXTRA_TEXT and into the "sms_body" extra, which messaging
            // apps read.
            putString(Intent.EXTRA_TEXT, smsText)
            putString("sms_body", smsText)
        }
    }

    /**
     * Used by both the SMS and email builders for section items; they differ only in line break,
     * "\n" versus "<br />". The call to action depends on the feed type, and unknown types get
     * none. Example: a "topic" with a title and description yields check_out_topic, two breaks,
     * the title, a break, the description, a break, then the URL.
     */
    private fun buildShareBody(
        context: Context,
        item: FeedItem,
        itemUrl: String,
        linebreak: String
    ): String {
        return buildString {
            val feedType = item.section?.feedType ?: item.feedType
            val callToAction = when (feedType) {
                "bundle" -> context.getString(R.string.check_out_package)
                "topic" -> context.getString(R.string.check_out_topic)
                "magazine" -> context.getString(R.string.check_out_magazine)
                "profile" -> context.getString(R.string.check_out_profile)
                else -> null
            }
            if (callToAction != null) {
                append(callToAction)
                append(linebreak)
                append(linebreak)
            }
            item.title?.let { title -> title.trim().toDisplayText()?.let { t -> append(t); append(linebreak) } }
            item.description?.let { desc -> desc.trim().toDisplayText()?.let { d -> append(d); append(linebreak) } }
            append(itemUrl)
        }
    }

    /**
     * Wraps the section in a FeedItem of type "section" so that share takes its section path. The
     * id is "synthetic-share-section-" plus the remote id. When nglFeedConfig is present, both the
     * item's and the link's feed type become "bundle", which selects the package call to action
     * and download URL, and its header description replaces the meta description.
     */
    suspend fun shareSection(
        context: Context,
        section: Section,
        contextSection: Section?,
        navFrom: String?,
        isNavFromItemPromoted: Boolean
    ) {
        val item = FeedItem().apply {
            id = "synthetic-share-section-${section.remoteId}"
            type = "section"
            feedType = if (section.nglFeedConfig != null) "bundle" else section.feedType
            title = section.title
            description =
                section.nglFeedConfig?.headerDescription ?: section.meta.getDescription()
            // buildTrackedUrl needs this URL; if the source item has none, the share aborts with
            // the error dialog.
            sourceURL = section.sourceItem.getSourceURL()
            // A single link entry describing the same section is attached alongside the item's own
            // fields.
            sectionLinks = listOf(
                FeedSectionLink().apply {
                    type = "link"
                    feedType =
                        if (section.nglFeedConfig == null) section.feedType else "bundle"
                    service = section.service
                    remoteid = section.remoteId
                    title = section.title
                    description =
                        section.nglFeedConfig?.headerDescription ?: section.meta.getDescription()
                    image = Image(mediumURL = section.imageUrl)
                    sourceURL = section.sourceItem.getSourceURL()
                }
            )
        }

        share(context, item, contextSection, navFrom, isNavFromItemPromoted)
    }
}
