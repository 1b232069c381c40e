/*
 * A WebChromeClient that routes links and popup windows opened by web content. It suppresses
 * JavaScript alert, confirm and prompt dialogs from pages outside flipboard.com and its
 * subdomains, logging a usage event for each one it blocks. It also dismisses fullscreen custom
 * views at once, supplies a fallback video poster, and sends console errors to Crashlytics for
 * debug users. onCreateWindow passes hyperlinks straight to openUrl. For real popups it gives the
 * WebView a throwaway WebView whose first navigation is forwarded to openLink and then destroyed.
 */
package flipboard.gui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import flipboard.abtest.RemoteConfigFlags;
import flipboard.core.R;
import flipboard.model.FeedItem;
import flipboard.service.ConfigSettingHolder;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.toolbox.usage.UsageEvent;
import text.ColorUtils;
import app.prefs.ViewUtils;

public class FlipboardWebChromeClient extends WebChromeClient {

    private String baseUrl;
    private FeedItem feedItem;

    /**
     * The public constructor sets both the base URL and the feed item to null.
     */
    public FlipboardWebChromeClient() {
        this(null, null);
    }

    protected FlipboardWebChromeClient(String baseUrl, FeedItem feedItem) {
        this.feedItem = feedItem;
        this.baseUrl = baseUrl;
    }

    private void openUrl(final String url, final Context context, WebView webView) {
        // With the remote flag on, mailto links go to an email app or show a toast, and other URLs
        // go to the app's URL handler, loading in this web view only when the handler declines.
        // With the flag off, the URL goes to any app that can view it and is dropped silently if
        // none can.
        if (RemoteConfigFlags.isOpenPopupInOriginalWebView()) {
            if (url.startsWith("mailto:")) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse(url));
                // The resolve check comes first because startActivity throws when no activity
                // matches the intent.
                if (ColorUtils.canResolveIntent(context, emailIntent)) {
                    context.startActivity(emailIntent);
                } else {
                    ViewUtils.showToast(context, R.string.activity_to_resolve_email_intent_not_found);
                }
            } else if (!FlipboardUrlHandler.handleUrl(context, Uri.parse(url), "articleDetailView", null, null)) {
                // Open link in same web view
                webView.loadUrl(url);
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (ColorUtils.canResolveIntent(context, intent)) {
                context.startActivity(intent);
            }
        }
    }

    /**
     * Static entry point that lets the anonymous WebViewClient in onCreateWindow reach the private
     * openUrl of a given instance.
     */
    static void openLink(FlipboardWebChromeClient chromeClient, String url, Context context, WebView webView) {
        chromeClient.openUrl(url, context, webView);
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        Bitmap poster = super.getDefaultVideoPoster();

        // if no poster is specified, fall back to the play icon
        if (poster == null) {
            // Decodes the play icon from the app's resources.
            poster = BitmapFactory.decodeResource(FlipboardManager.getInstance().getResources(), R.drawable.icon_play_down);
        }
        return poster;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Only log errors for debug users
        if ((consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR)
                && ConfigSettingHolder.getConfigSetting().getDebugUsers().contains(FlipboardManager.getInstance().getUser().uid)) {
            FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
            firebaseCrashlytics.log(String.format("FLWebChromeClient - onConsoleMessage - %s", consoleMessage.message()));
        }
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        WebView.HitTestResult hitTestResult = view.getHitTestResult();

        if (hitTestResult != null) {
            // If the hitTestResult gives us an extra url, then there was a hyperlink instead of a popup window or dialog so we open it directly
            String url = hitTestResult.getExtra();
            // A non-null extra means a link was tapped, so it is opened directly and no window is
            // created.
            if (url != null) {
                openUrl(url, view.getContext(), view);
                return true;
            }

            // Otherwise we must have an actual wished-for dialog
            WebView actionTrackerView = new WebView(view.getContext());
            actionTrackerView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView popupView, String url) {
                    // Routes through the original view and its context, not popupView, so the link
                    // follows openUrl's rules as if tapped in the page. The popup is destroyed
                    // once it has passed on its first URL.
                    openLink(FlipboardWebChromeClient.this, url, view.getContext(), view);
                    popupView.destroy();
                    return true;
                }
            });
            // The WebView API puts a WebViewTransport in the message, and sending the message back
            // completes the window creation with the throwaway view.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;

            transport.setWebView(actionTrackerView);
            resultMsg.sendToTarget();
            return true;
        }

        // Without a hit test result, no window is created.
        return false;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Pages on flipboard.com or its subdomains get the default dialog handling.
        if (isFlipboardHost(url)) {
            return super.onJsAlert(view, url, message, result);
        }
        reportBlockedAlert(url, "alert");
        // Cancelling gives the page's script a dismissed result, and returning true tells the
        // WebView the dialog was handled.
        result.cancel();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        if (isFlipboardHost(url)) {
            return super.onJsConfirm(view, url, message, result);
        }
        reportBlockedAlert(url, "confirm");
        result.cancel();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        if (isFlipboardHost(url)) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
        reportBlockedAlert(url, "prompt");
        result.cancel();
        return true;
    }

    @Override
    public void onShowCustomView(View view, final CustomViewCallback callback) {
        // The default handling runs first, then the callback hides the custom view straight away.
        super.onShowCustomView(view, callback);

        // Immediately dismiss the custom view
        callback.onCustomViewHidden();
    }

    private static boolean isFlipboardHost(String url) {
        if (url != null) {
            String host = Uri.parse(url).getHost();
            // The leading dot in the suffix check stops a host such as notflipboard.com from
            // matching.
            if (host != null && (host.equals("flipboard.com") || host.endsWith(".flipboard.com"))) {
                return true;
            }
        }
        return false;
    }

    private static void reportBlockedAlert(String url, String displayStyle) {
        if (url != null) {
            url = url.split("\\?")[0];
        }

        UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.block, UsageEvent.EventCategory.alert);
        usageEvent.set(UsageEvent.CommonEventData.url, url);
        usageEvent.set(UsageEvent.CommonEventData.display_style, displayStyle);
        usageEvent.submit();
    }
}
