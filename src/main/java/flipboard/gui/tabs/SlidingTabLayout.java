/*
 * A horizontally scrolling tab bar kept in step with a ViewPager. setViewPager clears the strip,
 * stores the mode, pager and adapter, installs a page listener, and builds one icon or text tab
 * per adapter page, recording each page's badge count in the strip. As the pager scrolls, the
 * listener moves the strip's indicator and scrolls the bar so the active tab stays near the left
 * edge. Tapping a tab changes the pager's page. The strip's iconViews, textViews and badgeCounts
 * are filled here and read by the strip's drawing code.
 */
package flipboard.gui.tabs;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import app.prefs.ViewUtils;
import pager.TabPagerAdapter;
import flipboard.core.R;
import flipboard.gui.SplitColorTextView;
import flipboard.service.FlipboardManager;
import text.ColorUtils2;

public class SlidingTabLayout extends HorizontalScrollView {
    /**
     * The style fields below are handed to the strip only in the constructor; later writes affect
     * only tabs created afterwards (textSize) or nothing already built.
     */
    public String fontStyle;
    public boolean hideBottomBorder;
    public int selectedIndicatorColor;
    public int selectedTextColor;
    /**
     * -1 selects the 12-unit default in createTextTab; any other value is applied as a raw size in
     * unit 0.
     */
    public int textSize;
    public int unselectedTextColor;
    private Typeface tabTypeface;
    TabPagerAdapter pagerAdapter;
    final TabStrip tabStrip;
    ViewPager viewPager;
    /**
     * 0 builds icon tabs and 1 builds text tabs; it starts at 1 and is replaced by each
     * setViewPager call.
     */
    private int tabMode;
    /**
     * Gap left to the left of a non-first selected tab when scrolling.
     */
    private int scrollOffset;

    public static class NoOpPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        tabTypeface = Typeface.DEFAULT_BOLD;
        tabMode = 1;
        fontStyle = "normal";
        textSize = -1;
        selectedTextColor = ViewUtils.getColor(getContext(), R.color.brand_red);
        unselectedTextColor =  ViewUtils.getColor(getContext(), R.color.nav_gray);
        selectedIndicatorColor = ViewUtils.getColor(getContext(), R.color.brand_red);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        // 24 dp in pixels; for example, density 2 gives a 48 px gap.
        scrollOffset = (int) (24.0f * getResources().getDisplayMetrics().density);
        this.tabStrip = new TabStrip(context);
        this.tabStrip.setGravity(16);

        // The strip fills this scroll view, and setFillViewport(true) above stretches it to at
        // least the viewport width.
        addView(this.tabStrip, -1, -1);
        // Replaces the bold default from above with the font named by fontStyle, which is always
        // "normal" at this point.
        tabTypeface = FlipboardManager.getInstance2().getFontByName(fontStyle);
        this.tabStrip.setSelectedColor(this.selectedTextColor);
        this.tabStrip.setUnselectedColor(this.unselectedTextColor);
        // hideBottomBorder still holds its default false here.
        this.tabStrip.setHideBottomBorder(this.hideBottomBorder);
        // A single color, so every tab's indicator is drawn in brand red.
        setSelectedIndicatorColors(selectedIndicatorColor);
    }

    private ImageView createIconTab(Context context) {
        ImageView iconView = new ImageView(context);
        // Icon tabs wrap their width and fill the strip's height.
        iconView.setLayoutParams(new FrameLayout.LayoutParams(-2, -1));
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iconView.setBackgroundResource(R.drawable.rich_item_grey_selector);
        return iconView;
    }

    private SplitColorTextView createTextTab(Context context) {
        SplitColorTextView textView = new SplitColorTextView(context);
        textView.setGravity(17);
        // A size set before the tabs are built affects them; a later change does not restyle
        // existing tabs.
        if (this.textSize == -1) {
            textView.setTextSizeInUnits(2, 12);
        } else {
            textView.setTextSizeInUnits(0, this.textSize);
        }
        textView.setTypeface(this.tabTypeface);
        textView.setTextColor(ViewUtils.getColor(getContext(), R.color.text_black));
        textView.setBackgroundResource(R.drawable.rich_item_grey_selector);
        textView.setLines(1);
        textView.setAllCaps(true);
        textView.setLayoutParams(new LinearLayout.LayoutParams(-2, -1));
        int paddingSides = getResources().getDimensionPixelSize(R.dimen.item_space_mini);
        textView.setPadding(paddingSides, 0, paddingSides, 0);
        return textView;
    }

    private void populateTabs() {
        TabClickListener listener = new TabClickListener();
        // Builds one tab per adapter page, in page order. That order makes child index, iconViews
        // or textViews index and badge key all equal the page position, which TabStrip relies on.
        for (int count = 0; count < this.pagerAdapter.getCount(); count++) {
            View view = null;
            if (this.tabMode == 0) {
                ImageView iconTab = createIconTab(getContext());
                view = iconTab;
                iconTab.setImageResource(this.pagerAdapter.getTabIcon(count));
                // Every icon starts gray; TabStrip swaps in the selected filter when
                // setScrollPosition runs.
                iconTab.setColorFilter(ColorUtils2.createColorFilterForResource(getContext(), R.color.nav_gray));
                this.tabStrip.iconViews.add(iconTab);
            } else if (this.tabMode == 1) {
                SplitColorTextView textTab = createTextTab(getContext());
                view = textTab;
                textTab.setText(this.pagerAdapter.getTabTitle(count));
                this.tabStrip.textViews.add(textTab);
            }
            view.setOnClickListener(listener);
            // Both modes use the page title as the content description, so icon tabs still get a
            // spoken label.
            view.setContentDescription(this.pagerAdapter.getTabTitle(count));
            this.tabStrip.addView(view);
            // Seeds the badge for each page; onPageSelected later refreshes only the selected
            // page's count.
            this.tabStrip.badgeCounts.put(count, this.pagerAdapter.getBadgeCount(count));
        }
    }

    /**
     * The target is the tab's left edge plus the in-progress offset, less scrollOffset unless this
     * is the first tab at rest, which stays flush left. For example, tab 2 with left 300, offset 0
     * and scrollOffset 48 scrolls to 252. Out-of-range indexes are ignored.
     */
    void scrollToTab(int tabIndex, int tabOffset) {
        int tabCount = this.tabStrip.getChildCount();
        if (tabCount != 0 && tabIndex >= 0 && tabIndex < tabCount) {
            View selectedChild = this.tabStrip.getChildAt(tabIndex);
            if (selectedChild != null) {
                int targetScrollX = selectedChild.getLeft() + tabOffset;
                if (tabIndex > 0 || tabOffset > 0) {
                    targetScrollX -= this.scrollOffset;
                }
                scrollTo(targetScrollX, 0);
            }
        }
    }

    public void setOnPageChangeListener(NoOpPageChangeListener listener) {
    }

    public void setSelectedIndicatorColors(int... colors) {
        this.tabStrip.setIndicatorColors(colors);
    }

    public void setViewPager(int tabMode, ViewPager viewPager, TabPagerAdapter pagerAdapter) {
        // Clears the old tab views first, so each call rebuilds the tabs from the new adapter.
        this.tabStrip.removeAllViews();
        this.tabMode = tabMode;
        this.viewPager = viewPager;
        this.pagerAdapter = pagerAdapter;
        if (viewPager != null) {
            // ViewPager keeps one listener through this setter, so any earlier one set this way is
            // replaced.
            viewPager.setOnPageChangeListener(new PageChangeListener());
            populateTabs();
        }
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restores the bar's scroll to the pager's current page when the view is attached, with no
        // partial offset.
        if (this.viewPager != null) {
            scrollToTab(this.viewPager.getCurrentItem(), 0);
        }
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Last state reported by the pager; 0 is ViewPager's idle state.
         */
        private int scrollState;

        PageChangeListener() {
        }

        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabCount = SlidingTabLayout.this.tabStrip.getChildCount();
            // Ignores callbacks for positions with no tab.
            if (tabCount != 0 && position >= 0 && position < tabCount) {
                SlidingTabLayout.this.tabStrip.setScrollPosition(position, positionOffset);
                View selectedTitle = SlidingTabLayout.this.tabStrip.getChildAt(position);
                // The scroll follows the drag; for example, a 200 px tab at offset 0.25 adds 50
                // px.
                SlidingTabLayout.this.scrollToTab(position, selectedTitle != null ? (int) (selectedTitle.getWidth() * positionOffset) : 0);
            }
        }

        @Override
        public final void onPageScrollStateChanged(int state) {
            this.scrollState = state;
        }

        @Override
        public final void onPageSelected(int position) {
            // While a drag or settle is under way, onPageScrolled already moves the indicator, so
            // the jump here is only needed for a selection made while idle.
            if (this.scrollState == 0) {
                SlidingTabLayout.this.tabStrip.setScrollPosition(position, 0.0f);
                SlidingTabLayout.this.scrollToTab(position, 0);
            }
            TabStrip tabStrip = SlidingTabLayout.this.tabStrip;
            // Re-reads the badge count from the adapter each time a page is selected; the strip
            // redraws only if the count changed.
            tabStrip.setBadgeCount(position, SlidingTabLayout.this.pagerAdapter.getBadgeCount(position));
        }
    }

    class TabClickListener implements OnClickListener {
        TabClickListener() {
        }

        public final void onClick(View v) {
            // Finds the index of the tapped child; tapping the tab of the current page does
            // nothing.
            for (int i = 0; i < SlidingTabLayout.this.tabStrip.getChildCount(); i++) {
                if (v == SlidingTabLayout.this.tabStrip.getChildAt(i)) {
                    if (SlidingTabLayout.this.viewPager.getCurrentItem() != i) {
                        SlidingTabLayout.this.viewPager.setCurrentItem(i);
                        return;
                    }
                    return;
                }
            }
        }
    }
}
