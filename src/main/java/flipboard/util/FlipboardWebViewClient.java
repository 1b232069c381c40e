/*
 * Drives an article WebView: it measures how long pages take to load (minus time spent paused),
 * serves some requests from local caches, and routes links that are not ordinary web pages to
 * other apps, the in-app URL handler or a chooser. A measurement starts in onPageFinished once an
 * external page finishes loading after the auto-navigate phase, and ends at the next fully loaded
 * page, with markPaused and markResumed shifting the start time. The autoNavigate flag starts true
 * and is cleared by the first finished page that is not an adjust.com redirect; while it holds,
 * links handed to other apps also close the screen. Listener callbacks report page starts,
 * readiness and each recorded duration.
 */
package flipboard.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import flipboard.activities.FlipboardActivity;
import flipboard.core.R;
import flipboard.gui.FLWebView;
import flipboard.json.JsonUtils;
import flipboard.model.FeedItem;
import flipboard.service.ConfigSettingHolder;
import flipboard.service.FeedItemUtils;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;

import java.io.ByteArrayInputStream;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.MediaType;

import ads2.ArticleOpener;
import ads2.ErrorReporterKt;

import app.prefs.ViewUtils;

import text.ColorUtils;

public class FlipboardWebViewClient extends WebViewClient {
    /**
     * Named logger used for pause durations and load errors.
     */
    public static final Logger log = Logger.create("FLWebViewClient");
    private static final Pattern videoPattern = Pattern.compile("(.*youtube.com/watch\\?v=.*)|(.*vimeo.com/.*\\d+)");
    /**
     * True when the current user's uid is in the configured debug users; it adds Crashlytics
     * breadcrumbs and turns off cache-served responses.
     */
    private final boolean debugMode;
    protected Context context;
    private final FeedItem item;
    private WebPageListener listener;
    /**
     * Stays true only while every finished page has been an adjust.com redirect; once cleared it
     * is never set again.
     */
    private boolean autoNavigate = true;
    /**
     * -1 means no load is being timed.
     */
    private long loadStartTime = -1;
    /**
     * Sum of every duration recorded in onPageFinished.
     */
    private long totalLoadTime = 0;
    /**
     * -1 means not paused.
     */
    private long pauseStart = -1;
    /**
     * The public constructor always passes true.
     */
    private boolean showErrors;
    private String sourceName;
    // Informs whether a page, especially an AMP article is allowed to use preloaded content (instead of using the network)
    private final boolean allowPreloaded;
    // Informs whether images are allowed to be stored on device locally
    private final boolean allowImageSharing;

    public FlipboardWebViewClient(Context context, String sourceName, FeedItem item) {
        this(context, sourceName, item, true);
    }

    /**
     * Returns null when there is no content type or it has no charset parameter.
     */
    private static String getCharsetName(MediaType contentType) {
        if (contentType != null) {
            Charset charset = contentType.charset();
            if (charset != null) {
                return charset.name();
            }
        }
        return null;
    }

    /**
     * Joins type and subtype, e.g. "image/png"; returns only the type if the subtype is missing,
     * and null with no content type.
     */
    private static String getMimeType(MediaType contentType) {
        if (contentType != null) {
            String type = contentType.type();
            String subtype = contentType.subtype();
            if (type != null && subtype != null) {
                return type + "/" + subtype;
            }
            return type;
        }
        return null;
    }

    /**
     * Uses the "from" query parameter, e.g. "?from=briefing" gives "briefing"; a missing or empty
     * value falls back to "articleDetailView".
     */
    private static String getFromParam(Uri uri) {
        if (uri != null) {
            String from = uri.getQueryParameter("from");
            if (!TextUtils.isEmpty(from)) {
                return from;
            }
        }

        return "articleDetailView";
    }

    /**
     * True when the view's original URL matches none of the item's open, source or AMP URLs; false
     * when there is no item or no original URL.
     */
    private boolean isExternalPage(WebView webView) {
        String originalUrl = webView.getOriginalUrl();
        return originalUrl != null && item != null && !originalUrl.equals(item.getOpenURL()) && !originalUrl.equals(item.getSourceURL()) && !originalUrl.equals(item.getSourceAMPURL());
    }

    private static boolean isImageUrl(HttpUrl url) {
        // Checks only the encoded path, so a query string is ignored: "/p/photo.jpg?w=200" counts
        // as an image, "/p/photo.webp" does not.
        String part = url.encodedPath();
        return (part.endsWith("jpg") || part.endsWith("jpeg") || part.endsWith("png") || part.endsWith("gif"));
    }

    /**
     * Images come from the image loader, everything else from the response cache; a response is
     * built only for a non-empty body with a known MIME type, otherwise null lets the WebView
     * fetch it itself.
     */
    private WebResourceResponse buildResponse(HttpUrl httpUrl) {
        byte[] body;
        String mimeType;
        String encoding;
        Pair<byte[], MediaType> responseFields;
        if (isImageUrl(httpUrl)) {
            responseFields = ImageLoader.create(context).load(httpUrl.toString()).getBytes();
        } else {
            responseFields = ResponseCache.getBytes(httpUrl.toString());
        }
        if (responseFields != null) {
            body = responseFields.first;
            mimeType = getMimeType(responseFields.second);
            encoding = getCharsetName(responseFields.second);
        } else {
            body = null;
            mimeType = null;
            encoding = null;
        }

        if (body != null && mimeType != null) {
            long length = body.length;
            if (length > 0) {
                AtomicInteger requests;
                AtomicLong bytes;
                // Counts the served response by kind: a 2,048-byte "image/png" adds 1 to the image
                // request count and 2,048 to the image byte count.
                if (mimeType.startsWith("image")) {
                    requests = FeedItemUtils.imageRequestCount;
                    bytes = FeedItemUtils.imageByteCount;
                } else {
                    requests = FeedItemUtils.otherRequestCount;
                    bytes = FeedItemUtils.otherByteCount;
                }
                requests.incrementAndGet();
                bytes.addAndGet(length);
                return new WebResourceResponse(mimeType, encoding, new ByteArrayInputStream(body));
            }
        }

        return null;
    }

    public interface WebPageListener {
        void onLoadTimeRecorded(long loadTimeDurationMills);

        void onPageReady();

        void onPageStart(String url, boolean isFlipboardData);

        void onVisibilityChanged(boolean visible);
    }

    public long getLoadTime() {
        return this.totalLoadTime;
    }

    public void markPaused() {
        this.pauseStart = System.currentTimeMillis();
    }

    /**
     * Shifts the start forward by the pause: started at 1,000, paused at 4,000, resumed at 7,000
     * gives a start of 4,000, so finishing at 9,000 records 5,000 ms of active time rather than
     * 8,000.
     */
    public void markResumed() {
        if (this.pauseStart >= 0) {
            long pauseDuration = System.currentTimeMillis() - this.pauseStart;
            log.info("Site was paused for: %s ms", Long.valueOf(pauseDuration));
            this.loadStartTime += pauseDuration;
            this.pauseStart = -1L;
        }
    }

    public void navigateBack() {
        ((FlipboardActivity) this.context).navigateBack();
    }

    /**
     * The sign-out host is handled here; anything else goes to the shared URL handler with the
     * page's "from" value.
     */
    protected boolean handleFlipboardUrl(String host, Uri uri, WebView view) {
        if ("request-app-sign-out".equals(host)) {
            FlipboardManager.getInstance().logOutWithScreen((FlipboardActivity) this.context);
            return true;
        }
        return FlipboardUrlHandler.handle(this.context, uri, getFromParam(uri), null, null);
    }

    public void setListener(WebPageListener listener) {
        this.listener = listener;
    }

    @Override // android.webkit.WebViewClient
    public void onLoadResource(WebView view, String s) {
        super.onLoadResource(view, s);
        // Every resource the page loads is reported to the network manager.
        FlipboardManager.getInstance().getNetworkManager().trackRequest(s);
    }

    @Override // android.webkit.WebViewClient
    public void onPageFinished(WebView view, String url) {
        // A running measurement ends only when the page is fully loaded and an item is set.
        if (this.loadStartTime > -1 && this.item != null && view.getProgress() == 100) {
            long duration = System.currentTimeMillis() - this.loadStartTime;
            this.totalLoadTime += duration;
            WebPageListener webPageListener = this.listener;
            if (webPageListener != null) {
                webPageListener.onLoadTimeRecorded(duration);
            }
            this.loadStartTime = -1L;
        }
        // Timing of the next load starts once an external page finishes after the auto-navigate
        // phase.
        if (!this.autoNavigate && isExternalPage(view) && view.getProgress() == 100) {
            WebPageListener webPageListener2 = this.listener;
            if (webPageListener2 != null) {
                webPageListener2.onPageReady();
            }
            this.loadStartTime = System.currentTimeMillis();
        }
        HttpUrl parsedUrl = HttpUrl.parse(url);
        this.autoNavigate = Boolean.valueOf(parsedUrl != null && "adjust.com".equals(parsedUrl.topPrivateDomain()) && (parsedUrl.queryParameterNames().contains("deep_link") || parsedUrl.queryParameterNames().contains("redirect"))).booleanValue() & this.autoNavigate;
        if (this.debugMode) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient - onPageFinished - Url: %s", url));
        }
    }

    @Override // android.webkit.WebViewClient
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        FlipboardManager.getInstance().getNetworkManager().trackRequest(url);
        WebPageListener webPageListener = this.listener;
        if (webPageListener != null) {
            // isFlipboardData is true when the page is one of the item's own URLs.
            webPageListener.onPageStart(url, !isExternalPage(view));
        }
        if (this.debugMode) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient - onPageStarted - Url: %s", url));
        }
    }

    @Override // android.webkit.WebViewClient
    @TargetApi(23)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        int errorCode = error.getErrorCode();
        String description = error.getDescription().toString();
        String failingUrl = request.getUrl().toString();
        log.info("Error code: %d - %s - %s", Integer.valueOf(errorCode), description, failingUrl);
        if (this.debugMode) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient onReceivedError: %d Description: %s", Integer.valueOf(errorCode), description));
        }
        // Only a failure of the main page URL, not of a sub-resource, blanks the view and shows an
        // offline or try-later message.
        if (this.showErrors && failingUrl.equals(view.getUrl())) {
            view.loadUrl("about:blank");
            if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                ViewUtils.showMessage(this.context, R.string.network_not_available);
            } else {
                ViewUtils.showMessage(this.context, R.string.please_try_again_later);
            }
        }
    }

    @Override // android.webkit.WebViewClient
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        if (this.debugMode) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient onReceivedHttpError: %s", errorResponse.getReasonPhrase()));
        }
    }

    @Override // android.webkit.WebViewClient
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
        if (this.debugMode) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient onReceivedSslError: %s", error.toString()));
        }
    }

    @Override // android.webkit.WebViewClient
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String requestUrl = request.getUrl().toString();
        HttpUrl httpUrl;
        try {
            httpUrl = HttpUrl.parse(requestUrl);
        } catch (Throwable t) {
            ErrorReporterKt.logNonFatal(t, null);
            httpUrl = null;
        }

        boolean shouldUseNativeResponse = false;
        boolean userIsOffline = !FlipboardManager.getInstance().getNetworkManager().isOnline();
        // Images may come from the local caches only when sharing image data is allowed
        shouldUseNativeResponse |= allowImageSharing && httpUrl != null && isImageUrl(httpUrl);
        if (userIsOffline || allowPreloaded || shouldUseNativeResponse) {
            // Only try to return a custom response in case the page/config allows it, or the user is offline
            WebResourceResponse response = null;
            // Debug mode always skips the caches, so pages load from the network.
            if (!debugMode && httpUrl != null) {
                try {
                    // Try to build the response from the local caches
                    response = buildResponse(httpUrl);
                } catch (Throwable t) {
                    ErrorReporterKt.logNonFatal(t, null);
                }
            }

            // A cache miss or an exception falls back to the default handling.
            return response != null ? response : super.shouldInterceptRequest(view, requestUrl);
        } else {
            return super.shouldInterceptRequest(view, requestUrl);
        }
    }

    @Override // android.webkit.WebViewClient
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true cancels the load, so file URLs are never opened.
        if (url.startsWith("file://")) {
            return true;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (!FLWebView.httpSchemes.contains(scheme)) {
            if ("intent".equals(scheme)) {
                try {
                    // Flag 1 is Intent.URI_INTENT_SCHEME; clearing the component and selector and
                    // adding BROWSABLE limits the launch to activities that accept browsable
                    // intents.
                    Intent intent = Intent.parseUri(url, 1);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    if (!ColorUtils.canResolve(this.context, intent)) {
                        // When no app can handle the intent, its browser_fallback_url extra, if
                        // present, is loaded in this view instead.
                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        if (fallbackUrl != null) {
                            view.loadUrl(fallbackUrl);
                            return true;
                        }
                    } else {
                        this.context.startActivity(intent);
                    }
                } catch (URISyntaxException e) {
                    Logger.mainLogger.error(e);
                    ViewUtils.showMessage(this.context, R.string.activity_to_resolve_intent_not_found);
                }
            } else if (FLWebView.marketSchemes.contains(scheme)) {
                ColorUtils.openUri(this.context, uri);
            } else {
                // Any other non-web scheme is swallowed.
                return true;
            }
            // While only redirect pages have finished, handing a link to another app also leaves
            // this screen.
            if (this.autoNavigate) {
                navigateBack();
                return true;
            }
            return true;
        }
        boolean fromNotification = url.startsWith("flipboard:");
        if (fromNotification) {
            // Strips the 10-character "flipboard:" prefix, so "flipboard:request-app-sign-out"
            // yields the host "request-app-sign-out".
            handleFlipboardUrl(url.substring(10), uri, view);
            return true;
        } else if (url.startsWith("mailto:")) {
            // Mail links open through ACTION_SENDTO; with no mail app a message is shown only when
            // errors are enabled.
            Intent intent2 = new Intent("android.intent.action.SENDTO");
            intent2.setType("text/html");
            intent2.setData(Uri.parse(url));
            if (ColorUtils.canResolve(this.context, intent2)) {
                this.context.startActivity(intent2);
            } else if (this.showErrors) {
                ViewUtils.showMessage(this.context, R.string.activity_to_resolve_email_intent_not_found);
            }
            return true;
        } else if (FlipboardUrlHandler.handle(this.context, uri, "detail", null, null)) {
            return true;
        } else {
            // Video links open through ArticleOpener with the item's section ID, or null when
            // there is no item.
            if (videoPattern.matcher(url).find()) {
                String sectionId = null;
                if (this.item != null) {
                    sectionId = this.item.getSectionID();
                }
                ArticleOpener.open(this.context, sectionId, null, null, url, "detail", false, false, null);
                return true;
            }
            // Offers the URL to other apps, excluding the configured blacklist; a null chooser
            // returns false so the WebView loads the URL itself.
            Intent progressIntent = ColorUtils.createChooserIntent(this.context, url, FlipboardManager.getInstance().getApplicationContext().getString(R.string.view_with_app), ConfigSettingHolder.getConfigSetting().getWebViewAppIntentBlacklist());
            if (progressIntent != null) {
                try {
                    this.context.startActivity(progressIntent);
                    if (this.autoNavigate) {
                        navigateBack();
                        return true;
                    }
                    return true;
                } catch (Exception e3) {
                    e3.printStackTrace();
                    // If the launch throws, the WebView loads the URL itself.
                    return false;
                }
            }
            return false;
        }
    }

    private FlipboardWebViewClient(Context c, String sourceName, FeedItem item, boolean showErrors) {
        // The debug-user list and the cache flags come from the config setting at construction
        // time and are not refreshed later.
        List<String> debugUsers = ConfigSettingHolder.getConfigSetting().getDebugUsers();
        this.debugMode = debugUsers.contains(FlipboardManager.getInstance().getUser().uid);
        this.context = c;
        this.showErrors = showErrors;
        this.sourceName = sourceName;
        this.item = item;
        this.allowPreloaded = ConfigSettingHolder.getConfigSetting().getAllowUsingPreloadedArticleContent();
        this.allowImageSharing = ConfigSettingHolder.getConfigSetting().getAllowSharingImageData();
        if (this.debugMode) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient - constructor - item: %s", JsonUtils.toJson(item)));
        }
    }
}
