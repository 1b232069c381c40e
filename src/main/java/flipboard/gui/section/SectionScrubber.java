/*
 * A horizontal page scrubber that lays out a left label, a SeekBar, a right label and a busy
 * spinner in a row, centred horizontally, with each child centred vertically on the tallest one.
 * The bar's 0–10000 progress maps to page indexes 0 to pageCount − 1 in both directions.
 * setPosition turns an index into progress, and user drags in onProgressChanged are turned back
 * into an index and reported to the ScrubberListener only when it changes. drawForPage paints the
 * labels and the bar at another page onto a canvas by briefly moving the position and then
 * restoring it.
 */
package flipboard.gui.section;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.core.content.res.ResourcesCompat;

import flipboard.core.R;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLStaticTextView;

import ads2.AppRestarter;

public class SectionScrubber extends ViewGroup implements SeekBar.OnSeekBarChangeListener {
    private FLStaticTextView leftLabel;
    private int measuredChildHeight;
    /**
     * Scales the index-to-progress mapping and, in onMeasure, the bar's preferred width.
     */
    private int pageCount = 5;
    /**
     * The page index last set through setPosition or reported to the listener.
     */
    private int position;
    private FLStaticTextView rightLabel;
    private ScrubberListener scrubberListener;
    private SeekBar scrubberSeekBar;
    private FLBusyView spinnerView;

    public interface ScrubberListener {
        void onPositionChanged(int i);

        void onScrubFinished();
    }

    public SectionScrubber(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews();
    }

    private int getMaxChildHeight() {
        int iMax = 0;
        for (int childCount = getChildCount() - 1; childCount >= 0; childCount--) {
            iMax = Math.max(getChildAt(childCount).getMeasuredHeight(), iMax);
        }
        return iMax;
    }

    // Returns {top, bottom} so the view is centred within the tallest child, measured up from the bottom edge.
    private int[] computeVerticalBounds(View view, int i, int i2) {
        int[] iArr = new int[2];
        int measuredHeight = view.getMeasuredHeight();
        // For example, with a tallest child of 40, a container height of 48 and a view height of
        // 20, top = 48 − 10 − 20 = 18 and bottom = 38.
        int measuredHeight2 = (i2 - ((i - measuredHeight) / 2)) - measuredHeight;
        iArr[0] = measuredHeight2;
        iArr[1] = measuredHeight2 + measuredHeight;
        return iArr;
    }

    private void initViews() {
        inflate(getContext(), R.layout.section_scrubber, this);
        FLStaticTextView fLStaticTextView = (FLStaticTextView) findViewById(R.id.section_scrubber_left_label);
        this.leftLabel = fLStaticTextView;
        this.rightLabel = (FLStaticTextView) findViewById(R.id.section_scrubber_right_label);
        SeekBar seekBar = (SeekBar) findViewById(R.id.section_scrubber);
        this.scrubberSeekBar = seekBar;
        seekBar.setOnSeekBarChangeListener(this);
        // A fixed range of 10000 gives fine progress steps whatever the page count is. Both
        // conversions below rely on it.
        this.scrubberSeekBar.setMax(10000);
        this.spinnerView = (FLBusyView) findViewById(R.id.section_scrubber_spinner);
    }

    /**
     * Labels hidden with GONE are skipped. Each child is translated to its own position because
     * draw uses the child's local coordinates. setPosition changes progress without a user touch,
     * so the listener is not called.
     */
    public void drawForPage(Canvas canvas, int i) {
        AppRestarter.trace("SectionScrubber:drawForPage");
        if (this.leftLabel.getVisibility() != 8) {
            canvas.save();
            canvas.translate(this.leftLabel.getLeft(), this.leftLabel.getTop());
            this.leftLabel.draw(canvas);
            canvas.restore();
        }
        if (this.rightLabel.getVisibility() != 8) {
            canvas.save();
            canvas.translate(this.rightLabel.getLeft(), this.rightLabel.getTop());
            this.rightLabel.draw(canvas);
            canvas.restore();
        }
        int i2 = this.position;
        setPosition(i);
        canvas.save();
        canvas.translate(this.scrubberSeekBar.getLeft(), this.scrubberSeekBar.getTop());
        this.scrubberSeekBar.draw(canvas);
        // Restores the real position before returning, so the live bar is unaffected by the
        // temporary draw.
        setPosition(i2);
        canvas.restore();
    }

    public int getMeasuredChildHeight() {
        return this.measuredChildHeight;
    }

    @Override // android.view.View
    public boolean isOpaque() {
        return false;
    }

    @Override // android.view.ViewGroup, android.view.View
    protected void onLayout(boolean z, int i, int i2, int i3, int i4) {
        int iMax = getMaxChildHeight();
        int measuredWidth = this.spinnerView.getMeasuredWidth();
        // The row starts after one spinner width plus half the space left once two spinner widths,
        // both labels, the bar and two item spaces are subtracted. For example, with i = 0, a
        // width of 1000, a spinner of 40, labels of 100, a bar of 500 and an item space of 10, the
        // leftover is 200 and the start is 140.
        int measuredWidth2 = i + measuredWidth + ((((((i3 - i) - (measuredWidth * 2)) - (this.leftLabel.getMeasuredWidth() + this.scrubberSeekBar.getMeasuredWidth() + this.rightLabel.getMeasuredWidth() + (getResources().getDimensionPixelSize(R.dimen.item_space) * 2))) / 2)));
        if (this.leftLabel.getVisibility() != 8) {
            int[] iArrComputeVerticalBounds = computeVerticalBounds(this.leftLabel, iMax, i4 - i2);
            FLStaticTextView fLStaticTextView = this.leftLabel;
            fLStaticTextView.layout(measuredWidth2, iArrComputeVerticalBounds[0], fLStaticTextView.getMeasuredWidth() + measuredWidth2, iArrComputeVerticalBounds[1]);
        }
        int measuredWidth3 = measuredWidth2 + this.leftLabel.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.item_space);
        int[] iArrComputeVerticalBounds2 = computeVerticalBounds(this.scrubberSeekBar, iMax, i4 - i2);
        SeekBar seekBar = this.scrubberSeekBar;
        seekBar.layout(measuredWidth3, iArrComputeVerticalBounds2[0], seekBar.getMeasuredWidth() + measuredWidth3, iArrComputeVerticalBounds2[1]);
        int measuredWidth4 = measuredWidth3 + this.scrubberSeekBar.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.item_space);
        if (this.rightLabel.getVisibility() != 8) {
            int[] iArrComputeVerticalBounds3 = computeVerticalBounds(this.rightLabel, iMax, i4 - i2);
            FLStaticTextView fLStaticTextView2 = this.rightLabel;
            fLStaticTextView2.layout(measuredWidth4, iArrComputeVerticalBounds3[0], fLStaticTextView2.getMeasuredWidth() + measuredWidth4, iArrComputeVerticalBounds3[1]);
        }
        // The spinner follows the right label with only the smaller mini spacing.
        int measuredWidth5 = measuredWidth4 + this.rightLabel.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.item_space_mini);
        int[] iArrComputeVerticalBounds4 = computeVerticalBounds(this.spinnerView, iMax, i4 - i2);
        FLBusyView fLBusyView = this.spinnerView;
        fLBusyView.layout(measuredWidth5, iArrComputeVerticalBounds4[0], fLBusyView.getMeasuredWidth() + measuredWidth5, iArrComputeVerticalBounds4[1]);
    }

    @Override // android.view.View
    protected void onMeasure(int i, int i2) {
        // The labels and spinner are measured with an UNSPECIFIED spec, so they take their natural
        // size. The bar width is the smaller of dot width × pageCount and the room left over. For
        // example, a 20px dot with 5 pages gives 100 when at least 100 is free.
        int size = View.MeasureSpec.getSize(i);
        this.measuredChildHeight = 0;
        int iMakeMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
        if (this.leftLabel.getVisibility() != 8) {
            // The right label is re-measured only while the left label is visible.
            this.leftLabel.measure(iMakeMeasureSpec, iMakeMeasureSpec);
            this.rightLabel.measure(iMakeMeasureSpec, iMakeMeasureSpec);
        }
        this.spinnerView.measure(iMakeMeasureSpec, iMakeMeasureSpec);
        int measuredWidth = this.spinnerView.getMeasuredWidth();
        this.measuredChildHeight = Math.max(this.spinnerView.getMeasuredHeight(), this.rightLabel.getMeasuredHeight());
        int dimensionPixelSize = measuredWidth + (getResources().getDimensionPixelSize(R.dimen.item_space) * 2);
        int measuredWidth2 = (((size - this.leftLabel.getMeasuredWidth()) - this.rightLabel.getMeasuredWidth()) - (dimensionPixelSize * 2)) - getResources().getDimensionPixelSize(R.dimen.item_space_mini);
        // The bar's height comes from its layout params and is applied exactly. It also counts
        // toward measuredChildHeight.
        int i3 = this.scrubberSeekBar.getLayoutParams().height;
        this.measuredChildHeight = Math.max(this.measuredChildHeight, i3);
        int minimumWidth = ResourcesCompat.getDrawable(getResources(), R.drawable.scrub_graydot_single, null).getMinimumWidth() * this.pageCount;
        this.scrubberSeekBar.measure(View.MeasureSpec.makeMeasureSpec(Math.min(minimumWidth, measuredWidth2), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(i3, View.MeasureSpec.EXACTLY));
        // Takes the full offered width, and a height equal to the tallest child's measured height.
        setMeasuredDimension(size, getMaxChildHeight());
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        // Only user drags are handled, so programmatic setProgress calls from setPosition never
        // echo back to the listener.
        if (z) {
            // For example, with 5 pages and progress 6000, the index is round(4 / 10000 × 6000) =
            // round(2.4) = 2.
            int iRound = (int) Math.round((this.pageCount - 1) * 1.0d / 10000.0d * i);
            ScrubberListener scrubberListener = this.scrubberListener;
            // With no listener set, position is not updated either.
            if (scrubberListener == null || iRound == this.position) {
                return;
            }
            this.position = iRound;
            scrubberListener.onPositionChanged(iRound);
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onStopTrackingTouch(SeekBar seekBar) {
        ScrubberListener scrubberListener = this.scrubberListener;
        if (scrubberListener != null) {
            scrubberListener.onScrubFinished();
        }
    }

    public void setLeftLabelClick(View.OnClickListener onClickListener) {
        this.leftLabel.setOnClickListener(onClickListener);
    }

    /**
     * INVISIBLE rather than GONE keeps the spinner's space, so the row does not shift when loading
     * toggles.
     */
    public void setLoading(boolean z) {
        AppRestarter.trace("SectionScrubber:setLoading");
        if (z) {
            this.spinnerView.setVisibility(0);
        } else {
            this.spinnerView.setVisibility(4);
        }
    }

    /**
     * The bar's width depends on pageCount, so layout is requested, and the current index is
     * re-mapped to the new scale. For example, index 2 of 5 is progress 5000, and with 9 pages it
     * becomes 2500.
     */
    public void setNumberOfPages(int i) {
        AppRestarter.trace("SectionScrubber:setNumberOfPages");
        if (i != this.pageCount) {
            this.pageCount = i;
            this.scrubberSeekBar.requestLayout();
            setPosition(this.position);
        }
    }

    public void setPosition(int i) {
        AppRestarter.trace("SectionScrubber:setPosition");
        // For example, index 3 with 5 pages gives 3 / 4 × 10000 = 7500.
        float f = (i * 1.0f) / (this.pageCount - 1) * this.scrubberSeekBar.getMax();
        this.scrubberSeekBar.setProgress(Math.round(f));
        this.position = i;
    }

    public void setRightLabelClick(View.OnClickListener onClickListener) {
        this.rightLabel.setOnClickListener(onClickListener);
    }

    public void setScrubberListener(ScrubberListener scrubberListener) {
        this.scrubberListener = scrubberListener;
    }
}
