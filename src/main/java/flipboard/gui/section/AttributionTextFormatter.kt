package flipboard.gui.section

import ads2.ActivityNavigator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cover.ContributorInfo
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.Metric
import flipboard.service.ConfigLoader
import flipboard.service.Section
import flipboard.util.ImageLoader
import java.text.NumberFormat
import time.DateFormatter

/**
 * Text shown with items, sections and people: an item's attribution line (author, publisher and
 * age), follower counts, contributor lists, and the avatar of a person (the image, or the initial
 * of the name on a colored circle while it loads or when there is none).
 */
object AttributionTextFormatter {

    private const val SEPARATOR = " • "

    /**
     * The attribution line of [item]: the author ([showAuthor], drawn in [linkColor]), the
     * publisher when it differs from the author ([showPublisher]) and how long ago the item was
     * posted ([showTime]). Null when none of them is known.
     */
    @JvmStatic
    fun formatAttribution(context: Context, section: Section?, item: FeedItem?, linkColor: Int, showAuthor: Boolean, showPublisher: Boolean, showTime: Boolean): CharSequence? {
        if (item == null) {
            return null
        }
        val builder = SpannableStringBuilder()
        val author = item.authorDisplayName?.trim()?.takeIf { it.isNotEmpty() }
        if (showAuthor && author != null) {
            builder.append(author, ForegroundColorSpan(linkColor), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val publisher = publisherOf(item)
        if (showPublisher && publisher != null && publisher != author && publisher != section?.title) {
            if (builder.isNotEmpty()) builder.append(SEPARATOR)
            builder.append(publisher)
        }
        if (showTime && item.dateCreated > 0) {
            DateFormatter.formatRelativeTime(item.dateCreated, context, true)?.let {
                if (builder.isNotEmpty()) builder.append(SEPARATOR)
                builder.append(it)
            }
        }
        return if (builder.isEmpty()) null else builder
    }

    @JvmStatic
    fun format(context: Context, section: Section?, item: FeedItem?, linkColor: Int, showAuthor: Boolean, showPublisher: Boolean, showTime: Boolean): CharSequence? =
            formatAttribution(context, section, item, linkColor, showAuthor, showPublisher, showTime)

    /** The plain attribution of [item]: its author, then its publisher when that differs. */
    @JvmStatic
    fun formatAttribution(item: FeedItem?): String? {
        if (item == null) {
            return null
        }
        val author = item.authorDisplayName?.trim()?.takeIf { it.isNotEmpty() }
        val publisher = publisherOf(item)
        return when {
            author != null && publisher != null && publisher != author -> author + SEPARATOR + publisher
            else -> author ?: publisher
        }
    }

    /** The plain attribution of [item] in [section], leaving out a publisher that is the section. */
    @JvmStatic
    fun format(section: Section?, item: FeedItem?): String? {
        val text = formatAttribution(item)
        val publisher = item?.let { publisherOf(it) }
        return when {
            text != null && text == section?.title -> null
            publisher != null && publisher == section?.title -> text?.removeSuffix(SEPARATOR + publisher)
            else -> text
        }
    }

    @JvmStatic
    fun getAttributionText(item: FeedItem?): String? = formatAttribution(item)

    /** The line under a magazine cover: who the cover item is from. */
    @JvmStatic
    fun formatInfoText(item: FeedItem): String? = formatAttribution(item)

    private fun publisherOf(item: FeedItem): String? =
            item.sectionLinks?.firstOrNull()?.title?.trim()?.takeIf { it.isNotEmpty() }
                    ?: item.sourceDomain?.trim()?.takeIf { it.isNotEmpty() }

    /** A metric as shown under a section title, e.g. "12K followers". */
    @JvmStatic
    fun formatMetric(context: Context, metric: Metric): String {
        val value = metric.value ?: formatCount(metric.raw)
        return if (metric.type == "follower") {
            if (metric.raw == 1) context.getString(R.string.follower_list_header_singular)
            else context.getString(R.string.follower_header_view_placeholder_format, value)
        } else {
            value
        }
    }

    /** A count with the locale's grouping, e.g. 12,345. */
    @JvmStatic
    fun formatCount(count: Number): String = NumberFormat.getIntegerInstance().format(count)

    @JvmStatic
    fun formatFollowerCount(followers: Long): String = formatCount(followers)

    /** The names of up to [max] authors joined by commas, e.g. "Ann, Bob, Cy". */
    @JvmStatic
    fun formatAuthors(names: List<String?>, max: Int): String =
            names.filterNotNull().filter { it.isNotBlank() }.take(max).joinToString(", ")

    /**
     * The people of a magazine: its author (from [item], else from the section), then its
     * contributors, each once.
     */
    @JvmStatic
    fun contributorsFor(section: Section?, item: FeedItem?): List<ContributorInfo> {
        val result = ArrayList<ContributorInfo>()
        val authorName = item?.authorDisplayName ?: section?.getMeta()?.authorDisplayName
        if (authorName != null) {
            result.add(ContributorInfo(authorName, item?.authorImage ?: section?.getMeta()?.authorImage))
        }
        section?.getContributors()?.forEach { contributor ->
            if (contributor.authorDisplayName != null && result.none { it.name == contributor.authorDisplayName }) {
                result.add(ContributorInfo(contributor.authorDisplayName, contributor.authorImage))
            }
        }
        return result
    }

    @JvmStatic
    fun getContributorsList(section: Section?, item: FeedItem?): List<ContributorInfo> = contributorsFor(section, item)

    /** The first of the first [max] items that has an image. */
    @JvmStatic
    fun pickItem(items: List<FeedItem>?, max: Int): FeedItem? =
            items?.take(max)?.firstOrNull { it.availableImage != null }

    /** The url of an avatar [image] of a person of [service]; null when there is none. */
    @JvmStatic
    fun avatarUrl(image: Image?, service: String?): String? =
            image?.largestAvailableUrl?.takeIf { it.isNotEmpty() }

    /** Loads the avatar at [url] into [imageView] as a bordered circle, the initial of [name] meanwhile. */
    @JvmStatic
    fun loadAvatar(context: Context, name: String?, url: String?, imageView: ImageView, size: Int, borderThickness: Int, borderColor: Int) {
        val placeholder = createAvatarDrawable(context, name, size)
        if (url == null) {
            imageView.setImageDrawable(placeholder)
        } else {
            ImageLoader.create(context).circle().placeholder(placeholder).load(url).border(borderThickness, borderColor).into(imageView)
        }
    }

    /** The initial of [name] on a colored circle of [size] pixels. */
    @JvmStatic
    fun createAvatarDrawable(context: Context, name: String?, size: Int): Drawable =
            InitialDrawable(name?.trim()?.firstOrNull()?.uppercaseChar()?.toString() ?: "", size, context.getColor(R.color.gray_light))

    @JvmStatic
    fun createPlaceholder(context: Context, name: String?, size: Int): Drawable = createAvatarDrawable(context, name, size)

    /**
     * A copy of [bitmap] blurred by a box blur of [radius] pixels, run on a bitmap scaled down so
     * the radius stays small. Null when the bitmap is empty.
     */
    @JvmStatic
    fun blurBitmap(context: Context, bitmap: Bitmap, radius: Int): Bitmap? {
        if (bitmap.width == 0 || bitmap.height == 0) {
            return null
        }
        val scale = maxOf(1, radius / 10)
        val small = Bitmap.createScaledBitmap(bitmap, maxOf(1, bitmap.width / scale), maxOf(1, bitmap.height / scale), true)
        val r = minOf(10, radius)
        val w = small.width
        val h = small.height
        val pixels = IntArray(w * h)
        small.getPixels(pixels, 0, w, 0, 0, w, h)
        boxBlur(pixels, w, h, r, true)
        boxBlur(pixels, w, h, r, false)
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        out.setPixels(pixels, 0, w, 0, 0, w, h)
        return Bitmap.createScaledBitmap(out, bitmap.width, bitmap.height, true)
    }

    private fun boxBlur(pixels: IntArray, w: Int, h: Int, r: Int, horizontal: Boolean) {
        val lines = if (horizontal) h else w
        val length = if (horizontal) w else h
        val line = IntArray(length)
        for (l in 0 until lines) {
            for (i in 0 until length) line[i] = pixels[if (horizontal) l * w + i else i * w + l]
            for (i in 0 until length) {
                var a = 0; var red = 0; var g = 0; var b = 0; var n = 0
                for (k in maxOf(0, i - r)..minOf(length - 1, i + r)) {
                    val c = line[k]
                    a += Color.alpha(c); red += Color.red(c); g += Color.green(c); b += Color.blue(c); n++
                }
                pixels[if (horizontal) l * w + i else i * w + l] = Color.argb(a / n, red / n, g / n, b / n)
            }
        }
    }

    /**
     * Puts the agreement line of the topic picker into [textView], its terms of use and privacy
     * policy opening those pages.
     */
    @JvmStatic
    fun formatInto(textView: TextView, navFrom: String) {
        val context = textView.context
        val terms = context.getString(R.string.about_screen_terms_of_use)
        val privacy = context.getString(R.string.about_screen_privacy_policy)
        val text = SpannableString(context.getString(R.string.topic_picker_legal_info_format, terms, privacy))
        val config = ConfigLoader.getConfig()
        linkPart(text, terms, config.getTermsOfUseURLString(), navFrom)
        linkPart(text, privacy, config.getPrivacyPolicyURLString(), navFrom)
        textView.text = text
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun linkPart(text: SpannableString, part: String, url: String?, navFrom: String) {
        val start = text.indexOf(part)
        if (start < 0) {
            return
        }
        text.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                ActivityNavigator.openUrl(widget.context, part, url, navFrom)
            }
        }, start, start + part.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /** An initial letter drawn centred on a filled circle. */
    private class InitialDrawable(private val initial: String, private val size: Int, color: Int) : Drawable() {
        private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = Color.WHITE
            textAlign = Paint.Align.CENTER
        }

        override fun draw(canvas: Canvas) {
            val bounds = bounds
            val radius = minOf(bounds.width(), bounds.height()) / 2f
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, circlePaint)
            textPaint.textSize = radius
            canvas.drawText(initial, bounds.exactCenterX(), bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint)
        }

        override fun getIntrinsicWidth(): Int = size
        override fun getIntrinsicHeight(): Int = size
        override fun setAlpha(alpha: Int) {
            circlePaint.alpha = alpha
            textPaint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            circlePaint.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
