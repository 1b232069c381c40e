package ads2

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.MetricAffectingSpan
import flipboard.gui.section.AttributionTextFormatter
import flipboard.model.FeedItem

/**
 * The item's attribution line (author in [linkColor], then the publisher when it differs), drawn
 * in [typeface] when one is given; null when neither is known.
 */
fun FeedItem.getAttributionText(context: Context, linkColor: Int, typeface: Typeface?): CharSequence? {
    val text = AttributionTextFormatter.formatAttribution(context, null, this, linkColor, true, true, false) ?: return null
    if (typeface == null) return text
    return SpannableString(text).apply {
        setSpan(object : MetricAffectingSpan() {
            override fun updateDrawState(ds: TextPaint) {
                ds.typeface = typeface
            }

            override fun updateMeasureState(paint: TextPaint) {
                paint.typeface = typeface
            }
        }, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
