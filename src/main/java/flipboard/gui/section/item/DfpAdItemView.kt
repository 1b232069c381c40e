/*
 * Shows a Google Ad Manager banner, held in publisherAdView and assigned by the caller, with an
 * optional report button pinned to the bottom end. bind takes the feed item once, reads its
 * full-bleed flag and adds the ad view. onMeasure sizes the ad either to its ad size or, in full
 * bleed, to the whole spec, and onLayout centers it. setActive resumes or pauses the ad and feeds
 * the visibility tracker, while reportTimeSpent and reportImpression log metrics from the item's
 * ad data.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import androidx.annotation.ColorRes
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.MarginAwareViewGroup
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import activation.ActivationListener
import ads2.VisibilityTracker
import ads.reporting.AdRequestHelper as AdReportHelper
import text.ColorUtils
import text.ColorUtils.dpToPx
import text.ColorUtils.pxToDp

/**
 * Wrapper for GPT AdManagerAdView ads
 */
internal class DfpAdItemView(context: Context) : MarginAwareViewGroup(context), FeedItemView, ActivationListener, VisibilityTracker.VisibilityListener {

    /**
     * Has no initializer, so it must be assigned before bind, setActive, onMeasure, onLayout or
     * destroyAdView run, or access throws.
     */
    lateinit var publisherAdView: AdManagerAdView

    private lateinit var feedItem: FeedItem

    /**
     * Becomes true at the end of the first bind with a non-null item; later binds return early, so
     * publisherAdView is never added twice.
     */
    private var bound = false

    /**
     * Taken from the item in bind or set through setFullBleed; when true the ad fills the measure
     * spec and isCollapsible reports true.
     */
    private var fullBleed = false
    /**
     * Last ad size in px applied in onMeasure; both start at 0, so the first nonzero size counts
     * as a change.
     */
    private var measuredWidth = 0
    private var measuredHeight = 0

    // read once when the view is created
    private val showMoreButton = AdReportHelper.isAdReportButtonEnabled

    /**
     * Checked against the current activity rather than this view's context; with no current
     * activity it falls back to black. It is read once, when moreButton is built.
     */
    @get:ColorRes
    private val moreButtonColorRes: Int
        get() {
            val context = FlipboardManager.instance.currentActivity
            return if (context != null && ColorUtils.isNightMode(context)) R.color.white else R.color.black
        }

    /**
     * Always created, but only given its icon, padding, tint and a place among the children when
     * showMoreButton is true; its visibility is settled in onAttachedToWindow.
     */
    private val moreButton = ImageView(context).also {
        if (showMoreButton) {
            it.setImageResource(R.drawable.ic_more_vert)
            it.layoutParams = MarginLayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            val padding = context.resources.getDimensionPixelSize(R.dimen.spacing_8)
            it.setPadding(padding, padding, padding, padding)
            ColorUtils.applyColorFilter(it, ColorUtils.getColor(context, moreButtonColorRes))
            addView(it)
        }
    }

    private val visibilityTracker = VisibilityTracker(this)

    // hides the view when it gets attached while flipping
    var isFlipping: Boolean = false

    override fun setTopOffset(offset: Int): Boolean {
        return false
    }

    /**
     * Becoming active also clears the GONE set while flipping; becoming inactive pauses the ad but
     * leaves visibility unchanged. The result just echoes isActive.
     */
    override fun setActive(isActive: Boolean): Boolean {
        visibilityTracker.setViewVisible(isActive)
        if (isActive) {
            visibility = View.VISIBLE
            publisherAdView.resume()
        } else {
            publisherAdView.pause()
        }
        return isActive
    }

    override fun reportTimeSpent(timeSpentMillis: Long) {
        // Does nothing when the item has no ad metric values or no viewed entry.
        val values = feedItem.adMetricValues?.viewed ?: return
        AdManager.logAdMetricWithValues(values, timeSpentMillis, null, null, isFromBriefing)
    }

    fun getFullBleed(): Boolean {
        return fullBleed
    }

    fun setFullBleed(fullBleed: Boolean) {
        this.fullBleed = fullBleed
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun getView(): DfpAdItemView {
        return this
    }

    var isFromBriefing: Boolean = false

    /**
     * The ad height is the ad size height in dp converted to px, or 0 when publisherAdView has no
     * ad size; setMargins keeps the new params' own left and right margins and only sets top and
     * bottom.
     */
    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        if (bound || item == null) {
            return
        }
        feedItem = item
        fullBleed = feedItem.isMraidFullBleed
        val padding = context.resources.getDimensionPixelSize(R.dimen.spacing_10)
        val adParams = MarginLayoutParams(
                WRAP_CONTENT,
                dpToPx((publisherAdView.adSize?.height ?: 0).toFloat(), context)
        ).apply {
            setMargins(leftMargin, padding, rightMargin, padding)
        }
        publisherAdView.layoutParams = adParams
        addView(publisherAdView)

        moreButton.setOnClickListener {
            val activity = (parent as? View)?.context as? FlipboardActivity

            if (activity != null) {
                AdReportHelper.reportAd2(activity, section, item, this)
            }
        }

        bound = true
    }

    override fun isCollapsible(): Boolean {
        return fullBleed
    }

    override fun reportImpression() {
        val flintAd = feedItem.flintAd ?: return
        AdManager.logAdImpression(flintAd.impressionValue, AdManager.AdEventType.IMPRESSION, flintAd.impression_tracking_urls, flintAd, null)
    }

    override fun onAttachedToWindow() {
        if (isFlipping) {
            visibility = View.GONE
        }
        // The button shows only if reporting is enabled and the parent's context is a
        // FlipboardActivity, the same check the click listener makes before reporting.
        val hasFlipboardActivity = (parent as? View)?.context is FlipboardActivity
        moreButton.visibility = if (showMoreButton && hasFlipboardActivity) View.VISIBLE else View.GONE
        super.onAttachedToWindow()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val childLeft = paddingLeft
        val childTop = paddingTop
        val childRight = right - left - paddingRight
        val childBottom = bottom - top - paddingBottom

        // The left padding plus half of the width left over after the ad and its margins. For
        // example, no padding, 400 px of space and a 320 px ad gives 40.
        val childCenterHorizontal = childLeft + (childRight - childLeft - MarginAwareViewGroup.getMarginWidth(publisherAdView)) / 2
        val childCenterVertical = childTop + (childBottom - childTop - MarginAwareViewGroup.getMarginHeight(publisherAdView)) / 2
        MarginAwareViewGroup.layoutAtTop(publisherAdView, childCenterVertical, childCenterHorizontal, childRight, Gravity.START)
        MarginAwareViewGroup.layoutAtBottom(moreButton, childBottom, childLeft, childRight, Gravity.END)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Without full bleed the ad keeps its ad size in px whatever the spec says; with full
        // bleed the spec sizes are used as they are.
        val baseWidth = dpToPx((publisherAdView.adSize?.width ?: 0).toFloat(), context)
        val baseHeight = dpToPx((publisherAdView.adSize?.height ?: 0).toFloat(), context)
        val adWidth = if (fullBleed) MeasureSpec.getSize(widthMeasureSpec) else baseWidth
        val adHeight = if (fullBleed) MeasureSpec.getSize(heightMeasureSpec) else baseHeight

        // The cached size updates on any change, but ad sizes are pushed to the ad view only in
        // full bleed, converted back to dp; passes with an unchanged size skip setAdSizes.
        if (adWidth != measuredWidth || adHeight != measuredHeight) {
            measuredWidth = adWidth
            measuredHeight = adHeight
            if (fullBleed) {
                publisherAdView.setAdSizes(
                        AdSize(
                                pxToDp(measuredWidth, context),
                                pxToDp(measuredHeight, context)
                        )
                )
            }
        }

        publisherAdView.measure(
                makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
        )

        // With no height limit the height wraps the ad, its margins and the padding; otherwise the
        // spec size is taken whatever its mode. Width is always the spec size.
        val desiredHeight = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // height is unconstrained
            (paddingTop + MarginAwareViewGroup.getMarginHeight(publisherAdView) + paddingBottom)
        } else {
            MeasureSpec.getSize(heightMeasureSpec)
        }
        measureChildWithoutUsed(moreButton, widthMeasureSpec, heightMeasureSpec)
        val desiredWidth = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(desiredWidth, desiredHeight)
    }

    fun destroyAdView() {
        publisherAdView.destroy()
    }
}
