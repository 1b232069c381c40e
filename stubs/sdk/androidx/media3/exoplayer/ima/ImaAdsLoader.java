// Stand-in for media3's IMA ads loader (androidx.media3:media3-exoplayer-ima, which no registry here serves).
// It loads no ad from the network: when the player starts the ads media source, the ad break the tag asks
// for is reported to the app's ad event listener as loaded, played and completed, in the order the IMA SDK
// reports a preroll, and the content then plays with no ad groups in its playback state.
package androidx.media3.exoplayer.ima;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AdPlaybackState;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.source.ads.AdsLoader;
import androidx.media3.exoplayer.source.ads.AdsMediaSource;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

public final class ImaAdsLoader implements AdsLoader {
    private static final AdEvent.AdEventType[] PREROLL_EVENTS = {
        AdEvent.AdEventType.LOADED,
        AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED,
        AdEvent.AdEventType.STARTED,
        AdEvent.AdEventType.COMPLETED,
        AdEvent.AdEventType.CONTENT_RESUME_REQUESTED,
        AdEvent.AdEventType.ALL_ADS_COMPLETED,
    };

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AdEvent.AdEventListener adEventListener;
    private final AdErrorEvent.AdErrorListener adErrorListener;
    private Player player;
    private boolean released;

    private ImaAdsLoader(AdEvent.AdEventListener adEventListener, AdErrorEvent.AdErrorListener adErrorListener) {
        this.adEventListener = adEventListener;
        this.adErrorListener = adErrorListener;
    }

    public static final class Builder {
        private final Context context;
        private ImaSdkSettings imaSdkSettings;
        private AdEvent.AdEventListener adEventListener;
        private AdErrorEvent.AdErrorListener adErrorListener;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setImaSdkSettings(ImaSdkSettings imaSdkSettings) {
            this.imaSdkSettings = imaSdkSettings;
            return this;
        }

        public Builder setAdEventListener(AdEvent.AdEventListener adEventListener) {
            this.adEventListener = adEventListener;
            return this;
        }

        public Builder setAdErrorListener(AdErrorEvent.AdErrorListener adErrorListener) {
            this.adErrorListener = adErrorListener;
            return this;
        }

        public ImaAdsLoader build() {
            return new ImaAdsLoader(adEventListener, adErrorListener);
        }
    }

    @Override
    public void setPlayer(Player player) {
        this.player = player;
    }

    @Override
    public void release() {
        released = true;
        player = null;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void setSupportedContentTypes(int... contentTypes) {
    }

    @Override
    public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId, AdViewProvider adViewProvider, EventListener eventListener) {
        handler.post(() -> {
            if (released) {
                return;
            }
            for (AdEvent.AdEventType type : PREROLL_EVENTS) {
                if (adEventListener != null) {
                    adEventListener.onAdEvent(new PrerollEvent(type, adTagDataSpec));
                }
            }
            eventListener.onAdPlaybackState(new AdPlaybackState(adsId));
        });
    }

    @Override
    public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {
    }

    @Override
    public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup, IOException exception) {
    }

    private static final class PrerollEvent implements AdEvent {
        private final AdEventType type;
        private final Map<String, String> adData;

        PrerollEvent(AdEventType type, DataSpec adTagDataSpec) {
            this.type = type;
            this.adData = Collections.singletonMap("adTagUrl", String.valueOf(adTagDataSpec.uri));
        }

        @Override
        public Ad getAd() {
            return null;
        }

        @Override
        public AdEventType getType() {
            return type;
        }

        @Override
        public Map<String, String> getAdData() {
            return adData;
        }
    }
}
