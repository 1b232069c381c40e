package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.flipboard.data.models.ValidSectionLink;

import flipboard.core.R;
import flipboard.gui.FLTextView;
import flipboard.gui.MarginAwareViewGroup;
import flipboard.gui.section.FeedLinkNavigator;
import flipboard.gui.section.ItemActionBar;
import flipboard.model.FeedItem;
import flipboard.model.ItemFromServer;
import flipboard.model.FeedSectionLinkKt;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.Logger;

import ads2.BriefingLauncher;
import ads2.TextLinkifier;
import text.ColorUtils;
import kotlin.Unit;

/**
 * Stacks an optional quotation mark and the status text from the top, with the action bar pinned
 * to the bottom. The text size and line limit are chosen at measure time from the space left over.
 */
public class StatusItemView extends MarginAwareViewGroup implements FeedItemView {

    private FLTextView statusText;
    private ItemActionBar actionBar;
    private ImageView quotationView;

    private FeedItem item;

    private int topOffset = 0;

    public StatusItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets children draw into the padding area instead of being clipped at it.
        setClipToPadding(false);
    }

    /**
     * textSize is in pixels, as every caller passes a getDimensionPixelSize result.
     */
    private void setTextSizes(int textSize) {
        statusText.setTextSizeInUnits(0, textSize);
    }

    /**
     * Opens a tapped link through BriefingLauncher when isBoxer is set, otherwise through
     * FeedLinkNavigator. Always returns null.
     */
    private Unit openLink(FeedItem item, Section section, ValidSectionLink link) {
        if (FlipboardManager.getInstance2().isBoxer()) {
            BriefingLauncher.openSectionLink(
                    (Activity) ColorUtils.findActivity(getContext()),
                    link,
                    true,
                    "layout",
                    null,
                    null,
                    item.getFlintAd(),
                    section,
                    "briefing_plus_unknown"
            );
        } else {
            FeedLinkNavigator.fromSectionLink(link, item.getFlintAd(), section).start(getContext(), "layout");
        }

        return null;
    }

    @Override
    public boolean setTopOffset(int topOffset) {
        // Only stored here, and no relayout is requested. onMeasure and onLayout apply it on their
        // next pass.
        this.topOffset = topOffset;
        return true;
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void bind(Section section, Section overridingSection, FeedItem item) {
        // Stored before the status check, so getItem returns even a rejected item. onMeasure reads
        // item, so bind must run before the first measure.
        this.item = item;
        // A non-status item is logged and left unbound, and the text view keeps whatever it showed
        // before.
        if (!item.isStatus()) {
            Logger.main.log("StatusItemView got a FeedItem that is not a status: %s", item);
            return;
        }
        setTag(item);
        ItemFromServer original = item.findOriginal();
        String statusTextString = original.getText();
        // When the status has no text, the first URL is shown instead.
        if (TextUtils.isEmpty(statusTextString) && original.getUrls() != null && !original.getUrls().isEmpty()) {
            statusTextString = original.getUrls().get(0);
        }
        CharSequence statusLinkedString;
        // A null text clears the view rather than showing an empty linkified string.
        if (TextUtils.isEmpty(statusTextString)) {
            statusLinkedString = null;
        } else {
            // Link taps are opened against overridingSection, not section.
            statusLinkedString = TextLinkifier.linkify(statusTextString, original.getSectionLinks() == null ? null : original.getSectionLinks().stream()
                    .map(FeedSectionLinkKt::toValidSectionLink).filter(java.util.Objects::nonNull).collect(java.util.stream.Collectors.toList()), getResources().getColor(R.color.brand_red),
                    FlipboardManager.getInstance2().getLinkStyle(), false, link -> this.openLink(item, overridingSection, link));
        }
        statusText.setText(statusLinkedString);
        actionBar.bind(overridingSection, item, this);
    }

    @Override
    public boolean isCollapsible() {
        return false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);
        statusText = (FLTextView) findViewById(R.id.status_text);
        actionBar = (ItemActionBar) findViewById(R.id.status_item_item_action_bar);
        quotationView = (ImageView) findViewById(R.id.status_quotation);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top;

        final int left = getPaddingLeft();
        final int availableWidth = r - l - getPaddingRight();
        final int totalHeight = b - t;
        final int bottom = totalHeight - getPaddingBottom();

        // Content starts below topOffset as well as the top padding.
        top = topOffset + getPaddingTop();

        if (quotationView.getVisibility() != GONE) { // TODO: combine these statements
            layoutAtTop(quotationView, top, left, availableWidth, Gravity.START);
            top += getMarginHeight(quotationView);
            layoutAtTop(statusText, top, left, availableWidth, Gravity.START);
        } else {
            // Without the quotation, the text and action bar are centred as one block, and
            // topOffset and top padding are not added. For example, height 800 with text 300 and
            // bar 100 gives top = 200.
            top = (totalHeight - (getMarginHeight(statusText) + getMarginHeight(actionBar))) / 2;
            layoutAtTop(statusText, top, left, availableWidth, Gravity.START);
        }

        // The action bar always sits on the bottom padding edge, whichever branch ran.
        layoutAtBottom(actionBar, bottom, left, availableWidth, Gravity.CENTER_HORIZONTAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int availableWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        final int availableHeight = MeasureSpec.getSize(heightMeasureSpec) - topOffset - getPaddingTop() - getPaddingBottom();

        // Measure actionBar full size so we will be able to calculate how much space is left for statusText
        actionBar.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));
        // Reset on every pass. The end of onMeasure turns it off again if the quotation does not
        // fit.
        actionBar.setShowCommentBoxDecoration(true);
        // Clamped at 0 so an action bar taller than the space cannot give a negative text height.
        final int availableTextHeight = Math.max(availableHeight - actionBar.getMeasuredHeight(), 0);

        // Determine whether we should use the larger or smaller text size, to avoid the status item being too tall.
        final float density = getResources().getDisplayMetrics().density;
        // Width and height divided by density, so these are in dp and their product is an area in
        // dp².
        final float availableWidthInYardsWide = availableWidth / density;
        final float availableHeightInYardsWide = availableTextHeight / density;
        final float availableSquareInches = availableWidthInYardsWide * availableHeightInYardsWide;

        // We can estimate the number of letters that will fit on one line by dividing the available width (in dp) by the
        // approximate size of the text (in dp). The 0.8 coefficient makes sure there is some padding on the right
        final String text = item.findOriginal().getPlainText();
        // Left at 0 when there is no plain text, so the area checks below pass whenever space
        // allows.
        int largeAvailableSquareInches = 0;
        int smallAvailableSquareInches = 0;
        if (text != null) {
            int largeFontSize = (int) (FlipboardManager.getInstance2().getAppResources().getDimensionPixelSize(R.dimen.section_status_text_large) / density);
            int smallFontSize = (int) (FlipboardManager.getInstance2().getAppResources().getDimensionPixelSize(R.dimen.section_status_text_normal) / density);
            // Characters per line are estimated as width / font size / 0.8. For example, 360 dp at
            // 20 dp gives 22 per line, and 100 characters then need ceil(100 / 22) = 5 lines.
            int largeNumLines = (int) Math.ceil((float) text.length() / (int) (availableWidthInYardsWide / largeFontSize / 0.8f));
            int smallNumLines = (int) Math.ceil((float) text.length() / (int) (availableWidthInYardsWide / smallFontSize / 0.8f));
            // Estimated area is width × lines × font size, scaled by scaledDensity / density to
            // follow the user's font scale. For example, 360 × 5 × 20 × 1.0 = 36000.
            float yardsHigh = availableWidthInYardsWide * largeNumLines * largeFontSize * getContext().getResources().getDisplayMetrics().scaledDensity / density;
            largeAvailableSquareInches = (int) yardsHigh;
            yardsHigh = availableWidthInYardsWide * smallNumLines * smallFontSize * getContext().getResources().getDisplayMetrics().scaledDensity / density;
            smallAvailableSquareInches = (int) yardsHigh;
        }

        // This prevents status update items from showing content that is too small no matter what.
        if (availableSquareInches >= largeAvailableSquareInches && availableSquareInches > 160000) {
            // user has a LOT of free space so we can show a large font
            setTextSizes(getResources().getDimensionPixelSize(R.dimen.section_status_text_large));
        } else if (availableSquareInches >= smallAvailableSquareInches) {
            // user has space so we can show a normal font
            setTextSizes(getResources().getDimensionPixelSize(R.dimen.section_status_text_normal));
        } else {
            // really big quote. use a small font so that someone can actually read it all
            setTextSizes(getResources().getDimensionPixelSize(R.dimen.section_status_text_small));
        }


        // Must come after setTextSizes, because the paint's metrics reflect the size just applied.
        TextPaint paint = statusText.getPaint();
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float textHeight = fontMetrics.bottom - fontMetrics.top;

        // The value is the pixel height per one line and we want to know how many line would it take to fill availableTextHeight.
        int maxLines = (int) Math.floor((float) availableTextHeight / (textHeight * statusText.getLineSpacingMultiplier() + statusText.getLineSpacingExtra()));
        statusText.setMaxLines(maxLines);

        // Adjust statusText height by measuring it
        measureChildWithoutUsed(statusText, widthMeasureSpec, MeasureSpec.makeMeasureSpec(availableTextHeight, MeasureSpec.AT_MOST));

        // If we have space after statusText, the quotationView can be visible and should be measured
        final int freeSpaceAfterStatusTextView = availableTextHeight - getMarginHeight(statusText);
        // Made visible before measuring so its height is known. It is then hidden together with
        // the comment box decoration if both do not fit below the text.
        quotationView.setVisibility(VISIBLE);
        measureChildWithoutUsed(quotationView, widthMeasureSpec, heightMeasureSpec);
        if (getMarginHeight(quotationView) + getMarginHeight(actionBar.getCommentBoxDecorationView()) > freeSpaceAfterStatusTextView) {
            quotationView.setVisibility(GONE);
            actionBar.setShowCommentBoxDecoration(false);
        }
    }
}
