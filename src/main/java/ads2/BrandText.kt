package ads2

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R

/**
 * The app's name as shown in bars and titles, and the publisher line under items.
 */
object BrandText {

    fun brandName(context: Context): String = context.getString(R.string.flipboard_app_title)

    fun getBrandText(context: Context): String = brandName(context)

    /**
     * The handle other fediverse servers know the account by: "@name@flipboard.com".
     */
    fun formatFederatedUsername(screenName: String): String = "@$screenName@flipboard.com"

    /**
     * The publisher line: the publisher's name in [textColor] and [typeface], clickable when there
     * is a [link] to open, followed by the item's price when it has one. The link's title names
     * the publisher; without one the author's display name does, and YouTube items always show
     * their channel (the author). The avatar at [imageUrl] is drawn beside the line by the
     * caller, not in it.
     */
    fun buildPublisherText(
        context: Context,
        link: ValidSectionLink?,
        imageUrl: String?,
        itemPrice: String?,
        textColor: Int,
        typeface: Typeface?,
        isYoutube: Boolean,
        authorDisplayName: String?,
        onLinkClick: (ValidSectionLink) -> Unit,
    ): CharSequence {
        val name = if (isYoutube) authorDisplayName ?: link?.title else link?.title ?: authorDisplayName
        val text = SpannableStringBuilder()
        if (!name.isNullOrBlank()) {
            text.append(name.trim())
            text.setSpan(ForegroundColorSpan(textColor), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            typeface?.let { text.setSpan(FontStyleSpan(it), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
            if (link != null) {
                text.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) = onLinkClick(link)

                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = textColor
                        ds.isUnderlineText = false
                    }
                }, 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        if (!itemPrice.isNullOrBlank()) {
            if (text.isNotEmpty()) text.append(" \u2022 ")
            text.append(itemPrice)
        }
        return text
    }

    fun buildBrandText(
        context: Context,
        link: ValidSectionLink?,
        imageUrl: String?,
        itemPrice: String?,
        textColor: Int,
        typeface: Typeface?,
        isYoutube: Boolean,
        authorDisplayName: String?,
        onLinkClick: (ValidSectionLink) -> Unit,
    ): CharSequence = buildPublisherText(context, link, imageUrl, itemPrice, textColor, typeface, isYoutube, authorDisplayName, onLinkClick)
}
