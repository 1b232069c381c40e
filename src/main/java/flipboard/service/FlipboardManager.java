package flipboard.service;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.flipboard.branch.BranchProvider;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.di.LocaleOverrideManager;
import app.feed.BranchDeepLinkProperties;
import app.identity.UserRepository;
import app.settings.AppRestarter;
import flipboard.io.NetworkManager;
import flipboard.io.RequestLogger;
import flipboard.jira.JiraClient;
import flipboard.json.JsonUtils;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.ConfigSetting;
import flipboard.model.FeedItem;
import flipboard.model.FirstRunSection;
import flipboard.model.SectionPageTemplate;
import flipboard.model.UserInfo;
import flipboard.model.UserState;
import flipboard.abtest.ExperimentManager;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Logger;
import io.reactivex.rxjava3.schedulers.Schedulers;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.flow.Flow;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import push.FcmManager;
import ud.PreferenceUtils;
import text.ResultObserver;

/**
 * The app's central object: made once by the application with its context, and reached from
 * everywhere through {@link #instance} / {@link #getInstance()}. It holds the current user, the
 * network manager, the app's settings prefs and database, the main-thread handler and the
 * background thread, and answers questions about the device and the build.
 */
public class FlipboardManager {
    /** The one manager; set when the application makes it. */
    public static FlipboardManager instance;

    /**
     * True only in a build for stores without Google Play services, where the Play sign-in helpers
     * are not used. This build has them.
     */
    public static final boolean restrictedBuild = false;

    /** How often a remote config file is fetched again at most: one hour. */
    static final long REFETCH_DURATION_MILLIS = TimeUnit.HOURS.toMillis(1);

    private static final int MAX_BREADCRUMBS = 50;

    public static FlipboardManager getInstance() {
        return instance;
    }

    public static FlipboardManager getInstance2() { return instance; }

    public static FlipboardManager getInstance3() { return instance; }

    public static FlipboardManager get() { return instance; }

    /** How the app presents itself: as the full app, or as the briefing app on partner devices. */
    public enum LaunchMode { CORE, BRIEFING }

    private final Context context;
    private final Handler mainHandler;
    private final Thread mainThread;
    private final RequestLogger requestLogger;
    private final BranchProvider branchProvider;
    private final UserRepository userRepository;
    private final SharedPreferences prefs;
    private final NetworkManager networkManager;
    private final ScheduledExecutorService background = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "FlipboardManager-background");
        t.setDaemon(true);
        return t;
    });
    private final Timer timer = new Timer("FlipboardManager-timer", true);
    private final Logger logger = Logger.main;
    private final CrashInfo crashInfo = new CrashInfo();
    private final CommentaryFetcher commentaryFetcher = new CommentaryFetcher(this);
    private final Map<String, RemoteFile> configs = new HashMap<>();
    private final Map<String, ConfigService> createdServices = new HashMap<>();
    private final Set<FirstRunSection> firstRunSections = new LinkedHashSet<>();
    private final Map<Section, List<FeedItem>> pendingReads = new HashMap<>();
    private final Map<String, Typeface> fonts = new HashMap<>();
    private final LaunchMode launchMode = LaunchMode.CORE;
    private final int launchCount;
    private final Database database;

    private volatile UserData user;
    private JiraClient jiraClient;
    private FlapApi sharedStorage;
    private ConfigHolder configHolder;
    private List<SectionPageTemplate> sectionPageTemplates;
    private volatile Activity currentActivity;
    private volatile boolean touchActive;
    private boolean hasPendingChanges;
    private volatile boolean refreshing;
    private String pendingNavFrom;
    private String launchSource;
    private String referringLink;

    /**
     * Made by the application on its main thread, which the handler and thread belong to. The
     * interceptors are the network interceptors of the app's HTTP client; the request logger's
     * interceptor is added as an application interceptor.
     */
    public FlipboardManager(Context appContext, Handler mainHandler, Thread mainThread, RequestLogger requestLogger,
                            List<Interceptor> networkInterceptors, BranchProvider branchProvider, UserRepository userRepository) {
        this.context = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
        this.mainHandler = mainHandler;
        this.mainThread = mainThread;
        this.requestLogger = requestLogger;
        this.branchProvider = branchProvider;
        this.userRepository = userRepository;
        instance = this;
        prefs = context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);
        launchCount = prefs.getInt("launch_count", 0) + 1;
        prefs.edit().putInt("launch_count", launchCount).apply();
        database = new Database(context);
        networkManager = new NetworkManager(prefs, message -> {
            logger.info("%s", message);
            return Unit.INSTANCE;
        }, Collections.singletonList(requestLogger.getInterceptor()), networkInterceptors, context, 60L);
        UsageEvent.Companion.setUsageManager(new AppUsageManager(context, networkManager.getClient(), userRepository));
        // The server's experiment groups saved by the last run
        ExperimentManager.INSTANCE.loadFromPrefs(prefs);
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(new ActivityTracker());
        }
    }

    // ---- the user

    /** The current user; the user the repository names (anonymous "0" without one) until another is switched in. */
    public UserData getUser() {
        UserData u = user;
        if (u == null) {
            synchronized (this) {
                u = user;
                if (u == null) {
                    u = new UserData(userRepository.getUid());
                    user = u;
                }
            }
        }
        return u;
    }

    /** Whether a prompt to log in again to an expired service is showing. */
    public boolean getRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    /**
     * Makes the given user the current one and tells the push service. A user with an id becomes
     * the one the user repository (stored "uid") names in the app's requests.
     */
    public void switchUser(UserData newUser) {
        UserData old = user;
        user = newUser;
        if (newUser.hasUserId() && !newUser.uid.equals(userRepository.getUid())) {
            userRepository.clearUid();
            PreferenceUtils.INSTANCE.getPrefs(context, PreferenceUtils.PrefFile.flipboard_settings_no_backup).edit().putString("uid", newUser.uid).apply();
        }
        // Another user: the old one's push token is unregistered and the new one registered.
        if (old != newUser) FcmManager.INSTANCE.onUserChanged(newUser, old);
        else updatePushSettings(newUser);
    }

    /** Applies a user that was loaded or synced apart from the current one. */
    public void applyUser(UserData newUser) {
        switchUser(newUser);
    }

    /** Called once the user got its server id: the user becomes the current one. */
    public void onUserIdSet(UserData userData) {
        if (user != userData) {
            switchUser(userData);
        }
    }

    public boolean isLoggedIn() {
        return getUser().isLoggedIn();
    }

    /**
     * A login answered by the server: the logged-in user becomes the current one with its services
     * and magazines, then syncs its state from the server and tells the observer.
     */
    public void onUserLoggedIn(UserInfo result, ResultObserver<UserData, UserData.SyncStatus, Object> observer) {
        UserInfo info = result.userInfo != null ? result.userInfo : result;
        UserData loggedIn = info.userid != null && !info.userid.equals(getUser().uid) ? new UserData(info.userid) : getUser();
        loggedIn.activityPubEligible = info.apEligible;
        loggedIn.activityPubEnabled = info.apEnabled;
        loggedIn.syncAccounts(info.myServices);
        // After the new user's load of its magazines from the database, on the same thread, so the server's list stays.
        scheduleRunnable(() -> loggedIn.setMagazines(info.magazines));
        switchUser(loggedIn);
        loggedIn.fetchMagazines();
        loggedIn.syncFromServer(observer);
    }

    /**
     * A login to another service: the user takes the accounts the answer lists, and the observer
     * gets the service id and the first of the user's sections from that service (or null).
     */
    public void loginUser(String serviceId, UserInfo userInfo, String navFrom, ResultObserver<String, Section, Object> observer) {
        UserData u = getUser();
        UserInfo info = userInfo.userInfo != null ? userInfo.userInfo : userInfo;
        if (info.myServices != null) {
            u.syncAccounts(info.myServices);
        }
        logger.info("login to %s from %s", serviceId, navFrom);
        Section serviceSection = null;
        for (Section s : u.sections) {
            if (serviceId.equals(s.getService())) {
                serviceSection = s;
                break;
            }
        }
        observer.onUpdate(serviceId, serviceSection, null);
    }

    /** Marks the user's sections from the service as outdated and refreshes them. */
    public void refreshSectionsForService(String serviceId) {
        List<Section> toRefresh = new ArrayList<>();
        for (Section s : getUser().sections) {
            if (serviceId.equals(s.getService())) {
                s.setNeedsUpdate(true);
                toRefresh.add(s);
            }
        }
        if (!toRefresh.isEmpty()) {
            FeedUpdater.refreshSections(toRefresh, false, false, -1, null, Collections.emptyMap(), null, null, null);
        }
    }

    /** Loads the content of sections that were just added to the user. */
    public void updateSections(List<Section> sections) {
        FeedUpdater.refreshSections(sections, true, false, -1, null, Collections.emptyMap(), null, null, null);
    }

    /** Registers the current user for push notifications with the server. */
    public void updatePushSettings(UserData userData) {
        if (userData == user && userData.hasUserId()) {
            FcmManager.INSTANCE.registerCurrentUser();
        }
    }

    /** Tells the notification badges that the user's unread counts changed. */
    public void postRefreshEvent() {
        UserData.eventBus.post(new UnreadCountsChangedEvent(getUser()));
    }

    /**
     * Logs out: the server session ends, the stored user id is dropped, an anonymous user takes
     * the place of the current one and the app starts again at its launch screen.
     */
    public void logOutWithScreen(Activity activity) {
        getConfigProvider().getApiService().logout()
                .subscribeOn(Schedulers.io())
                .onErrorComplete()
                .subscribe();
        resetUser();
        AppRestarter.INSTANCE.restartApp(activity != null ? activity : context);
    }

    /** The server asked for a new user id: the app goes on with an anonymous user. */
    public void resetUserByFlap() {
        logger.warning("server asked to reset user %s", getUser().uid);
        resetUser();
    }

    private void resetUser() {
        userRepository.clearUid();
        switchUser(new UserData(userRepository.getUid()));
    }

    /** Updates the profile at the server; the user's accounts take the profile the server answers with, and the profile views are told. */
    public io.reactivex.rxjava3.core.Observable<UserInfo> updateAccountProfile(String realName, String image, String description, String username) {
        return getConfigProvider().getApiService().updateProfile(realName, image, description, username, false)
                .doOnNext(info -> {
                    if (info.success) {
                        getUser().syncAccounts(info.myServices);
                        UserData.eventBus.post(new ProfileUpdatedEvent(getUser()));
                    }
                });
    }

    public io.reactivex.rxjava3.core.Observable<UserInfo> updateUserProfile(String realName, String image, String description, String username) {
        return updateAccountProfile(realName, image, description, username);
    }

    public io.reactivex.rxjava3.core.Observable<UserInfo> updateUserProfile2(String realName, String image, String description, String username) {
        return updateAccountProfile(realName, image, description, username);
    }

    public void unmuteAuthors(List<UserState.MutedAuthor> authors) {
        getUser().unmuteAuthors(authors);
    }

    public void unmuteSourceDomains(List<String> domains) {
        getUser().unmuteSourceDomains(domains);
    }

    // ---- sections

    public List<Section> getSections() {
        return getUser().sections;
    }

    public List<Section> getAllSections() {
        return getSections();
    }

    /** The topics picked on first launch, not yet added to the user. */
    public Set<FirstRunSection> getFirstRunSections() {
        return firstRunSections;
    }

    /**
     * Notes an item of the section as read; with a null item, the section's noted items are sent
     * to the server as read.
     */
    public void markItemRead(Section section, FeedItem item) {
        if (section == null) {
            return;
        }
        List<FeedItem> toSend = null;
        synchronized (pendingReads) {
            if (item != null) {
                item.isRead = true;
                List<FeedItem> items = pendingReads.get(section);
                if (items == null) {
                    items = new ArrayList<>();
                    pendingReads.put(section, items);
                }
                items.add(item);
            } else {
                toSend = pendingReads.remove(section);
            }
        }
        if (toSend != null && !toSend.isEmpty()) {
            getSharedStorage().markItemsRead(getUser(), section.getRemoteId(), section.getService(), toSend, null);
        }
    }

    public void setCurrentSection(Section section, FeedItem item) {
        markItemRead(section, item);
    }

    /** The page templates a section's items are laid out with, from sectionTemplates.json. */
    public synchronized List<SectionPageTemplate> getSectionPageTemplates() {
        if (sectionPageTemplates == null) {
            byte[] data = getOrCreateConfig("sectionTemplates.json").readBytes();
            List<SectionPageTemplate> templates = data != null
                    ? JsonUtils.fromBytes(data, new TypeToken<List<SectionPageTemplate>>() {})
                    : null;
            if (templates == null) {
                return Collections.emptyList();
            }
            sectionPageTemplates = templates;
        }
        return sectionPageTemplates;
    }

    public List<SectionPageTemplate> getPageTemplates() {
        return getSectionPageTemplates();
    }

    public SectionPageTemplate findSectionTemplate(String name) {
        for (SectionPageTemplate template : getSectionPageTemplates()) {
            if (template.getName().equals(name)) {
                return template;
            }
        }
        return null;
    }

    // ---- commentary

    public CommentaryFetcher getCommentaryFetcher() {
        return commentaryFetcher;
    }

    public CommentaryFetcher getSocialRepository() {
        return commentaryFetcher;
    }

    /**
     * Fetches the commentary of the given social ids; the callback gets the result on a background
     * thread. A failed fetch is logged and the callback is not called.
     */
    public void fetchCommentary(List<String> socialIds, Function1<? super CommentaryResult, Unit> callback) {
        getConfigProvider().getApiService().getCommentary(socialIds)
                .subscribeOn(Schedulers.io())
                .subscribe(callback::invoke, e -> logger.warning("commentary fetch failed: %s", e));
    }

    public void loadCommentary(List<String> socialIds, Function1<? super CommentaryResult, Unit> callback) {
        fetchCommentary(socialIds, callback);
    }

    // ---- threads

    public boolean isOnMainThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Runs the code now when on the main thread, else posts it there. */
    public void runOnMainThread(Runnable runnable) {
        if (isOnMainThread()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public void runFunctionOnMainThread(Runnable runnable) {
        runOnMainThread(runnable);
    }

    public void runOnUiThread(Runnable runnable) {
        runOnMainThread(runnable);
    }

    /** Posts the code to the main thread, to run after what is queued there. */
    public void postToMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void postFunctionToMain(Runnable runnable) {
        postToMain(runnable);
    }

    public void postOnUiThread(Runnable runnable) {
        postToMain(runnable);
    }

    public void postRunnableDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public void postDelayedFunction(long delayMillis, Runnable runnable) {
        postRunnableDelayed(runnable, delayMillis);
    }

    /** Runs the code on the background thread, one task after another. */
    public void scheduleRunnable(Runnable runnable) {
        background.execute(runnable);
    }

    public void scheduleFunction(Runnable runnable) {
        scheduleRunnable(runnable);
    }

    public void runInBackground(Runnable runnable) {
        scheduleRunnable(runnable);
    }

    public void scheduleDelayed(long delayMillis, Runnable runnable) {
        background.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
    }

    public void scheduleDelayedFunction(long delayMillis, Runnable runnable) {
        scheduleDelayed(delayMillis, runnable);
    }

    public Timer getTimer() {
        return timer;
    }

    // ---- the database

    public void runInTableTransaction(String table, DatabaseCallback callback) {
        runInTableTransaction(table, false, callback);
    }

    /** Runs the callback on the table in one transaction; one transaction at a time. */
    public void runInTableTransaction(String table, boolean writes, DatabaseCallback callback) {
        synchronized (database) {
            SQLiteDatabase db = writes ? database.getWritableDatabase() : database.getReadableDatabase();
            callback.runInTransaction(db, table);
        }
    }

    /** The app's database: the user's state, sections, accounts and magazines, by user id. */
    private static final class Database extends SQLiteOpenHelper {
        Database(Context context) {
            super(context, "flipboard.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE userstate (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, state BLOB, syncNeeded INTEGER, lastRefresh INTEGER)");
            db.execSQL("CREATE TABLE sections (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, descriptor BLOB, pos INTEGER, items BLOB, sectionId TEXT, title TEXT, service TEXT, image TEXT, tocItem BLOB, remoteId TEXT, private INTEGER, unreadRemoteId TEXT, metaData BLOB)");
            db.execSQL("CREATE TABLE accounts (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, descriptor BLOB, service TEXT, serviceId TEXT, name TEXT, screenName TEXT, email TEXT, image TEXT, profile TEXT, metaData BLOB)");
            db.execSQL("CREATE TABLE magazines (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, contributor INTEGER, descriptor BLOB)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    // ---- context, resources and screen

    public Context getContext() {
        return context;
    }

    public Context getAppContext() {
        return context;
    }

    public Context getApplicationContext() {
        return context;
    }

    public Resources getResources() {
        return context.getResources();
    }

    public Resources getAppResources() {
        return getResources();
    }

    public Resources getResources2() {
        return getResources();
    }

    public AssetManager getAssets() {
        return context.getAssets();
    }

    public AssetManager getAssets2() {
        return getAssets();
    }

    /** The activity in front, or null when none is resumed. */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public boolean isTablet() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public boolean isPhoneMode() {
        return !isTablet();
    }

    /** A large tablet: at least 720 dp on its shorter side. */
    public boolean isLargeScreen() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 720;
    }

    public boolean isRightToLeft() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    /** The screen's diagonal in inches. */
    public double getScreenDiagonal() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        double w = dm.widthPixels / (double) dm.xdpi;
        double h = dm.heightPixels / (double) dm.ydpi;
        return Math.sqrt(w * w + h * h);
    }

    /** For example "1080x2400, densityScale=2.75". */
    public String getScreenDescription() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels + ", densityScale=" + dm.density;
    }

    /** A touch is going on in a view that must not be disturbed (a flip, a drag). */
    public boolean isTouchActive() {
        return touchActive;
    }

    public void setTouchActive(boolean touchActive) {
        this.touchActive = touchActive;
    }

    /** False on devices without a touch screen, which are driven by keys or a remote. */
    public boolean isTouchEnabled() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    // ---- fonts

    private synchronized Typeface font(int resId, Typeface fallback) {
        String key = String.valueOf(resId);
        Typeface typeface = fonts.get(key);
        if (typeface == null) {
            try {
                typeface = ResourcesCompat.getFont(context, resId);
            } catch (Resources.NotFoundException e) {
                typeface = null;
            }
            if (typeface == null) {
                typeface = fallback;
            }
            fonts.put(key, typeface);
        }
        return typeface;
    }

    public Typeface getNormalFont() {
        return font(com.flipboard.ui.core.R.font.fakt_flipboard_normal, Typeface.DEFAULT);
    }

    public Typeface getMediumFont() {
        return font(com.flipboard.ui.core.R.font.fakt_flipboard_medium, Typeface.DEFAULT);
    }

    public Typeface getBoldFont() {
        return font(com.flipboard.ui.core.R.font.fakt_flipboard_con_bold, Typeface.DEFAULT_BOLD);
    }

    public Typeface getBlackFont() {
        return font(com.flipboard.ui.core.R.font.fakt_flipboard_con_black, Typeface.DEFAULT_BOLD);
    }

    public Typeface getBoldSerifFont() {
        return font(com.flipboard.ui.core.R.font.tiempos_text_semibold, Typeface.SERIF);
    }

    /** The app font of a weight name: light, normal, medium, semibold, bold or black. */
    public Typeface getFontByName(String name) {
        switch (name == null ? "normal" : name.toLowerCase(Locale.US)) {
            case "light":
                return font(com.flipboard.ui.core.R.font.fakt_flipboard_light, Typeface.DEFAULT);
            case "medium":
                return getMediumFont();
            case "semibold":
                return font(com.flipboard.ui.core.R.font.fakt_flipboard_semi_bold, Typeface.DEFAULT_BOLD);
            case "bold":
                return getBoldFont();
            case "black":
                return getBlackFont();
            default:
                return getNormalFont();
        }
    }

    /** The font of a weight in the sans ("sans") or serif ("serif") family. */
    public Typeface getTypefaceForWeight(String weight, String type) {
        if ("serif".equalsIgnoreCase(type)) {
            return "medium".equalsIgnoreCase(weight) || "normal".equalsIgnoreCase(weight)
                    ? font(com.flipboard.ui.core.R.font.tiempos_text_medium, Typeface.SERIF)
                    : getBoldSerifFont();
        }
        return getFontByName(weight);
    }

    /** The font links in status text are set in. */
    public Typeface getLinkStyle() {
        return getMediumFont();
    }

    // ---- prefs, logs and reports

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public SharedPreferences getSharedPreferences() {
        return prefs;
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return FirebaseAnalytics.getInstance(context);
    }

    public FirebaseAnalytics getAnalytics() {
        return getFirebaseAnalytics();
    }

    public Logger getLogger() {
        return logger;
    }

    public CrashInfo getCrashInfo() {
        return crashInfo;
    }

    public synchronized JiraClient getJiraClient() {
        if (jiraClient == null) {
            jiraClient = new JiraClient();
        }
        return jiraClient;
    }

    /** What happened last before a crash: recent steps and network requests, newest last. */
    public static final class CrashInfo {
        public final List<String> breadcrumbs = Collections.synchronizedList(new BoundedList());
        private final List<String> networkUrls = Collections.synchronizedList(new BoundedList());

        public void trackNetworkUrl(String url) {
            networkUrls.add(url);
        }

        private static final class BoundedList extends LinkedList<String> {
            @Override
            public boolean add(String s) {
                super.add(s);
                while (size() > MAX_BREADCRUMBS) {
                    removeFirst();
                }
                return true;
            }
        }
    }

    // ---- launches

    /** How many times the app was started, this start included. */
    public int getLaunchCount() {
        return launchCount;
    }

    public boolean isFirstLaunch() {
        return !prefs.getBoolean("first_launch_done", false);
    }

    public void markFirstLaunchDone() {
        prefs.edit().putBoolean("first_launch_done", true).apply();
    }

    /** Whether the first-launch choices have not been sent to the server yet. */
    public boolean getHasPendingChanges() {
        return hasPendingChanges;
    }

    public void setHasPendingChanges(boolean hasPendingChanges) {
        this.hasPendingChanges = hasPendingChanges;
    }

    /** Where the next app start came from (a notification, a deep link), for its usage event. */
    public void setPendingNavFrom(String navFrom) {
        pendingNavFrom = navFrom;
    }

    public void setLaunchSource(String source) {
        launchSource = source;
    }

    public void setReferringLink(String link) {
        referringLink = link;
    }

    public void clearPendingUsage() {
        pendingNavFrom = null;
        launchSource = null;
        referringLink = null;
    }

    /** Whether this first start came through a Branch deep link. */
    public boolean isBranchEnabled() {
        return branchProvider != null && branchProvider.isOpenedFirstLaunchViaBranch();
    }

    /**
     * The Branch deep link of the properties, as a flow of intents to start; null without a Branch
     * provider. Blocks while the link is made, so it is called off the main thread.
     */
    public Flow<? extends android.content.Intent> createBranchIntent(Context context, BranchDeepLinkProperties properties) throws InterruptedException {
        if (branchProvider == null) {
            return null;
        }
        return BuildersKt.<Flow<? extends android.content.Intent>>runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> branchProvider.getBranchDeepLink(context, properties, continuation));
    }

    // ---- the build and the device

    public LaunchMode getLaunchMode() {
        return launchMode;
    }

    public boolean isBriefing() {
        return launchMode == LaunchMode.BRIEFING;
    }

    public boolean isBoxer() {
        return isBriefing();
    }

    public boolean isInBoxerMode() {
        return isBriefing();
    }

    public boolean isSecondaryBuild() {
        return restrictedBuild;
    }

    /** A debuggable (internal) build, which shows the internal tools. */
    public boolean isInternalBuild() {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** An internal build, or a user the config lists as a debug user. */
    public boolean isDebugMode() {
        return isInternalBuild() || ConfigSettingHolder.getConfigSetting().getDebugUsers().contains(getUser().uid);
    }

    /** Mocking the home carousel is an internal tool. */
    public boolean getCanMockHomeCarousel() {
        return isInternalBuild();
    }

    /** Whether ads ask for the optimized page layout; an ads setting. */
    public boolean isOptimizePageEnabled() {
        return prefs.getBoolean("pref_key_enable_optimize_page", false);
    }

    /** A PIN opens an internal build when it is one of the config's debug users' ids. */
    public boolean isPinValid(String pin) {
        return pin != null && !pin.isEmpty() && ConfigSettingHolder.getConfigSetting().getDebugUsers().contains(pin);
    }

    private PackageInfo packageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return new PackageInfo();
        }
    }

    public String getVersionName() {
        String versionName = packageInfo().versionName;
        return versionName != null ? versionName : "0";
    }

    @SuppressWarnings("deprecation")
    public int getBuildNumber() {
        return packageInfo().versionCode;
    }

    /** The app's version, as "versionName.buildNumber". */
    public String getUserAgent() {
        return getVersionName() + "." + getBuildNumber();
    }

    /**
     * A version such as "4.3.40" as one number that orders versions: each part takes three
     * digits, so "4.3.40" gives 4003040. Parts that are not numbers count as 0.
     */
    public long parseVersionCode(String version) {
        long code = 0;
        String[] parts = version.split("\\.");
        for (int i = 0; i < 3; i++) {
            long part = 0;
            if (i < parts.length) {
                try {
                    part = Long.parseLong(parts[i].replaceAll("[^0-9].*$", ""));
                } catch (NumberFormatException e) {
                    part = 0;
                }
            }
            code = code * 1000 + Math.min(part, 999);
        }
        return code;
    }

    /** "tablet" or "phone": the idiom the server's config is picked for. */
    public String getDeviceType() {
        return isTablet() ? "tablet" : "phone";
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + ", API " + Build.VERSION.SDK_INT + ")";
    }

    public String getUdid() {
        return userRepository.getUdid();
    }

    public String getTuuid() {
        return userRepository.getTuuid();
    }

    /**
     * Whether the reading language matches the language of the content guide the topics come
     * from, so topic features can be offered in it.
     */
    public boolean matchesTopicLocale() {
        // The current locale is a string like "en_US"; its language is the part before the first "_".
        String language = LocaleOverrideManager.INSTANCE.getCurrentLocale().split("_")[0];
        return language.equalsIgnoreCase(ContentGuideManager.getContentGuideLanguage());
    }

    // ---- servers and config

    /** The client of the app's content server (Flap), created on first use. */
    public synchronized ConfigHolder getConfigProvider() {
        if (configHolder == null) {
            configHolder = new ConfigHolder();
        }
        return configHolder;
    }

    public NetworkManager getNetworkManager() {
        return networkManager;
    }

    public NetworkManager getNetworkClient() {
        return networkManager;
    }

    /** The older request API, with the URLs of the app's server. */
    public synchronized FlapApi getSharedStorage() {
        if (sharedStorage == null) {
            sharedStorage = new FlapApi(context);
        }
        return sharedStorage;
    }

    /** Where downloaded config files are kept. */
    public File getSharedDir() {
        File dir = new File(context.getFilesDir(), "shared");
        dir.mkdirs();
        return dir;
    }

    public long getRefetchDurationMillis() {
        return REFETCH_DURATION_MILLIS;
    }

    /**
     * The remote config file of the name, made once and fetched when stale. The fetch starts in the background:
     * the Flap client it uses reads config.json itself when it is made.
     */
    public RemoteFile getOrCreateConfig(String fileName) {
        RemoteFile file;
        synchronized (configs) {
            file = configs.get(fileName);
            if (file == null) {
                file = new RemoteFile(fileName);
                configs.put(fileName, file);
            }
        }
        background.execute(file::fetchIfStale);
        return file;
    }

    /** The app config as it is now, read from config.json. */
    public ConfigSetting fetchConfigNow() {
        return ConfigSettingHolder.getConfigSetting();
    }

    /** The app config sent to the issue tracker. */
    public ConfigSetting getFlapConfig() {
        return ConfigSettingHolder.getConfigSetting();
    }

    public ConfigService getConfigService(String serviceId) {
        return serviceId == null ? null : ConfigServiceRegistry.getServicesById().get(serviceId);
    }

    public boolean hasConfigService(String serviceId) {
        return getConfigService(serviceId) != null;
    }

    /** The service of the id from services.json, or a bare service with just the id. */
    public ConfigService getOrCreateConfigService(String serviceId) {
        ConfigService service = getConfigService(serviceId);
        if (service == null) {
            synchronized (createdServices) {
                service = createdServices.get(serviceId);
                if (service == null) {
                    service = JsonUtils.fromJson("{\"id\":" + JsonUtils.toJson(serviceId) + "}", ConfigService.class);
                    createdServices.put(serviceId, service);
                }
            }
        }
        return service;
    }

    public ConfigService getConfigServiceFromDomain(String domain) {
        return domain == null ? null : ConfigServiceRegistry.getServicesByDomain().get(domain);
    }

    /** The ids of the services in services.json. */
    public List<String> getServiceIds() {
        return new ArrayList<>(ConfigServiceRegistry.getServicesById().keySet());
    }

    /** The icon URL of a service, found by its id or else by its content domain. */
    public String getServiceIcon(String serviceId, String domain) {
        ConfigService service = getConfigService(serviceId);
        if (service == null) {
            service = getConfigServiceFromDomain(domain);
        }
        if (service == null) {
            return null;
        }
        return service.getIcon32URL() != null ? service.getIcon32URL() : service.getIcon();
    }

    /**
     * The server-sent text of the key in the reading language (English when that language has no
     * text), from dynamicStrings.json; the key itself when there is none.
     */
    public String getDynamicString(String key) {
        byte[] data = getOrCreateConfig("dynamicStrings.json").readBytes();
        Map<String, Map<String, String>> strings = data != null
                ? JsonUtils.fromBytes(data, new TypeToken<Map<String, Map<String, String>>>() {})
                : null;
        if (strings != null) {
            for (String language : new String[]{Locale.getDefault().getLanguage(), "en"}) {
                Map<String, String> texts = strings.get(language);
                if (texts != null && texts.get(key) != null) {
                    return texts.get(key);
                }
            }
        }
        return key;
    }

    /** A URL from the config, made absolute against the app server's base URL when it is relative. */
    public String resolveUrl(String url) {
        if (url == null || HttpUrl.parse(url) != null) {
            return url;
        }
        HttpUrl base = HttpUrl.parse(FlapBaseUrlSettings.INSTANCE.getBaseUrl());
        HttpUrl resolved = base != null ? base.resolve(url) : null;
        return resolved != null ? resolved.toString() : url;
    }

    /** Keeps the activity in front. */
    private final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (currentActivity == activity) {
                currentActivity = null;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
