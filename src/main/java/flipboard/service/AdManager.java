/*
 * Decides when a section feed asks for its next ad, fetches it from Flint or straight from DFP,
 * and hands each loaded ad to the feed through a callback. The feed calls reset first, then
 * onPageLanded on every page change, and getNextAd or isNextAdReady when it builds upcoming pages.
 * These methods share one set of counters: the last ad page, the pages shown since the last ad,
 * the queued next ad, the unseen native ad and the request in flight. Each loaded ad passes
 * through the observer from createAdObserver, which either queues it or reports it as unplaced.
 * Static helpers report impressions, clicks and metrics through tracking URLs, usage events,
 * Firebase Analytics and Flint.
 */
package flipboard.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import flipboard.activities.FlipboardActivity;
import flipboard.core.R;
import flipboard.gui.Floater;
import flipboard.gui.section.Group;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.Ad;
import flipboard.model.AdUnit;
import flipboard.model.BrandSafetyKeys;
import flipboard.model.FeedItem;
import flipboard.model.FlintObject;
import flipboard.model.ItemFromServer;
import flipboard.util.ImageLoader;
import flipboard.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import ads.AdRequestConfig;
import ads.reporting.AdRequestHelper;
import ads.reporting.BrandSafetyTargetingKeys;

import app.prefs.ViewUtils;

import text.ColorUtils;
import text.MapUtils;
import text.StringFormatter;

import observers.EmptyConsumer;
import reactive.EventBus;

import dialogs.DialogActionListener;
import dialogs.DialogBuilder;

import urls.ParsedUrl;

import ads.reporting.UsageEventFactory;

import ads2.ActivityNavigator;
import ads2.ErrorReporterKt;
import ads2.NativeAdHelper;
import ads2.VideoSourceResolver;

/**
 * Keeps track of where ads are inserted
 */
public class AdManager {
    public static final Logger log = Logger.create("admanager");

    /**
     * Receives ads that were clicked, selected inside a group, or logged by a metric call with its
     * cache flag set, so subscribers of this bus can react to them.
     */
    public static final EventBus<Ad> adCache = new EventBus<>();

    /**
     * When true, getNextAd returns null and hasFullPageAd is false; getNextAd sets it when the ad
     * it hands out carries brand safety keys.
     */
    private boolean suppressed = false;

    //Internal use: Keep track of the last ad viewed
    volatile Ad lastAd;

    //Internal use: This is the page number flip on which we last showed ad
    volatile int lastAdPage;

    /**
     * Non-null while a Flint or DFP request is in flight; the request methods refuse to start a
     * second one, and onPageLanded will not schedule a fetch while it is set. The request's
     * doFinally, reset and destroy clear it.
     */
    volatile io.reactivex.rxjava3.disposables.Disposable pendingRequest;

    //Ad waiting to be placed on an upcoming page
    volatile PlacedAd nextAd;

    //Native ad handed to the callback that the user has not landed on yet
    public Ad unseenAd;

    /**
     * Counts forward moves onto non-ad pages since the last ad was landed on; getNextAd and
     * isNextAdReady compare it with the queued ad's min_pages_before_shown.
     */
    private volatile int pagesShownSinceLastAd;
    /**
     * Highest non-ad page index reached so far, or the page of the last landed ad; -1 after reset
     * means no page was counted yet.
     */
    private volatile int lastPageIndexShown;

    /**
     * Page the user was on at the previous onPageLanded call; together with the new index it
     * bounds the placed ads that were flipped past.
     */
    private volatile int currentPageIndex;

    //Brand Safety
    public Boolean suppressFetch = false;

    //Set while the first ad request waits for the user's consent
    public boolean waitingForConsent;

    /**
     * Set when a fetch is due but must wait until pagesShownSinceLastAd reaches the ad prep
     * minimum; cleared when the fetch actually starts or on reset.
     */
    private boolean pendingFetchAd;

    /**
     * Pacing used when there is no section id or the config has no pacing list for the feed type.
     */
    static private int defaultAdPacing = 7;

    /**
     * Ads handed to the feed, keyed by page; rebuilt empty on every reset.
     */
    private PlacedAdMap placedAds;

    /**
     * Number of ads flipped past or landed on since reset; it selects the entry of the pacing
     * table and is sent, plus one, as the ad position in each request.
     */
    private int pageCount;

    /**
     * Receives every ad the observer accepts: each non-native ad it queues and the native ad that
     * becomes unseen.
     */
    private kotlin.jvm.functions.Function1<PlacedAd, Object> adCallback;

    private ViewSizeProvider viewSizeProvider;

    /**
     * Computed in reset from the ads preference and the touch exploration state; while false the
     * page and placement methods do nothing and destroy sets it false for good.
     */
    private boolean adsEnabled;

    private final String sectionId;

    /**
     * Built once in create with every option on and passed to each NativeAdHelper load.
     */
    private final AdRequestConfig requestConfig;

    /**
     * Read from the AccessibilityManager the first time reset runs in the process and then kept
     * for all managers, so a change of the setting later is not seen.
     */
    private static Boolean touchExplorationEnabled;

    /**
     * Private so that instances come from create, which supplies the request config.
     */
    private AdManager(String sectionId, AdRequestConfig requestConfig, ViewSizeProvider viewSizeProvider, kotlin.jvm.functions.Function1<PlacedAd, Object> adCallback) {
        this.sectionId = sectionId;
        this.requestConfig = requestConfig;
        this.viewSizeProvider = viewSizeProvider;
        this.adCallback = adCallback;
    }

    /**
     * Pacing for this manager's section at its current pageCount, taken from the regular (not NGL)
     * table.
     */
    private int getCurrentAdPacing() {
        return getAdPacing2(sectionId, pageCount, false);
    }

    /**
     * Looks up the pacing list for the feed type and indexes it by pageCount, clamping to the last
     * entry. For example with the list [3, 5, 7], pageCount 1 gives 5 and pageCount 5 gives 7. A
     * list present in the config needs at least one entry.
     */
    public static int getAdPacing2(String sectionId, int pageCount, boolean isNGLTopic) {
        if (sectionId == null) {
            return defaultAdPacing;
        }
        // Only the cover stories section counts as the home feed; every other section id uses the
        // "feed" list.
        String feedType = "auth/flipboard/coverstories".equals(sectionId) ? "homefeed" : "feed";
        // NGL topics have their own pacing table
        Map<String, List<Integer>> adPacing =
                isNGLTopic ? ConfigSettingHolder.getConfigSetting().getAdPacingNGL() : ConfigSettingHolder.getConfigSetting().getAdPacing();
        List<Integer> feedTypeAdPacings = adPacing.get(feedType);
        if (feedTypeAdPacings == null) {
            return defaultAdPacing;
        }
        // pageCount past the end of the list reuses the last entry, so pacing settles on that
        // value for the rest of the session.
        int adPacingIdx = pageCount >= feedTypeAdPacings.size() ? feedTypeAdPacings.size() - 1 : pageCount;
        return feedTypeAdPacings.get(adPacingIdx);
    }

    /**
     * Builds the observer that every ad load (Flint, DFP, backup or no-ad) ends in, so all
     * accepted ads go through the same queueing and unplaced reporting.
     */
    private EmptyConsumer<PlacedAd> createAdObserver() {
        return new EmptyConsumer<PlacedAd>() {

            @Override
            public void onNext(PlacedAd newAd) {
                // Pacing is written onto the incoming ad itself, so getNextAd and isNextAdReady
                // later compare pagesShownSinceLastAd against the pacing valid at arrival time.
                int adPacing = AdManager.this.getCurrentAdPacing();
                newAd.ad.min_items_before_shown = newAd.ad.min_pages_before_shown = adPacing;

                boolean adFound = false;
                Ad.Asset asset = null;
                // The lock keeps the check of nextAd and its assignment atomic against getNextAd
                // and discardPendingAd, which also read and clear it under the same monitor.
                synchronized (AdManager.this) {
                    // An ad arriving while another is still queued is not accepted and ends up
                    // reported as unplaced below.
                    if (newAd.ad != null && nextAd == null) {
                        adFound = true;
                        newAd.ad.setTime(System.currentTimeMillis());

                        //Adjust the asset size to the content size and set the next ad to be this one
                        if (!newAd.ad.isNative()) {
                            // A view that has not been measured reports a zero side; the full
                            // screen size then stands in so an asset can still be chosen.
                            Point size = viewSizeProvider.getViewSize();
                            if (size.x == 0 || size.y == 0) {
                                size.set(ColorUtils.getScreenWidth(), ColorUtils.getScreenHeight());
                            }

                            // Only non-native ads become nextAd; native ads go straight to the
                            // callback and are tracked through unseenAd instead.
                            newAd.asset = newAd.ad.getBestAssetToDisplay(size.x, size.y, false);
                            nextAd = newAd;
                            //Load this into the image cache
                            asset = newAd.asset;
                        }
                    }
                }

                log.info("[AD-RECEIVED] Got an Ad: ad type=" + newAd.ad.ad_type + ", min_pages_before_shown=" + newAd.ad.min_pages_before_shown);

                if (adFound) {
                    if (newAd.ad.isNative()) {
                        // Only one native ad may be unseen at a time; a second one that arrives
                        // before the user lands on the first is dropped with an unplaced event.
                        if (unseenAd == null) {
                            lastAd = newAd.ad;
                            unseenAd = newAd.ad;
                            adCallback.invoke(newAd);
                            //Don't log unseen ads at this point - simply show it.
                        } else {
                            Ad nextAd = newAd.ad;
                            String value = newAd.ad.getImpressionValue();
                            AdEventType event = AdEventType.UNPLACED;
                            List<String> urls = newAd.ad.impression_tracking_urls;
                            logAdImpression(value, event, urls, nextAd, null);
                        }
                    } else {
                        adCallback.invoke(newAd);
                    }
                } else if (newAd.ad != null) {
                    String value = newAd.ad.getImpressionValue();
                    AdEventType event = AdEventType.UNPLACED;
                    List<String> urls = newAd.ad.impression_tracking_urls;
                    logAdImpression(value, event, urls, newAd.ad, null);
                }
                // The chosen asset's image is prefetched outside the lock so the page can draw it
                // without waiting on the network.
                if (asset != null) {
                    ImageLoader.create(FlipboardManager.getInstance2().getContext()).load(asset.url).prefetch();
                }
            }

            @Override
            public void onError(Throwable throwable) {
                log.warning("QUERY FAIL %s", throwable.getMessage());
            }

        };
    }

    /**
     * Converts the measured view size to dp, taking the action bar height off the height first.
     * For example a 1080 by 1920 px view with a 168 px action bar converts 1080 and 1752 px to dp.
     */
    private Pair<Integer, Integer> getContentSizePx() {
        Point size = viewSizeProvider.getViewSize();
        Context context = FlipboardManager.getInstance2().getContext();

        int actionBarHeight = FlipboardManager.getInstance2()
                .getResources2()
                .getDimensionPixelSize(R.dimen.action_bar_height);
        int contentWidth = ColorUtils.pxToDp(size.x, context);
        int contentHeight = ColorUtils.pxToDp(size.y - actionBarHeight, context);
        return new Pair<>(contentWidth, contentHeight);
    }

    /**
     * Collects the brand safety tags, keywords, adjacent topics and content URLs of the items
     * from one page before the ad insertion range up to the end of that range.
     */
    private BrandSafetyTargetingKeys gatherBrandSafetyTags(List<Group> groupedItems) {
        Set<String> tags = new HashSet<>(), keywords = new HashSet<>(), adjacentTopics = new HashSet<>(), contentURLs = new HashSet<>();
        Pair<Integer, Integer> range = null;
        String firstContentURL = null;
        int pageIdx;
        Boolean isFirstPageClean = null;
        //Figure out the start range in the list which we pull the tags from
        if (groupedItems != null && !groupedItems.isEmpty()) {
            // Uses size - 1 so the range end never goes past the last index, which keeps the loop
            // below inside the list.
            range = getAdInsertionRange(groupedItems.size() - 1);
        }

        log.debug("[REQUEST-PREPARE] Gathering Brand Safety Tags, groupedItems " + (groupedItems != null ? groupedItems.size() : 0));

        if (canInsertAd(groupedItems) && range != null) {
            log.debug("Brand Safety Ad insertion range {" + range.first + " , " + range.second + "}");

            //Sample from 1 brand safety item before the start of ad insertion range
            //we must adjust for cases where the range start is the first item
            int start = range.first > 0 ? range.first - 1 : 0;
            // The end is inclusive here. For example with range (11, 13) the loop reads pages 10
            // through 13, one page of lead-in plus the whole range.
            int end = range.second;
            int leadIn = start;

            for (pageIdx = leadIn; pageIdx <= end; pageIdx++) {
                Group group = groupedItems.get(pageIdx);
                // Marks each sampled page as checked so that the page builder can know its items
                // went into the targeting keys.
                group.isBrandSafetyOk = true;
                for (FeedItem feedItem : group.getItems()) {
                    List<String> brandSafetyTags = feedItem.getBrandSafetyTags();
                    tags.addAll(brandSafetyTags);
                    keywords.addAll(feedItem.getBrandSafetyKeywords());
                    adjacentTopics.addAll(feedItem.getBrandSafetyAdjacentTopics());
                    contentURLs.add(feedItem.getSourceURL());
                    // The first item of the lead-in page decides firstContentURL and whether that
                    // page counts as clean; if its tag list is empty isFirstPageClean stays null
                    // rather than false.
                    if (firstContentURL == null) {
                        //Grab the content URL from the first item
                        firstContentURL = feedItem.getSourceURL();
                        if (!brandSafetyTags.isEmpty()) {
                            isFirstPageClean = brandSafetyTags.contains("b:clean");
                        }
                    }
                    log.debug(">>> Brand Safety page index " + pageIdx + " item: " + feedItem.getStrippedTitle());
                }
            }
        }

        // Null source URLs are dropped from the set, but firstContentURL may still be null when
        // the first item had none.
        return new BrandSafetyTargetingKeys(tags, keywords, adjacentTopics, contentURLs.stream().filter(Objects::nonNull).collect(Collectors.toSet()), firstContentURL, isFirstPageClean);
    }

    private List<String> getNeighboringUrls(List<Group> groupedItems) {
        int start;
        int end;
        if (groupedItems == null || groupedItems.isEmpty()) {
            return Collections.emptyList();
        }
        // Unlike gatherBrandSafetyTags this passes the full size, and the end below is exclusive,
        // so the lead-in page and the range pages are read the same way.
        Pair<Integer, Integer> range = getAdInsertionRange(groupedItems.size());

        if (range == null) {
            return Collections.emptyList();
        }

        //this is actual page index
        start = range.first > 0 ? range.first - 1 : 0;
        // For example with range (11, 13) and 20 groups this reads pages 10 to 12; when the list
        // is shorter than the range end the end is clamped to the list size.
        end = (groupedItems.size() < range.second) ? groupedItems.size() : range.second;
        log.debug(String.format("[Neighboring Urls] (Start Range: %d) (End Range: %d) (Grouped Items Size: %d)", start, end, groupedItems.size()));
        // Flattens the pages into their items' source URLs in page order, skipping items without
        // one.
        return groupedItems.subList(start, end).stream()
            .limit(end - start)
            .flatMap(group -> group.getItems().stream())
            .map(ItemFromServer::getSourceURL)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    /**
     * Routes an ad click by the URL scheme: deep links and store links go to the system,
     * flipboard: links are handled in the app, anything else opens through ActivityNavigator. A
     * null URL does nothing.
     */
    public static void handleAdClick(FlipboardActivity activity, Section section, Ad ad, String url) {
        if (url == null) {
            return;
        }
        ParsedUrl parsedUrl = ParsedUrl.parse(url);
        String defaultRoute = "advertisement";
        // The ad's deeplink flag sends even ordinary URLs to the system viewer; store links always
        // go there.
        if (ad.deeplink_clicks || url.startsWith("market:")) {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            viewIntent.putExtra("flipboard_nav_from", defaultRoute);
            activity.startActivity(viewIntent);
        } else if (url.startsWith("flipboard:")) {
            final Uri uri = Uri.parse(url);
            String lastPathSegment = uri.getLastPathSegment();
            final String host = uri.getHost();
            // Opens the section, attributing it to the referrer query parameter or, when that is
            // empty, to "advertisement".
            if ("showSection".equalsIgnoreCase(host)) {
                if (!TextUtils.isEmpty(lastPathSegment)) {
                    final String title = uri.getQueryParameter("title");
                    final String imageURL = uri.getQueryParameter("imageURL");
                    final String adRoute = uri.getQueryParameter("referrer");
                    // An empty or missing referrer falls back to the default route.
                    final String flipboardRef = TextUtils.isEmpty(adRoute) ? defaultRoute : adRoute;
                    SectionLauncher.fromSectionWithReferral(lastPathSegment, null, title, "flipboard", imageURL, ad, section).start(activity, flipboardRef);
                }
            } else if ("addsection".equalsIgnoreCase(host)) {
                if (!TextUtils.isEmpty(lastPathSegment)) {
                    DialogBuilder builder = new DialogBuilder();
                    builder.setTitle(activity.getString(R.string.add_section_title));
                    String sectionTitle = uri.getQueryParameter("title");
                    if (TextUtils.isEmpty(sectionTitle)) {
                        builder.setMessage(activity.getString(R.string.add_section_msg));
                    } else {
                        builder.setMessage(
                                StringFormatter.format(activity.getString(R.string.add_section_msg_format),
                                        sectionTitle));
                    }
                    builder.setPositiveButton(R.string.social_button_follow);
                    builder.setNegativeButton(R.string.cancel_button);
                    // Following only happens on the positive button; cancelling leaves the feed
                    // unchanged.
                    builder.setActionListener(new DialogActionListener() {
                        @Override
                        public void onPositiveClicked(androidx.fragment.app.DialogFragment fm) {
                            FlipboardUrlHandler.handleAddSection(activity, uri);
                        }
                    });
                    builder.show(activity, "ad_follow_section");
                }
            } else if (!FlipboardUrlHandler.handleUrl(activity, uri, "advertisement", null, null)) {
                ActivityNavigator.openUrl(activity, url, ad, section);
            }
        } else {
            // Non-flipboard URLs that do not parse are ignored.
            if (parsedUrl != null) {
                ActivityNavigator.openUrl(activity, parsedUrl.toString(), ad, section);
            }
        }
    }

    private boolean canInsertAd(List<Group> groupedItems) {
        Pair<Integer, Integer> range = (groupedItems == null || groupedItems.isEmpty()) ?
                null : getAdInsertionRange(groupedItems.size());
        boolean pageCountOk = range == null || groupedItems != null;
        return pageCountOk;
    }

    private void clearPendingRequest() {
        pendingRequest = null;
    }

    private void showFetchToast(Context context, int adPrep, int adPacing) {
        // DEV: Show toast when fetching a new ad
        ViewUtils.showToast(context,
                "Fetching next ad after " + pagesShownSinceLastAd + " pages since last ad, "
                        + "Ad Prep=" + adPrep + " "
                        + "Ad Pacing=" + adPacing);
    }

    /**
     * Moves lastAdPage forward when an ad lies more than one page past it, and tells the caller
     * through noAdCallback. Native ads keep the landed page index; other ads use the page Flint
     * assigned. For example with lastAdPage 4 and an ad on page 12, the callback runs and
     * lastAdPage becomes 12, or 11 for a no-ad.
     */
    private void updateLastAdPage(Ad ad, int pageIndex, kotlin.jvm.functions.Function1<Ad, kotlin.Unit> noAdCallback) {
        int updatedPageIndex = pageIndex;
        if (ad.isNative()) {
            //For native ads, stick to the page index because it's already set however it may be off
        } else {
            //Use the page reported by Flint to reconcile
            updatedPageIndex = ad.getPage();
        }
        // An ad on the page right after lastAdPage, or earlier, changes nothing and does not
        // invoke the callback.
        if (updatedPageIndex > lastAdPage + 1) {
            if (noAdCallback != null) {
                noAdCallback.invoke(ad);
            }
            // A no-ad leaves lastAdPage one page before its own index.
            lastAdPage = ad.isNoAd() ? updatedPageIndex - 1 : updatedPageIndex;
        }
    }

    /**
     * Sends the event to Firebase Analytics under the name for its type, with the ad type as
     * content_type.
     */
    private static void logAdEvent(Ad ad, AdEventType event) {
        String eventKey = null;
        switch (event) {
            case IMPRESSION:
                eventKey = "see_ad";
                break;
            case SKIPPED:
                eventKey = "skipped_ad";
                break;
            case UNPLACED:
                eventKey = "unplaced_ad";
                break;
        }

        Bundle params = new Bundle();
        params.putString("content_type", ad.ad_type);
        FlipboardManager.getInstance2().getFirebaseAnalytics().logEvent(eventKey, params);
    }

    /**
     * Fires each non-empty URL through the shared storage fetch for the current user.
     */
    public static void fireTrackingUrls(List<String> trackingUrls) {
        for (String url : trackingUrls) {
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            FlipboardManager.getInstance2().getSharedStorage().fetchUrl(FlipboardManager.getInstance2().getUser(), url);
        }
    }

    /**
     * Reports a click everywhere it is tracked: the usage event, the ad's tracking URLs, adCache
     * and Firebase Analytics. A null ad still logs the analytics event, only without a
     * content_type.
     */
    public static void logAdClick(List<String> trackingUrls, Ad ad) {
        log.info("logging ad click");
        UsageEventFactory.submitAdClick(ad);

        if (trackingUrls != null && !trackingUrls.isEmpty()) {
            fireTrackingUrls(trackingUrls);
        }
        //Cache it
        if (ad != null) {
            adCache.post(ad);
        }

        Bundle params = new Bundle();
        if (ad != null) {
            params.putString("content_type", ad.ad_type);
        }
        FlipboardManager.getInstance2().getFirebaseAnalytics().logEvent("click_ad", params);
    }

    /**
     * The GAM click must be performed on the UI thread; the click is then logged the same way as
     * any other ad click.
     */
    public static void performNativeAdClick(List<String> trackingUrls, Ad ad, NativeCustomFormatAd adObj, String targetAssetName) {
        if (adObj != null) {
            ColorUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adObj.performClick(targetAssetName);
                }
            });
        }
        logAdClick(trackingUrls, ad);
    }

    public static void trackAdEvent(String value, AdEventType event, List<String> trackingUrls, Ad ad, View view) { logAdImpression(value, event, trackingUrls, ad, view); }

    /**
     * Reports an ad event at most once per ad, guarded by impressionLogged. GAM custom template
     * ads get their impression recorded with GAM and open measurement started; any ad with an
     * impression value gets a usage event and, for impressions, its tracking URLs fired. The
     * analytics event follows only when one of those paths set the flag.
     */
    public static void logAdImpression(String value, AdEventType event, List<String> trackingUrls, Ad ad, View view) {
        if (!ad.impressionLogged) {
            // Only a real impression is told to GAM; skipped or unplaced events for GAM ads fall
            // through to the value-based reporting below.
            if (ad.item != null && ad.item.getDfpNativeCustomTemplateAd() != null && event == AdEventType.IMPRESSION) {
                ad.impressionLogged = true;
                //Tell GAM
                FlipboardManager.getInstance2().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        ad.item.getDfpNativeCustomTemplateAd().recordImpression();
                    }
                });
                // gamOmStarted keeps open measurement from being started twice for the same ad,
                // even across impression calls.
                if (!ad.gamOmStarted) {
                    ad.gamOmStarted = true;
                    //start OM SDK if available
                    NativeCustomFormatAd formatAd = ad.item.getDfpNativeCustomTemplateAd();
                    // One custom format id is excluded from open measurement.
                    if (formatAd != null && !"11863818".equals(formatAd.getCustomFormatId())) {
                        NativeCustomFormatAd.DisplayOpenMeasurement dm = null;
                        try {
                            dm = formatAd.getDisplayOpenMeasurement();
                        } catch (Exception e) {
                            // When the SDK throws, every asset name and its text is joined into
                            // the non-fatal report so the failing creative can be identified; the
                            // ad still counts as logged.
                            String offendingAdLog = (String) formatAd.getAvailableAssetNames().stream()
                                    .map(assetName -> String.format("%s : %s", assetName, formatAd.getText(assetName)))
                                    .collect(Collectors.joining("-"));
                            ErrorReporterKt.logNonFatal(e, String.format("%s - %s", offendingAdLog, formatAd.getCustomFormatId()));
                        }
                        if (dm != null && view != null) {
                            dm.setView(view);
                            dm.start();
                        }
                    }
                }
            }

            // Without an impression value a non-GAM ad stays unlogged, so a later call with a
            // value can still report it.
            if (value != null) {
                ad.impressionLogged = true;
                // The ad view's context is used when there is one, otherwise the application
                // context.
                Context context = view != null ? view.getContext() : FlipboardManager.getInstance2().getContext();

                UsageEventFactory.submitAdImpression(ad, value, event, context);

                // Tracking URLs are only hit for impressions, not for skipped or unplaced events.
                if (event == AdEventType.IMPRESSION && trackingUrls != null && !trackingUrls.isEmpty()) {
                    fireTrackingUrls(trackingUrls);
                }
            }

            // Analytics follows only if one of the paths above marked the ad, so an ad reported
            // nowhere is not counted.
            if (ad.impressionLogged) {
                logAdEvent(ad, event);
            }
        }
    }

    /**
     * Posts a metric to Flint on the IO scheduler and optionally posts the ad to adCache. An empty
     * metric name does nothing at all, including the cache post. The unseen native flag is sent as
     * 1, 0 or omitted.
     */
    private static void logAdMetric(String metric, long time, long lastFlipTime, Integer pageIndex, Ad ad, boolean cache, Integer pagesShownSinceLastAd, Boolean unseenNativeAd, boolean nova) {
        if (!TextUtils.isEmpty(metric)) {
            log.info("logging ad metric: " + metric);
            // The arguments go to postMetric with lastFlipTime before time, in the reverse of this
            // method's own order.
            ApiClients.postMetric(metric,
                    lastFlipTime,
                    time,
                    pageIndex,
                    pagesShownSinceLastAd,
                    (unseenNativeAd != null) ? (unseenNativeAd ? 1 : 0) : null,
                    nova).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).subscribe(new EmptyConsumer<FlintObject>() {
                @Override
                public void onError(Throwable throwable) {
                    log.warning("IMPRESSION FAIL %s", throwable.getMessage());
                }
            });

            // Caching only happens together with a posted metric and a non-null ad.
            if (cache && ad != null) {
                adCache.post(ad);
            }
        }
    }

    /**
     * The caller's time is passed as lastFlipTime and the current time as the metric time.
     */
    public static void logAdMetricAt(String metric, long time, Ad ad, boolean cache, Boolean unseenNativeAd, boolean nova) {
        logAdMetric(metric, System.currentTimeMillis(), time, null, ad, cache, null, unseenNativeAd, nova);
    }

    /**
     * Same as logAdMetricAt but with 0 in place of the caller's time.
     */
    public static void logAdMetricNow(String metrics, Ad ad, boolean cache, Boolean unseenNativeAd, boolean nova) {
        logAdMetric(metrics, System.currentTimeMillis(), 0, null, ad, cache, null, unseenNativeAd, nova);
    }

    public static void logSimpleAdMetric(String metrics, Ad ad, boolean cache, boolean nova) {
        logAdMetricNow(metrics, ad, cache, null, nova);
    }

    public static void logMetric(String metrics, Ad ad, boolean cache, boolean nova) { logSimpleAdMetric(metrics, ad, cache, nova); }

    public static void trackMetricValue(String metrics, Ad ad, boolean cache, boolean nova) { logSimpleAdMetric(metrics, ad, cache, nova); }

    /**
     * Gathers targeting keys and neighboring URLs from the feed, then asks DFP directly on phones
     * with the direct request preference or a GAM-only ad unit, and Flint otherwise. Synchronized
     * so that the pendingRequest checks in the request methods see a consistent state.
     */
    private synchronized void requestAdForPage(boolean skipBrandSafetyCheck, int pageIndex, Ad prevAd, int pagesCountSinceLastCheck, AdEventType event, List<Group> groupedItems) {
        BrandSafetyTargetingKeys brandSafetyTargetingKeys = gatherBrandSafetyTags(groupedItems);
        log.debug("Brand Safety Tags " + brandSafetyTargetingKeys.getTags().toString() + " Keywords:" + brandSafetyTargetingKeys.getKeywords().toString() + " Adjacent topics:" + brandSafetyTargetingKeys.getAdjacentTopics().toString());
        List<String> neighboringUrls = getNeighboringUrls(groupedItems);
        log.debug("[Neighboring URLs] " + neighboringUrls);
        // Both paths below receive the same brand safety keys and neighboring URLs.
        boolean enableDfpDirectRequest = FlipboardManager.getInstance2().getPrefs().getBoolean("pref_key_enable_dfp_direct_request", false);
        final Section section = FlipboardManager.getInstance2().getUser().getSectionById(sectionId);
        AdUnit gamAdUnit = section != null ? AdRequestHelper.getGamAdUnit(section) : null;
        boolean isGamOnly = gamAdUnit != null && AdRequestHelper.isGamOnlyAdUnit(gamAdUnit.getUnit_id());
        // Outside phone mode the request always goes to Flint, even for GAM-only ad units.
        if (FlipboardManager.getInstance2().isPhoneMode() && (enableDfpDirectRequest || isGamOnly)) {
            requestDfpAd(brandSafetyTargetingKeys, neighboringUrls);
        } else {
            String value = null;
            AdEventType lastEvent = null;
            List<String> trackingUrls = null;
            // The previous ad's impression value and event ride along with the Flint request
            // instead of being reported separately.
            if (prevAd != null && !prevAd.impressionLogged) {
                value = prevAd.getImpressionValue();
                trackingUrls = prevAd.impression_tracking_urls;
                lastEvent = event;
                // Marking the ad logged here keeps logAdImpression from reporting the same ad a
                // second time.
                prevAd.impressionLogged = true;
            }
            requestFlintAd(skipBrandSafetyCheck, pageIndex, value, pagesCountSinceLastCheck, lastEvent, trackingUrls, brandSafetyTargetingKeys, neighboringUrls);
        }
    }

    public static void logAdMetricWithValues(String metrics, long loadTime, Integer pageIndex, Integer pageShown, boolean nova) {
        logAdMetric(metrics, System.currentTimeMillis(), loadTime, pageIndex, null, false, pageShown, null, nova);
    }

    public static void trackViewedMetric(String metrics, long loadTime, Integer pageIndex, Integer pageShown, boolean nova) { logAdMetricWithValues(metrics, loadTime, pageIndex, pageShown, nova); }

    // Quartiles already fired per ad, shared by the inline and fullscreen players of one ad.
    private final Map<Ad, boolean[]> firedQuartileMetrics = new java.util.HashMap<>();

    /**
     * computeIfAbsent returns the same array for the same ad on every call, so whichever player
     * fires a quartile first marks it for the other.
     */
    public synchronized boolean[] getFiredQuartileMetrics(Ad ad) {
        // One slot for each quartile 0, 25, 50, 75 and 100 percent.
        return firedQuartileMetrics.computeIfAbsent(ad, key -> new boolean[5]);
    }

    // An AdManager serves the ads of a section feed, never the briefing, so its metrics are not nova.
    public boolean getMetricContext() {
        return false;
    }

    public static void onImpressionMissed() {
        log.info("ad view detached before its impression was logged");
    }

    /**
     * Every manager uses a request config with all options on; the section id selects the pacing
     * table and section-specific targeting.
     */
    public static AdManager create(String sectionId, ViewSizeProvider viewSizeProvider, kotlin.jvm.functions.Function1<PlacedAd, Object> adCallback) {
        AdRequestConfig requestConfig = new AdRequestConfig(true, true, true, true, true);
        return new AdManager(sectionId, requestConfig, viewSizeProvider, adCallback);
    }

    public static AdManager createForSection(String sectionId, ViewSizeProvider viewSizeProvider, kotlin.jvm.functions.Function1<PlacedAd, Object> adCallback) { return create(sectionId, viewSizeProvider, adCallback); }

    /**
     * Loads an ad from DFP by wrapping a single placeholder dfp_redirect ad in the normal native
     * load path. It refuses while a request is in flight or a native ad is still unseen, reporting
     * a non-fatal error instead.
     */
    private synchronized void requestDfpAd(BrandSafetyTargetingKeys initialTargetingKeys, List<String> neighboringUrls) {
        int contentWidth;
        int contentHeight;

        // The unseen-ad check matters here because DFP loads return native ads, and only one
        // native ad may wait for the user at a time.
        if (pendingRequest != null || unseenAd != null) {
            RuntimeException renderLastAd = new RuntimeException("Tried to get an ad when there was already a request in progress or there is an unseen ads");
            renderLastAd.printStackTrace();
            ErrorReporterKt.logNonFatal(renderLastAd, null);
            return;
        }

        log.info("[AD-REQUEST-START] Requesting Ad from DFP...");
        final Section section = FlipboardManager.getInstance2().getUser().getSectionById(sectionId);
        Pair<Integer, Integer> contentSizePx = getContentSizePx();

        contentWidth = contentSizePx.first;
        contentHeight = contentSizePx.second;

        // Placeholder ad that makes the helper load the ad from DFP
        List<Ad> ads = new ArrayList<Ad>();
        // The placeholder carries no creative; NativeAdHelper treats the dfp_redirect sub type as
        // the cue to fetch the real ad.
        Ad ad = new Ad();
        ad.ad_type = "native";
        ad.sub_type = "dfp_redirect";
        FeedItem item = new FeedItem();
        item.setType("dfp-redirect");
        ad.item = item;
        ads.add(ad);

        // The result is delivered on the main thread to the shared observer; doFinally clears
        // pendingRequest on completion, error or disposal.
        pendingRequest = NativeAdHelper.loadAds(ads, contentWidth, contentHeight, false, true, false, requestConfig, neighboringUrls, section, this.pageCount + 1, initialTargetingKeys).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).doFinally(() -> AdManager.this.clearPendingRequest()).subscribeWith(createAdObserver());
    }

    /**
     * Requests ads from Flint, then loads their creatives through NativeAdHelper and feeds the
     * result to the shared observer. The previous ad's key and event let the server count the ad
     * that was just shown or dropped.
     */
    private synchronized void requestFlintAd(boolean ignoreBrandSafetyTags, int pageIndex, String adKey, int pagesShownSinceLastAd, AdEventType lastEvent, List<String> lastTrackingUrls, BrandSafetyTargetingKeys brandSafetyTargetingKeys, List<String> neighboringUrls) {

        //Guard against a request already in progress
        if (pendingRequest != null) {
            RuntimeException renderLastAd = new RuntimeException("Tried to get an ad when there was already a request in progress");
            renderLastAd.printStackTrace();
            ErrorReporterKt.logNonFatal(renderLastAd, null);
            return;
        }

        final long startTime = System.currentTimeMillis();
        log.info("[AD-REQUEST-START] Requesting ad from Flint...");
        Section section = FlipboardManager.getInstance2().getUser().getSectionById(sectionId);
        // Only top-level topic sections send their root topic; subsections and other sections send
        // none.
        String topic = section != null && section.isTopic() && !section.isSubsection() ? section.getMeta().getRootTopic() : null;
        boolean addPreviousAdKey = adKey != null;
        // A timestamp for the previous event is sent whenever either a key or an event is present.
        boolean addPreviousEvent = addPreviousAdKey || lastEvent != null;
        Pair<Integer, Integer> contentSizePx = getContentSizePx();
        int contentWidth = contentSizePx.first;
        int contentHeight = contentSizePx.second;

        Map<String, Object> adRequestParams = AdRequestHelper.buildAdRequestParams(false, false, pageCount + 1, true, section != null ? AdRequestHelper.getGamAdUnit(section) : null, brandSafetyTargetingKeys, null, null);
        // Optional values are sent as null rather than defaults: zero pages shown, and a false
        // brand safety bypass, are both left out.
        pendingRequest = ApiClients.requestAd(
                sectionId,
                pageIndex,
                addPreviousAdKey ? adKey : null,
                addPreviousEvent ? (lastEvent != null ? lastEvent.key : null) : null,
                addPreviousEvent ? System.currentTimeMillis() : null,
                pagesShownSinceLastAd > 0 ? pagesShownSinceLastAd : null,
                topic,
                ignoreBrandSafetyTags ? ignoreBrandSafetyTags : null,
                false,
                false,
                adRequestParams, true, null
        ).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).doOnNext(new io.reactivex.rxjava3.functions.Consumer<FlintObject>() {
            @Override
            public void accept(FlintObject result) {
                // An empty response becomes an error, so the observer's onError logs it and no ad
                // is queued.
                if (result.ads == null || result.ads.isEmpty()) {
                    throw new RuntimeException("No ad key in result object:");
                }
            }
        }).flatMap(new io.reactivex.rxjava3.functions.Function<FlintObject, io.reactivex.rxjava3.core.Observable<PlacedAd>>() {
            @Override
            public io.reactivex.rxjava3.core.Observable<PlacedAd> apply(FlintObject result) {

                // Each ad's loading time is stamped with the Flint round trip before the creatives
                // load.
                Ad mostLikelyAdToBeShow = null; //The first ad that is not a dfp_redirect is the most likely candidate
                for (Ad ad : result.ads) {
                    if(mostLikelyAdToBeShow == null && !"dfp_redirect".equals(ad.sub_type)) {
                        mostLikelyAdToBeShow = ad;
                    }
                    ad.setLoadingTime(System.currentTimeMillis() - startTime);
                }

                // When the likely ad has a floor CPM the load goes through the flcpm variant,
                // which gets the whole list; otherwise the plain load is used.
                if(mostLikelyAdToBeShow != null && mostLikelyAdToBeShow.flcpm != null) {
                    return NativeAdHelper.loadAdsWithFlcpm(result.ads, contentWidth, contentHeight, false, true, false, requestConfig, neighboringUrls, section, pageCount + 1, brandSafetyTargetingKeys);
                }
                return NativeAdHelper.loadAds(result.ads, contentWidth, contentHeight, false, true, false, requestConfig, neighboringUrls, section, pageCount + 1, brandSafetyTargetingKeys);
            }
        }).doFinally(new io.reactivex.rxjava3.functions.Action() {
            @Override
            public void run() {
                // Clears the guard however the stream ends, so the next page landing can request
                // again.
                pendingRequest = null;
            }
        }).subscribeWith(createAdObserver());
        // The previous ad's impression URLs fire right after the request is issued, without
        // waiting for its result.
        if (lastEvent == AdEventType.IMPRESSION && lastTrackingUrls != null && !lastTrackingUrls.isEmpty()) {
            fireTrackingUrls(lastTrackingUrls);
        }
    }

    /**
     * Works out the pages where the next ad may go: it starts one page after the later of
     * lastAdPage plus pacing and lastPageIndexShown, and spans the configured width. For example
     * lastAdPage 3, pacing 7, lastPageIndexShown 5 and width 3 give (11, 13). Null means brand
     * safety is off or nothing fits.
     */
    private Pair<Integer, Integer> getAdInsertionRange(int groupedItemsSize) {
        Pair<Integer, Integer> range = null;
        //The range starts after the last ad page plus the pacing (or the last page shown)
        //and is clamped to the number of grouped items
        if (!AdRequestHelper.isBrandSafetyEnabled(false)) {
            return null;
        }
        int range_width = AdRequestHelper.getAdInsertionRange2();

        // After reset lastAdPage and lastPageIndexShown are -1, so the first range starts at
        // pacing.
        int start = Math.max(lastAdPage + getCurrentAdPacing(), lastPageIndexShown) + 1;
        int end = start + range_width - 1;

        // A start past the list is pulled back to cover the last pages. For example 8 groups and
        // width 3 give start 5 and, after the end clamp below, (5, 8).
        if (start > groupedItemsSize) {
            log.debug("[Get Ad Insertion Range] ad insertion range start was beyond set of grouped items");
            start = Math.max(groupedItemsSize - range_width, 0);
        }

        if (end > groupedItemsSize) {
            log.debug("[Get Ad Insertion Range] ad insertion range end was beyond set of grouped items");
            end = groupedItemsSize;
        }

        // An empty or inverted range, such as for an empty list, yields null.
        if (end - start > 0) {
            range = new Pair<>(start, end);
        }

        return range;
    }

    public int getLastAdPage() {
        return this.lastAdPage;
    }

    public int getLastPageIndexShown() {
        return this.lastPageIndexShown;
    }

    /**
     * Starts a new ad session for the feed: drops any queued or in-flight ad, clears every counter
     * and placed ad, and recomputes whether ads are enabled. Must run before onPageLanded or
     * getNextAd, since placedAds is only created here.
     */
    public void reset(List<Group> groupedItems) {
        // Runs before the state is cleared so the queued ad can still be reported as unplaced and
        // the old request disposed.
        discardPendingAd();

        log.debug("Reinit ad manager");
        nextAd = null;
        unseenAd = null;
        pendingFetchAd = false;
        pagesShownSinceLastAd = 0;
        lastPageIndexShown = -1;
        lastAd = null;
        lastAdPage = -1;
        pendingRequest = null;
        currentPageIndex = -1;
        pageCount = 0;
        // Page indices refer to the new item list, so earlier placements are forgotten.
        placedAds = new PlacedAdMap();
        adsEnabled = FlipboardManager.getInstance2().getPrefs().getBoolean("pref_key_enable_ads", true);
        // Only the first reset in the process reads the accessibility setting.
        if (touchExplorationEnabled == null) {
            AccessibilityManager am = (AccessibilityManager) FlipboardManager.getInstance2().getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
            touchExplorationEnabled = am.isTouchExplorationEnabled();
        }
        // With touch exploration on, ads are turned off for this feed.
        adsEnabled &= !touchExplorationEnabled;

        if (adsEnabled) {
            //Request an ad right away when ads are not shown before the first flip
            boolean enableRenderRateTest = ConfigSettingHolder.getConfigSetting().getDisableRenderRateFlipBeforeFirstAd();
            // When ads are not shown before the first flip, the first ad is requested immediately
            // and skips the brand safety check.
            if (enableRenderRateTest) {
                requestAdForPage(true, 0, null, 0, null, groupedItems);
            }
        }
    }

    /**
     * Updates pacing state for a page change and decides whether to request the next ad. Ads
     * flipped past are reported as skipped, the landed ad is reported or carried with the next
     * request, and a fetch happens once pacing and ad prep allow it.
     */
    public void onPageLanded(Context context, int pageIndex, Ad pageLandedAd, List<Group> groupedItems, kotlin.jvm.functions.Function1<Ad, kotlin.Unit> noAdCallback) {
        if (!adsEnabled) {
            return;
        }

        //Run through all the ads between last known page and this page and update the page count
        Collection<PlacedAd> betweenAds = placedAds.getAdsBetween(currentPageIndex, pageIndex);

        // Both directions are covered because getAdsBetween orders its bounds.
        for (PlacedAd betweenAd : betweenAds) {
            //If we're jumping back, we care about ads between the new page and current page, otherwise
            //between current page and the new page
            updateLastAdPage(betweenAd.ad, pageIndex, noAdCallback);
            logAdImpression(betweenAd.ad.getImpressionValue(), AdEventType.SKIPPED, betweenAd.ad.impression_tracking_urls, betweenAd.ad, null);
            // Every ad passed moves the pacing table one entry forward.
            pageCount++;
        }

        // The landed ad only counts toward pageCount and lastAdPage when the caller passes a no-ad
        // callback.
        if (noAdCallback != null && pageLandedAd != null) {
            updateLastAdPage(pageLandedAd, pageIndex, noAdCallback);
            pageCount++;
        }

        // Ad prep starts the fetch this many pages before pacing allows the ad. For example pacing
        // 7 and prep 2 give a minimum of 5 pages; prep 10 clamps to 0, and prep -1 also means 0.
        int adPacing = getCurrentAdPacing();
        int adPrep = AdRequestHelper.getAdPrepFlipping();
        int pagesShownSinceLastCheck = -1;
        boolean fetchNextAd = false;
        // if adPrep is not set, then just grab the ad immediately
        int minPagesShownToFetchAd = adPrep == -1 ? 0 : MapUtils.clamp(adPacing - adPrep, 0, adPacing);
        // The lock keeps the decision consistent with the observer and getNextAd, which change
        // nextAd, unseenAd and the counters from other threads.
        synchronized (this) {
            currentPageIndex = pageIndex;

            if (pageLandedAd != null) {
                // Reaching the native ad clears unseenAd, which unblocks further DFP requests and
                // native ads.
                if (pageLandedAd == unseenAd) {
                    unseenAd = null;
                    log.debug("landed on ad, making it no longer unseen: %s", pageLandedAd);
                }

                //Landed on an ad page
                boolean pastPreviouslySeenAd = lastAd != null && (lastPageIndexShown == -1 || lastPageIndexShown >= lastAd.getPage());
                // pastPreviouslySeenAd requires that the user has reached the page of the last ad,
                // so landing on an older ad while going back does not start a fetch.
                if (nextAd == null && pendingRequest == null && pastPreviouslySeenAd && unseenAd == null && !pendingFetchAd) {
                    //Fetch the next ad only if no ad is queued, requested or unseen
                    log.info("landed last ad at index %s, minPagesShownToFetchAd %s", pageIndex, minPagesShownToFetchAd);
                    // for ad prep flipping, if minPagesShownToFetchAd is 0, then it is not necessary to wait for the fetchPageOverride count
                    if (minPagesShownToFetchAd == 0) {
                        // Either the fetch starts now, or it is deferred until enough pages are
                        // shown; in both cases counting restarts from this ad.
                        fetchNextAd = true;
                    } else {
                        pendingFetchAd = true;
                    }
                    pagesShownSinceLastAd = 0;
                    lastPageIndexShown = pageIndex;
                }

            } else {
                //Landed on a non ad page
                if (lastPageIndexShown < 0 || pageIndex > lastPageIndexShown) {
                    // Going back or staying on an already counted page does not add to the count.
                    pagesShownSinceLastAd++;
                    lastPageIndexShown = pageIndex;
                }
                // All three must be empty; a queued, in-flight or unseen ad means the next slot is
                // already covered.
                if (nextAd == null && pendingRequest == null && unseenAd == null) {
                    //Ready for a new ad
                    boolean disableRenderRateBeforeFirstAd = ConfigSettingHolder.getConfigSetting().getDisableRenderRateFlipBeforeFirstAd();
                    // With no ad seen yet and the render rate test off, the first flip fetches an
                    // ad right away.
                    if (lastAd == null && !disableRenderRateBeforeFirstAd) {
                        log.info("landed on first flip");
                        fetchNextAd = true;
                    } else if (pendingFetchAd) {
                        // A deferred fetch starts once the pages shown reach the minimum.
                        if(pagesShownSinceLastAd >= minPagesShownToFetchAd) {
                            fetchNextAd = true;
                        }
                    } else {
                        // The user went past the last ad without landing on it, so counting
                        // restarts at this page.
                        if (lastAd != null && pageIndex >= lastAd.getPage()) {
                            log.info("resetting page counting because we skipped past last ad, page index %s, minPagesShownToFetchAd=%s", pageIndex, minPagesShownToFetchAd);
                            pagesShownSinceLastAd = 1;
                            lastPageIndexShown = pageIndex;
                            // if minPagesShownToFetchAd is less than or equal to 1, then we can fetch the ad immediately
                            if (minPagesShownToFetchAd <= 1) {
                                // The server is told zero pages since the last check for this case
                                // instead of the running count.
                                pagesShownSinceLastCheck = 0;
                                fetchNextAd = true;
                            } else {
                                pagesShownSinceLastCheck = 0;
                                pendingFetchAd = true;
                            }
                        }
                    }
                }
            }
            if (fetchNextAd) {
                // Brand safety suppression or the insertion check can still veto a fetch that
                // pacing allowed.
                if (suppressFetch || !canInsertAd(groupedItems)) {
                    fetchNextAd = false;
                }
            }
        }


        log.info("landed on page index=%s landedOnAd=%s, fetchNextAd=%s, pendingFetchAd=%s, pagesShownSinceLastAd=%s lastPageIndexShown=%s, groupedItems %s, unseenNativeAd=%s nextAdToPlace=%s",
                pageIndex,
                pageLandedAd != null,
                fetchNextAd,
                pendingFetchAd,
                pagesShownSinceLastAd,
                lastPageIndexShown,
                groupedItems != null ? groupedItems.size() : 0,
                unseenAd != null ? "true" : "false",
                nextAd != null ? nextAd.ad : null
        );

        // Only impressions are reported from here; skipped ads were handled in the loop above.
        AdEventType event = AdEventType.IMPRESSION;
        // VAST, MRAID and GAM custom template ads report their own impressions
        boolean shouldReportImpression = pageLandedAd == null || pageLandedAd.item == null || (pageLandedAd.item.getVAST() == null
                && !pageLandedAd.item.isMraidAd()
                && !pageLandedAd.item.isMraidAdx()
                && pageLandedAd.item.getDfpNativeCustomTemplateAd() == null);

        // When fetching, the landed ad's impression travels with the request instead of being
        // logged on its own.
        if (fetchNextAd) {
            // Clearing the flag means the deferred fetch is satisfied by this request.
            pendingFetchAd = false;
            //No need to report impression here if we're fetching next ad as that's already handled
            pagesShownSinceLastCheck = pagesShownSinceLastCheck < 0 ? pagesShownSinceLastAd : pagesShownSinceLastCheck;

            // Ads that report their own impressions are not passed as the previous ad, so their
            // value is not sent with the request.
            if (pageLandedAd != null && shouldReportImpression) {
                requestAdForPage(false, pageIndex, pageLandedAd, pagesShownSinceLastCheck, event, groupedItems);
                logAdEvent(pageLandedAd, event);
            } else {
                requestAdForPage(false, pageIndex, null, pagesShownSinceLastCheck, event, groupedItems);
            }

            // The developer toast only appears with its preference on and is shown on the main
            // thread.
            boolean showFetchToast = FlipboardManager.getInstance2().getPrefs().getBoolean("pref_key_enable_ad_fetch_toast", false);
            if (showFetchToast) {
                FlipboardManager.getInstance2().runOnMainThread(
                        () -> showFetchToast(context, adPrep, adPacing)
                );
            }
        } else if (pageLandedAd != null && shouldReportImpression) {
            // Without a fetch the landed ad's impression is logged straight away.
            logAdImpression(pageLandedAd.getImpressionValue(), event, pageLandedAd.impression_tracking_urls, pageLandedAd, null);
        }

    }

    /**
     * Hands out the queued ad when pacing allows it on the page after the later of the given page
     * and lastPageIndexShown, for example page 11 for current page 8 and lastPageIndexShown 10. An
     * expired ad is dropped and a new one requested; otherwise null is returned.
     */
    public synchronized PlacedAd getNextAd(int currentPageIndex, List<Group> groupedItems) {
        if (!adsEnabled || suppressed) {
            return null;
        }
        log.debug("next ad %s, currentPageIndex=%s", nextAd != null, currentPageIndex);
        //If a next ad is ready, provide it when its page is reached; expired ads are dropped and replaced
        if (isNextAdReady()) {
            PlacedAd nextAdToPlace = nextAd;
            // Using the later index keeps the ad ahead of pages the user has already seen.
            int nextPageIndex = Math.max(currentPageIndex, lastPageIndexShown) + 1;
            Ad discardedAd = null;
            if (nextAdToPlace != null) {
                Ad nextAd = nextAdToPlace.ad;
                //Check for expiration
                long now = System.currentTimeMillis();
                // Expiry is checked before pacing, so a stale ad is never placed.
                if (nextAd.isExpired(now)) {
                    discardedAd = nextAd;
                    this.nextAd = null;
                    nextAdToPlace = null;
                    log.info("nextAdToPlace: discarding expired ad, %s ms ago", now - nextAd.getTime());
                } else if (pagesShownSinceLastAd >= nextAd.min_pages_before_shown && nextAd.getPage() <= nextPageIndex) {
                    log.info("next ad at page index=%s lastPageIndexShown=%s pagesShownSinceLastAd=%s", nextPageIndex, lastPageIndexShown, pagesShownSinceLastAd);
                    // The ad's page is rewritten to the slot it goes into, which placedAds and
                    // updateLastAdPage then rely on.
                    nextAd.setPage(nextPageIndex);
                    // An ad with brand safety keys stays queued and suppresses further ads; the
                    // caller must later call placeAd or replaceWithNoAd for it.
                    if (nextAdToPlace.brandSafetyKeys != null) {
                        setSuppressed(true);
                    } else {
                        // A plain ad is placed at once: it leaves the queue, becomes lastAd and is
                        // stored under its page.
                        this.nextAd = null;
                        lastAd = nextAd;
                        placedAds.add(nextPageIndex, nextAdToPlace);
                    }
                    return nextAdToPlace;
                } else {
                    nextAdToPlace = null;
                }
            }
            // The expired ad is sent with the replacement request as an unplaced event.
            if (discardedAd != null) {
                log.debug("No unplaced ad, trying to get a new one");
                requestAdForPage(false, currentPageIndex, discardedAd, pagesShownSinceLastAd, AdEventType.UNPLACED, groupedItems);
            }
        }
        return null;
    }

    /**
     * Synchronized so the flag changes under the same monitor that getNextAd reads it under.
     */
    public synchronized void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    /**
     * Reads nextAd once into a local, so the answer refers to a single queued ad even if another
     * thread clears it. An expired ad counts as ready so that getNextAd gets a chance to drop and
     * replace it.
     */
    public boolean isNextAdReady() {
        if (!adsEnabled) {
            return false;
        }
        PlacedAd nextAdToPlace = nextAd;

        if (nextAdToPlace != null) {
            long now = System.currentTimeMillis();
            // Expired or paced enough; the page condition that getNextAd also checks is not part
            // of this test.
            return nextAdToPlace.ad.isExpired(now)
                    || pagesShownSinceLastAd >= nextAdToPlace.ad.min_pages_before_shown;
        }
        return false;
    }

    /**
     * Completes a placement that getNextAd held back for brand safety; the ad's page, set by
     * getNextAd, becomes its key.
     */
    public void placeAd(PlacedAd placedAd) {
        nextAd = null;
        lastAd = placedAd.ad;
        placedAds.add(lastAd.getPage(), placedAd);
    }

    /**
     * Drops an ad that failed brand safety: the Flint backup ad is loaded if one exists, otherwise
     * the ad becomes a no-ad with a reason. Either result goes through the shared observer, which
     * accepts it because nextAd is cleared first.
     */
    @SuppressLint("CheckResult")
    public void replaceWithNoAd(PlacedAd placedAd, int currentPageIndex, List<Group> groupedItems) {
        unseenAd = null;
        nextAd = null;
        // The backup ad is loaded with zero size and no section, URLs or targeting keys.
        if (placedAd.backupAd != null) {
            log.debug("> Replacing it with the Flint backup Ad");
            placedAd.backupAd.impressionReason = "brand_safety_flint_ad";
            List<Ad> backupAdList = new ArrayList<>();
            backupAdList.add(placedAd.backupAd);
            NativeAdHelper.loadAds(backupAdList, 0, 0, false, true, false, requestConfig, Collections.emptyList(), null, this.pageCount + 1, null).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribeWith(createAdObserver());
        } else {
            log.debug("> Replacing it with a no-ad");
            // The dropped ad object itself is rewritten, so any holder of it now sees a no-ad
            // without an item.
            List<Ad> discardedAdList = new ArrayList<Ad>();
            Ad discardedAd = placedAd.ad;
            discardedAd.ad_type = "no-ad";
            discardedAd.item = null;
            discardedAd.impressionReason = "brand_safety_dropped";
            discardedAdList.add(discardedAd);
            // The load result is not kept in pendingRequest, so it cannot be disposed by
            // discardPendingAd or destroy.
            NativeAdHelper.loadAds(discardedAdList, 0, 0, false, true, false, requestConfig, Collections.emptyList(), null, this.pageCount + 1, null).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribeWith(createAdObserver());
        }
    }

    /**
     * A full page ad is queued and no brand safety check on it is running.
     */
    public boolean hasFullPageAd() {
        // An ad held for brand safety sets suppressed, so this is false until that check ends even
        // when the queued ad is ready.
        return !suppressed && isNextAdReady();
    }

    /**
     * Same as getNextAd, including expiry handling and replacement requests.
     */
    public PlacedAd getNextFullPageAd(int currentPageIndex, List<Group> groupedItems) { return getNextAd(currentPageIndex, groupedItems); }

    public void onFullPageAdPlaced(PlacedAd placedAd) { placeAd(placedAd); }

    /**
     * True holds back further ads as getNextAd does for brand safety; false releases them.
     */
    public void setFullPageAdPending(boolean pending) { setSuppressed(pending); }

    public int getMinPlacementIndex() { return getLastPageIndexShown(); }

    public int getLastAdIndex() { return getLastAdPage(); }

    public int getLastPlacedAdIndex() { return getLastAdPage(); }

    /**
     * Reports an event of a placed ad: its tracking URLs are hit and the event logged with the
     * ad's impression value. An impression also starts the ad's viewability session, if any.
     */
    public void logImpression(Ad ad, List<String> trackingUrls, AdEventType event, ads.AdController viewabilityTracker, View adView) {
        // Viewability tracking starts only for impressions and before the impression is logged.
        if (event == AdEventType.IMPRESSION && viewabilityTracker != null) {
            viewabilityTracker.start();
        }
        logAdImpression(ad.getImpressionValue(), event, trackingUrls, ad, adView);
    }

    public void trackEvent(Ad ad, List<String> trackingUrls, AdEventType event, ads.AdController viewabilityTracker, View adView) { logImpression(ad, trackingUrls, event, viewabilityTracker, adView); }

    /** The section's ad pacing in a scrolling list: the content items shown before the next ad. */
    public int getItemsBeforeNextAd(String sectionId) { return getAdPacing2(sectionId, pageCount, true); }

    /** A scrolling list placed the queued ad: it is no longer next, and the pacing count restarts. */
    public void onAdPlaced() { nextAd = null; pagesShownSinceLastAd = 0; }

    public void dropAd(PlacedAd placedAd, int currentPageIndex, List<Group> groupedItems) { replaceWithNoAd(placedAd, currentPageIndex, groupedItems); }

    public void requestAds(List<Group> groupedItems) { reset(groupedItems); }

    /**
     * Stops the request in flight and any further ads, once the section's pages are gone.
     */
    public synchronized void destroy() {
        // Disposing the request stops its result from reaching the observer; the flags below make
        // later page and placement calls return early.
        if (pendingRequest != null) {
            pendingRequest.dispose();
            pendingRequest = null;
        }
        nextAd = null;
        // Nothing re-enables ads except a later reset.
        adsEnabled = false;
    }

    /**
     * Pages before the first visible one that hold an ad floating over the feed.
     */
    public synchronized List<Integer> getFloatingAdIndices(int firstVisibleIndex) {
        List<Integer> indices = new ArrayList<>();
        if (placedAds != null) {
            // From -1 so that ads on page 0 are included, both with and without an asset.
            for (PlacedAd placedAd : placedAds.getAdsBetween(-1, firstVisibleIndex)) {
                if (placedAd.viewFactory != null) {
                    indices.add(placedAd.ad.getPage());
                }
            }
        }
        return indices;
    }

    /**
     * The persistent ad stops floating: no placed ad keeps its floating view.
     */
    public synchronized void dismissPersistentAd() {
        if (placedAds != null) {
            // Clearing viewFactory removes every placed ad from getFloatingAdIndices.
            for (PlacedAd placedAd : placedAds.placedAds.values()) {
                placedAd.viewFactory = null;
            }
        }
    }

    /**
     * An ad chosen from inside its group is posted like a clicked ad.
     */
    public static void notifyAdSelected(Ad ad) {
        adCache.post(ad);
    }

    public static boolean isVastVideoEnabled() {
        return VideoSourceResolver.isFtvAllowed();
    }

    public static boolean isDfpVideoEnabled() {
        return VideoSourceResolver.isFtvAllowed();
    }

    /**
     * Call to discard whatever ad we have in queue, typically this is called
     * when there's some new changes in feed, whatever we have in queue
     * is no longer accurate
     */
    public void discardPendingAd() {
        // Does nothing when ads are off, which includes the first reset of a manager.
        if (!adsEnabled) {
            return;
        }

        PlacedAd unplaced = null;
        boolean pending = false;
        // Takes either the queued ad or the in-flight request under the lock, never both;
        // reporting and the new request happen outside it.
        synchronized (this) {
            if (nextAd != null) {
                unplaced = nextAd;
                nextAd = null;
            } else if (pendingRequest != null) {
                pending = true;
                pendingRequest.dispose();
            }
        }

        // A queued ad that will not be shown is reported as unplaced.
        if (unplaced != null) {
            log.debug("logging an 'unplaced' impression for unplaced ad");
            logAdImpression(unplaced.ad.getImpressionValue(), AdEventType.UNPLACED, unplaced.ad.impression_tracking_urls, unplaced.ad, null);
        } else if (pending) {
            log.info("discarding in progress ad");
            // The in-flight request is replaced by a new one with page -1 and no items, so no
            // brand safety tags or neighboring URLs are sent.
            requestAdForPage(false, -1, null, pagesShownSinceLastAd, AdEventType.UNPLACED, null);
        } else {
            log.debug("no ad to discard");
        }
    }

    /**
     * One ad with what the feed needs to show it: the chosen asset, its view, an optional floating
     * view, and brand safety data for a held placement.
     */
    public static class PlacedAd {
        public final Ad ad;
        public Ad.Asset asset;
        public View adView;
        /**
         * Non-null while the ad floats over the feed; getFloatingAdIndices reports such ads and
         * dismissPersistentAd clears them all.
         */
        public Floater<? extends View> viewFactory;

        public Ad backupAd; //Flint ad used to replace an ad that was dropped for brand safety
        /**
         * When set, getNextAd holds the ad and suppresses further ads until it is placed or
         * replaced.
         */
        public BrandSafetyKeys brandSafetyKeys;

        public View getMraidView() { return adView; }

        public void setMraidView(View mraidView) { adView = mraidView; }

        public PlacedAd(Ad ad) {
            this.ad = ad;
        }

        public PlacedAd(Ad ad, Ad.Asset asset) {
            this.ad = ad;
            this.asset = asset;
        }

        /**
         * Chooses the asset for a new view size after the ad was queued.
         */
        public void updateAsset(int width, int height) {
            this.asset = ad.getBestAssetToDisplay(width, height, true);
        }

        public void selectAsset(int width, int height) { updateAsset(width, height); }
    }

    /**
     * Stores placed ads by page in a sorted map so a range of pages can be read in order.
     */
    static class PlacedAdMap {
        /**
         * Keys are doubled page indices so that an ad with an asset and one without can share a
         * page without colliding.
         */
        private TreeMap<Integer, PlacedAd> placedAds = new TreeMap<>();

        //Ads without an asset are keyed at pageIndex*2-1, ads with an asset at pageIndex*2

        public Collection<PlacedAd> getAdsBetween(int startPageIndex, int endPageIndex) {
            NavigableMap<Integer, PlacedAd> range;
            // Both bounds are exclusive on the doubled keys. For example pages 2 and 6 select keys
            // 5 to 11: asset ads on pages 3 to 5 and asset-less ads on pages 3 to 6, including the
            // landing page.
            if (endPageIndex > startPageIndex) {
                range = placedAds.subMap(startPageIndex * 2, false, endPageIndex * 2, false);
            } else {
                range = placedAds.subMap(endPageIndex * 2, false, startPageIndex * 2, false);
            }
            return range.values();
        }

        /**
         * A null asset takes the odd key below the page's even key.
         */
        public void add(int key, PlacedAd ad) {
            if (ad.asset == null) {
                placedAds.put(key * 2 - 1, ad);
            } else {
                placedAds.put(key * 2, ad);
            }
        }
    }

    /**
     * Supplies the current size of the feed's page view in pixels; a zero side makes the observer
     * fall back to the screen size.
     */
    public interface ViewSizeProvider {

        Point getViewSize();

    }

    /**
     * Kinds of ad event reported to usage tracking and analytics.
     */
    public enum AdEventType {
        IMPRESSION("impression"),
        SKIPPED("skipped"),
        UNPLACED("unplaced");

        /**
         * Wire value sent to Flint as the previous ad's event.
         */
        public final String key;

        AdEventType(String key) {
            this.key = key;
        }
    }
}
