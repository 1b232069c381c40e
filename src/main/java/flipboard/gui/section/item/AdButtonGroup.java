package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import ads2.ArticleOpener;

import flipboard.model.Ad;
import flipboard.service.AdManager;
import flipboard.service.Section;

/**
 * The buttons row of an ad. A tap counts as a click on the ad (its click tracking URLs are hit)
 * and opens the ad's video when it has one.
 */
public class AdButtonGroup extends LinearLayout implements View.OnClickListener {
    private Section section;
    private Ad.ButtonInfo buttonInfo;
    private List<String> clickTrackingUrls;
    private Ad ad;

    public AdButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(Section section, Ad.ButtonInfo buttonInfo, List<String> clickTrackingUrls) {
        this.section = section;
        this.buttonInfo = buttonInfo;
        this.clickTrackingUrls = clickTrackingUrls;
        setOnClickListener(this);
    }

    public void setVideoInfo(Ad ad) {
        this.ad = ad;
    }

    @Override
    public void onClick(View v) {
        if (ad == null) {
            return;
        }
        AdManager.logAdClick(clickTrackingUrls, ad);
        if (ad.video_info != null && ad.video_info.url != null) {
            ArticleOpener.openVideo(getContext(), ad.video_info, section);
        }
    }
}
