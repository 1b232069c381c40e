/*
 * Extends a nested-scrolling WebView so that every page load gets the app's setup. The constructor
 * turns on DOM storage and, when configured, JavaScript, and sets a customized user agent. It also
 * copies each account's stored cookies into the shared CookieManager. loadUrl hands URLs with
 * non-web schemes to another app when one can open them, moves loads onto the main thread, adds
 * app, language and Referer headers, and sets the autoplay rule for the URL's domain. Load and
 * touch calls catch NullPointerException from the platform view, log it and show a retry toast.
 * Window visibility drives pause and resume, and overscroll events go to an optional listener.
 */
package flipboard.gui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;

import androidx.collection.ArrayMap;

import app.feed.SourcedFeedItem;

import flipboard.activities.FlipboardActivity;
import flipboard.model.Cookie;
import flipboard.service.Account;
import flipboard.service.ConfigSettingHolder;
import flipboard.service.FlipboardManager;
import flipboard.util.FlipboardWebViewClient;
import flipboard.util.Logger;

import web.NestedScrollWebView;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.prefs.ViewUtils;

import referer.RefererUtils;

import text.ColorUtils;
import text.MapUtils;
import text.StringFormatter;

import okhttp3.HttpUrl;

import ads2.ErrorReporterKt;
import ads2.AppRestarter;

public class FLWebView extends NestedScrollWebView {
    private static final Logger log = Logger.create("FLWebView");

    /**
     * Schemes that are loaded in FLWebView itself.
     */
    public static final List<String> httpSchemes = MapUtils.listOf(new String[]{"javascript", "flipboard", "flipmag", "http", "https", "about", "mailto"});
    public static final List<String> marketSchemes = MapUtils.listOf(new String[]{"market", "android-app"});

    /**
     * The manager singleton is fetched once per view and used for thread checks, main-thread
     * posting and the current user's accounts.
     */
    private final FlipboardManager service = FlipboardManager.getInstance2();
    /**
     * Set only through setFlWebViewClient, so a client installed with setWebViewClient directly is
     * not returned by getFlWebViewClient.
     */
    private FlipboardWebViewClient webViewClient;
    /**
     * When non-null, loadUrl builds the Referer header from this item instead of from the URL
     * being loaded.
     */
    public SourcedFeedItem referrer;
    public OverScrollListener overScrollListener;
    /**
     * Written by onTouchEvent: set on the first pointer's down event and reset to zero on its up
     * event.
     */
    private float touchDownX;
    private float touchDownY;

    public FLWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initSettings();
    }

    /**
     * Runs once from the constructor, so the cookies copied here are already in the CookieManager
     * before any loadUrl call.
     */
    private void initSettings() {
        setWebChromeClient(new FlipboardWebChromeClient());

        WebSettings settings = getSettings();

        // JavaScript stays at the WebView default unless the remote config flag turns it on, and
        // the flag is read only at construction.
        if (ConfigSettingHolder.getConfigSetting().getEnableWebViewJavascript()) {
            settings.setJavaScriptEnabled(true);
        }

        settings.setDomStorageEnabled(true);

        // The platform default user agent is passed through AppRestarter.formatUserAgent and
        // replaced by the result; the log line below records the final value.
        settings.setUserAgentString(AppRestarter.formatUserAgent(settings.getUserAgentString()));
        settings.setNeedInitialFocus(false);

        log.info("init webview with user-agent: %s", settings.getUserAgentString());

        try {
            CookieManager cookieManager = CookieManager.getInstance();
            // Third-party cookies are allowed for this view, so embedded content from other
            // domains can send them.
            cookieManager.setAcceptThirdPartyCookies(this, true);
            for (Account account : service.getUser().accounts.values()) {
                List<Cookie> cookies = account.getCookies();
                if (cookies != null) {
                    for (Cookie cookie : cookies) {
                        String cookieName = cookie.getName();
                        String cookieValue = cookie.getValue();
                        // Each cookie becomes a "name=value" string (for example, name sid and
                        // value abc give "sid=abc") and is set for the cookie's own domain; no
                        // other cookie attributes are passed.
                        String cookieString = StringFormatter.format("%s=%s", cookieName, cookieValue);
                        cookieManager.setCookie(cookie.getDomain(), cookieString);
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure while reading accounts or setting cookies is logged and reported, and
            // the host activity is finished; the cast below requires the context to be a
            // FlipboardActivity.
            Logger.main.error(ex);
            ErrorReporterKt.logNonFatal(ex, "Error with init");
            ViewUtils.showToast(getContext(), flipboard.core.R.string.please_try_again_later);
            ((FlipboardActivity) getContext()).finish();
            // Returning here skips installing the download listener below, but the activity is
            // already finishing.
            return;
        }

        // Downloads are not handled inside the view: the URL is sent as an ACTION_VIEW intent to
        // whichever app takes it.
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                getContext().startActivity(intent);
            }
        });
    }

    private void loadDataWhenReady(final String baseUrl, final String data, final String mimeType, final String encoding, final String historyUrl, boolean usesCDN) {
        // Off the main thread, the call is re-posted through the public loadDataWithBaseURL, which
        // comes back into this method on the main thread and reaches the super call.
        if (!service.isOnMainThread()) {
            service.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    FLWebView.this.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
                }
            });
            return;
        }

        try {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        } catch (NullPointerException ex) {
            Logger.main.error(ex);
            ErrorReporterKt.logNonFatal(ex, "Error with loadDataWithBaseURL");
            ViewUtils.showToast(getContext(), flipboard.core.R.string.please_try_again_later);
        }
    }

    public void setTouchListener(final TouchListener listener) {
    }

    public interface TouchListener {
    }

    public FlipboardWebViewClient getFlWebViewClient() {
        return webViewClient;
    }

    @Override
    public void loadDataWithBaseURL(final String baseUrl, final String data, final String mimeType, final String encoding, final String historyUrl) {
        // Every data load is routed through loadDataWhenReady, so the thread hop and the error
        // handling apply to it.
        loadDataWhenReady(baseUrl, data, mimeType, encoding, historyUrl, false);
    }

    @Override
    public void loadUrl(final String url) {
        Uri uri = Uri.parse(url);

        // if we can handle the URL with another app, don't load it in the WebView
        if (!httpSchemes.contains(uri.getScheme())) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (ColorUtils.canResolveIntent(getContext(), intent)) {
                getContext().startActivity(intent);
                return;
            }
        }

        // The scheme check runs on the calling thread, and the re-posted call repeats it on the
        // main thread before loading.
        if (!service.isOnMainThread()) {
            service.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    FLWebView.this.loadUrl(url);
                }
            });
            return;
        }

        Map<String, String> additionalHeaders = new ArrayMap<>();
        // The header value joins user agent, device model and OS version with hyphens; for
        // example, A, M and V give "A-M-V".
        String value = StringFormatter.format("%s-%s-%s",
                FlipboardManager.getInstance2().getUserAgent(),
                FlipboardManager.getInstance2().getDeviceModel(),
                FlipboardManager.getInstance2().getOsVersion());
        additionalHeaders.put("X-Flipboard-App", value);
        // Locale.toString gives the underscore form, so a US English locale sends "en_US" rather
        // than a hyphenated language tag.
        additionalHeaders.put("Accept-Language", Locale.getDefault().toString());

        HttpUrl httpUrl = HttpUrl.parse(url);
        WebSettings webSettings = getSettings();
        // Autoplay without a gesture is allowed only when the URL parses and its topPrivateDomain() value is in
        // the config allow list. This changes the shared settings, so it stays in effect until the
        // next loadUrl.
        webSettings.setMediaPlaybackRequiresUserGesture(httpUrl == null || !ConfigSettingHolder.getConfigSetting().getDomainsToAllowAutoPlayInWebView().contains(httpUrl.topPrivateDomain()));

        try {
            // A set referrer item takes precedence; otherwise the Referer is derived from the
            // target URL itself.
            if (referrer != null) {
                additionalHeaders.put("Referer", RefererUtils.forItem(referrer));
            } else {
                additionalHeaders.put("Referer", RefererUtils.forUrl(url));
            }
            super.loadUrl(url, additionalHeaders);
        } catch (NullPointerException ex) {
            log.error(ex);
            ErrorReporterKt.logNonFatal(ex, "Error with loadUrl");
            ViewUtils.showToast(getContext(), flipboard.core.R.string.please_try_again_later);
        }
        // Focus is requested after every main-thread load attempt, including one that failed with
        // the caught exception.
        requestFocus();
    }

    @Override
    protected void onOverScrolled(int arg0, int arg1, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(arg0, arg1, clampedX, clampedY);
        // The listener is told only after the superclass has handled the overscroll; with no
        // listener, only the superclass handling applies.
        if (overScrollListener != null) {
            overScrollListener.onOverScrolled2(arg0, arg1, clampedX, clampedY);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Records where a touch starts: the raw screen Y and the current vertical scroll go into
        // the two fields, and both reset to 0 when the gesture ends.
        if (event.getActionIndex() == 0) {
            switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getRawY();
                touchDownY = getScrollY();
                break;
            case MotionEvent.ACTION_UP:
                touchDownX = 0;
                touchDownY = 0;
                break;
            }
        }
        try {
            return super.onTouchEvent(event);
        } catch (NullPointerException ex) {
            Logger.main.error(ex);
            return true;
        }
    }

    @Override
    public void onWindowVisibilityChanged(final int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // INVISIBLE leaves the view as it is; only GONE pauses and only VISIBLE resumes.
        if (visibility == View.GONE) {
            onPause();
            log.info("visibility GONE, pausing FLWebView");
        } else if (visibility == View.VISIBLE) {
            onResume();
            log.info("visibility VISIBILE, resuming FLWebView");
        }
    }

    public void setFlWebViewClient(FlipboardWebViewClient client) {
        // Use this instead of setWebViewClient so that getFlWebViewClient returns the installed
        // client.
        super.setWebViewClient(client);
        webViewClient = client;
    }

    @Override
    public void stopLoading() {
        // Records a breadcrumb through AppRestarter.log before the platform stop.
        AppRestarter.log("FLWebView:stopLoading");
        super.stopLoading();
    }

    public interface OverScrollListener {
        /**
         * Receives the same scroll values and clamp flags as onOverScrolled, after the superclass
         * has handled them.
         */
        void onOverScrolled2(int arg0, int arg1, boolean clampedX, boolean clampedY);
    }
}
