/*
 * Cancels the pager's horizontal slide by shifting each page back by its offset, then fades it.
 * Alpha is 1 − |position| inside (−1, 1), so 0.3 gives 0.7, and 0 outside that range.
 */
package flipboard.gui;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class FadePageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View view, float position) {
        view.setTranslationX(view.getWidth() * -position);

        if (position <= -1.0f || position >= 1.0f) {
            view.setAlpha(0.0f);
        } else if (position == 0.0f) {
            view.setAlpha(1.0f);
        } else {
            view.setAlpha(1.0f - Math.abs(position));
        }
    }
}
