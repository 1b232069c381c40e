/*
 * Keeps one user's subscribed sections, accounts, magazines and synced user state in memory,
 * loading them from local database tables when constructed and writing changes back. Each local
 * edit runs as a StateChange inside applyStateChangeWithDelay under stateLock, which rebuilds
 * pendingState from currentState plus every section except cover stories and schedules a timer
 * that sends it through putUserState. Down syncs from syncFromServer and refreshUserInfo go
 * through applyServerState, which sets applyingServerState so its own removals and inserts are not
 * queued back as pending changes. Progress is reported through syncStatus, the sync callbacks and
 * the event buses, and cover stories is held at index 0 of the section list.
 */
package flipboard.service;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.text.TextUtils;

import functions.ErrorConsumer;
import io.reactivex.rxjava3.functions.Function;

import com.flipboard.data.models.ValidSectionLink;

import flipboard.io.ItemCache;
import flipboard.io.SectionStore;
import flipboard.json.JsonUtils;
import flipboard.model.Ad;
import flipboard.model.DefaultSectionInfo;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.model.MagazineListResult;
import flipboard.model.TocSection;
import flipboard.model.UserInfo;
import flipboard.model.UserService;
import flipboard.model.UserState;
import flipboard.model.UserStatistics;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.UnreadNotificationsResponse;
import flipboard.model.utils.ConversionHelper;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import push.FcmManager;

import ads.reporting.SectionBoardActions;

import text.ObjectPool;
import text.ResultObservable;
import text.ResultObserver;
import text.StringFormatter;

import observers.EmptyConsumer;
import reactive.EventBus;
import events.TypedEventBus;

import retrofit2.Response;
import okhttp3.ResponseBody;

import ads2.AppRestarter;
import ads2.ErrorReporterKt;
import ads2.ItemCallback;
import ads2.OnboardingState;
import ads2.SignInManager;

import notifications.NotificationsRepository;

import scheduling.Schedulers;
import uischeduling.MainSchedulers;
import io.reactivex.rxjava3.core.Observable;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

/**
 * This class holds current user's data, including Sections {@link Section}
 * Magazines {@link Magazine} and Accounts {@link Account}. It is synced with the server.
 */
public class UserData extends ResultObservable<UserData, UserData.SyncStatus, Object> {
    /**
     * Shared by the whole package; SavePositionsAction logs through UserData.log as well.
     */
    public static final Logger log = Logger.create("service");

    /**
     * State last read from the userstate table or accepted from the server; null until one is
     * loaded. isLoggedIn is just a null check on it, and every StateChange below returns false
     * when it is missing, so no sync gets queued.
     */
    UserState currentState;

    /**
     * This state is sent to the server some time after it's set.
     */
    public UserState pendingState;

    /**
     * Accounts by account key.
     */
    public final Map<String, Account> accounts = new ConcurrentHashMap<>(30);

    /**
     * time in ms that the current state needs to be sent to server
     */
    long syncNeededAt;

    /**
     * the pending sync timer. NULL if no sync is currently needed
     */
    TimerTask syncTimerTask;

    /**
     * are we applying a state from the server? (then don't sync back)
     */
    private boolean applyingServerState;
    /**
     * last time in ms that the user's sections were refreshed
     */
    long lastRefresh;
    /**
     * time in ms of the last user info fetch
     */
    private long lastUserInfoFetch;
    /**
     * The user's own magazines
     */
    List<Magazine> magazines;

    /**
     * Magazines where the user is a contributor
     */
    List<Magazine> contributorMagazines;

    /**
     * Cached after the first fetch whose boards are valid; clearRecommendedBoards sets it back to
     * null so the next getRecommendedBoards call goes to the network again.
     */
    private RecommendedBoards recommendedBoards;

    /**
     * <code>true</code> if this user's profile is set to private
     */
    public boolean privateProfile;

    /**
     * <code>true</code> if ActivityPub is eligible for this user
     */
    public boolean activityPubEligible;

    /**
     * <code>true</code> if ActivityPub is enabled for this user
     */
    public boolean activityPubEnabled;

    /** The account switches the server sends with the user info: video (FTV), flea experiments, hidden followers, a hidden user. */
    private boolean ftvEnabled;
    private boolean fleaEnabled;
    private boolean followersHidden;
    private boolean hidden;

    public boolean isFtvEnabled() { return ftvEnabled; }

    public boolean isFleaEnabled() { return fleaEnabled; }

    public boolean isFollowersHidden() { return followersHidden; }

    public boolean isHidden() { return hidden; }

    /**
     * The cover stories section; created even if it doesn't exist in the database.
     * It is also kept in this.sections.
     */
    Section coverStories;

    /**
     * Singleton taken once at construction; every table transaction, scheduled runnable and the
     * sync timer in this class go through it.
     */
    final FlipboardManager manager = FlipboardManager.getInstance2();

    /**
     * Pool of MutedAuthor probe objects for the strict check in isItemMuted, which obtains one per
     * call and releases it before returning.
     */
    private ObjectPool<Class> mutedAuthorPool = new ObjectPool<Class>(1, 3);
    /**
     * When true, applyStateChangeWithDelay queues a sync even for an offline session or a user
     * without an id; when false those two cases only apply the change locally.
     */
    public boolean syncEnabled = false;
    /**
     * Receives every status passed to setSyncStatus, including SYNC_STARTED, in the order they are
     * set.
     */
    public final EventBus<SyncStatus> syncStatusEvents = new EventBus<>();
    /**
     * This user's subscribed sections, in display order.
     */
    public List<Section> sections = new CopyOnWriteArrayList<>();
    /**
     * Sections that were looked up but are not subscribed.
     */
    private final List<Section> nonSubscribedSections = new CopyOnWriteArrayList<>();
    /**
     * Static, so every UserData instance posts section, title, magazine and account events onto
     * the same bus.
     */
    public final static EventBus<ServiceEvent> eventBus = new EventBus<>();
    /**
     * Preferences holding the local like and flip counters that updateLocalLikeCount and
     * updateLocalFlipCount adjust.
     */
    private SharedPreferences prefs = FlipboardManager.getInstance2().getPrefs();
    public final TypedEventBus<ItemFeedbackNotice, ItemFeedbackType> itemFeedbackEvents = new TypedEventBus<>();
    /**
     * Carries HiddenItemNotice and SourceMutedNotice events posted by hideItem, hideSourceUrl and
     * the mute methods.
     */
    public final TypedEventBus<UserNotice, UserNotice.NoticeType> noticeEvents = new TypedEventBus<>();

    /**
     * Typed event that names the feedback kind and the item it concerns.
     */
    public static class ItemFeedbackNotice extends TypedEventBus.TypedEvent<ItemFeedbackType> {
        public final FeedItem item;

        public ItemFeedbackNotice(ItemFeedbackType noticeType, FeedItem item) {
            super(noticeType);
            this.item = item;
        }
    }

    public enum ItemFeedbackType {
        FLAGGED_ITEM, DISINTEREST, OFF_TOPIC, REPORT_PAYWALL, MUTED_ITEM, UNMUTED_SOURCE
    }

    /**
     * Current sync status. While it is SYNC_STARTED, syncFromServer refuses to start a second down
     * sync. The constructor seeds it with SYNC_SUCCEEDED when a state was loaded and SYNC_FAILED
     * otherwise.
     */
    private SyncStatus syncStatus;
    /**
     * Observers registered for a single sync; they stay subscribed through SYNC_STARTED and are
     * dropped together when a terminal status arrives. Access is guarded by the list's own
     * monitor.
     */
    private final ArrayList<ResultObserver<UserData, SyncStatus, Object>> syncCallbacks = new ArrayList<>();

    public enum SyncStatus {
        /** Started downsyncing from server **/
        SYNC_STARTED,
        /** Couldn't sync with server, changes may not be saved **/
        SYNC_FAILED,
        /** Successfully synced with server **/
        SYNC_SUCCEEDED,
        SYNC_NOT_REQUIRED
    }

    /**
     * A unit of change run under stateLock by applyStateChangeWithDelay; returning false means
     * nothing changed, and then no pending state is built and no sync is scheduled.
     */
    public interface StateChange {
        boolean run();
    }

    /**
     * Flipboard user id of the user; "0" when logged out.
     */
    public String uid;

    /**
     * Base notice carrying the string resource id shown to the user; getMessageId returns that
     * same id.
     */
    @Deprecated
    public abstract static class UserNotice extends TypedEventBus.TypedEvent<UserNotice.NoticeType> {
        public enum NoticeType {
            ITEM_HIDDEN, SOURCE_MUTED
        }

        public final int labelResId;

        public UserNotice(NoticeType noticeType, int labelResId) {
            super(noticeType);
            this.labelResId = labelResId;
        }

        public int getMessageId() { return labelResId; }
    }

    /**
     * Notice for a single hidden item, keeping the item so listeners can find it in their feeds.
     */
    public static class HiddenItemNotice extends UserNotice {
        public final FeedItem item;

        public HiddenItemNotice(FeedItem feedItem, int labelResId) {
            super(NoticeType.ITEM_HIDDEN, labelResId);
            this.item = feedItem;
        }
    }

    /**
     * Notice posted after an author or source domain is muted; it carries only the label.
     */
    public static class SourceMutedNotice extends UserNotice {
        public SourceMutedNotice(int labelResId) {
            super(NoticeType.SOURCE_MUTED, labelResId);
        }
    }

    /**
     * Set user ID and reload the user state, accounts, magazines and sections from the database.
     */
    public UserData(String uid) {
        // The uid is reported to Crashlytics only when it is a real id; TextUtils.isEmpty covers
        // both null and empty, and "0" is the logged-out uid.
        if (!TextUtils.isEmpty(uid) && !uid.equals("0")) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(uid);
        } else {
            // anonymize
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId("");
        }
        this.uid = uid;
        // Order matters: the row must exist before loadUserState reads it, and accounts must be
        // loaded before loadSections, which drops service sections whose service has no account.
        // Magazines load on a background runnable, so they may still be null when the constructor
        // returns.
        createUserStateRecord();
        loadUserState(); // load user state before we try to apply it
        loadAccounts();
        loadMagazinesAsync(true);
        loadSections();
        // A non-zero syncNeededAt read back from the table means a change was recorded but not
        // pushed before the last shutdown; a null change rebuilds pendingState from what was just
        // loaded and schedules the push again.
        if (syncNeededAt > 0) {
            applyStateChange(null);
        }
        syncStatus = isLoggedIn() ? SyncStatus.SYNC_SUCCEEDED : SyncStatus.SYNC_FAILED;
        SharedPreferences preferences = manager.getPrefs();

        // clear old item storage if necessary
        if (!preferences.getBoolean("has_cleared_old_item_storage", false)) {
            // The flag is written before the clear is scheduled, so the clear is requested at most
            // once per preferences store even if that runnable never completes.
            preferences.edit().putBoolean("has_cleared_old_item_storage", true).apply();
            FlipboardManager.getInstance2().scheduleRunnable(new Runnable() {
                @Override
                public void run() {
                    clearOldItemStorage();
                }
            });
        }
    }

    /**
     * Debounces pushes: each call cancels the previous timer and, when something is pending,
     * starts a new one after additionalDelay. For example, changes at 0 ms and 3000 ms with the
     * default 5000 ms delay give a single push at about 8000 ms.
     */
    private void scheduleSyncTimer(long additionalDelay) {
        synchronized (stateLock) {
            // state is now dirty: we need to sync this up to the server.
            if (syncTimerTask != null) {
                syncTimerTask.cancel();
            }
            if (pendingState != null) {
                syncTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Offline at fire time: the task returns without clearing pendingState, so
                        // the change stays queued until rescheduleSyncIfPending or a later change
                        // schedules another timer.
                        if (!FlipboardManager.getInstance2().getNetworkManager().isConnected()) {
                            return;
                        }
                        synchronized (stateLock) {
                            // A timer that was already running when it got cancelled finds a newer
                            // task installed and does nothing, so only the latest timer can push.
                            if (this == syncTimerTask) {
                                syncTimerTask = null;
                                // The pending state is taken and cleared under the lock before the
                                // network call, so any change made while the push is in flight
                                // builds a fresh pendingState and its own timer.
                                UserState state = pendingState;
                                pendingState = null;
                                syncNeededAt = 0;
                                pushUserState(state);
                            }
                        }
                    }
                };
                manager.getTimer().schedule(syncTimerTask, additionalDelay);
            }
        }
    }

    /**
     * Adapter used by subscribeSectionAsync. The flag named subscribe is passed on as
     * subscribeAuthorSection's logUsage argument, and the other arguments are passed through in
     * order.
     */
    private Section subscribeSectionWithAd(boolean subscribe, boolean notifyChange,
                                           String itemFeedbackEnum, String placement, Ad ad,
                                           String nav, Section section) {
        return subscribeAuthorSection(section, subscribe, notifyChange, itemFeedbackEnum, placement, ad, nav);
    }

    /**
     * Create a userstate entry in the database, if possible.
     */
    private void createUserStateRecord() {
        // Inserts a row only when no row for this uid exists yet. That lets both the constructor
        // and setUserId call it without creating duplicates.
        if (!hasUserId()) {
            return; // can't do anything without a uid
        }

        manager.runInTableTransaction("userstate", true, new DatabaseCallback() {
            @Override
            public void execute() {
                query("select uid from userstate where uid = ?", uid);
                if (!cursor.moveToNext()) {
                    ContentValues cv = new ContentValues();
                    cv.put("uid", uid);
                    insert(cv);
                    log.debug("created userstate for uid=%s", uid);
                }
            }
        });
    }

    /**
     * Reads the stored JSON state plus two timestamps that the table keeps in seconds. A row
     * without a state blob leaves currentState null, so the user still counts as not logged in.
     */
    private void loadUserState() {
        if (!hasUserId()) {
            return; // can't do anything without a uid
        }

        manager.runInTableTransaction("userstate", true, new DatabaseCallback() {
            @Override
            public void execute() {
                query("SELECT * FROM userstate where uid = ?", uid);
                if (cursor.moveToNext()) {
                    log.debug("cursor count: %d", cursor.getCount());
                    byte[] stateBlob = getBlob("state");
                    if (stateBlob != null) {
                        currentState = JsonUtils.fromJson(stateBlob, UserState.class);
                    }
                    // Seconds to milliseconds: a stored value of 12345 becomes 12345000 ms;
                    // applyStateChangeWithDelay and saveUserState divide by 1000 when writing it
                    // back.
                    syncNeededAt = getLong("syncNeeded") * 1000;
                    lastRefresh = getLong("lastRefresh") * 1000L;
                    log.debug("last refresh: %s", new Date(lastRefresh));
                }
            }
        });

        if (currentState != null) {
            log.debug("Revision %d", currentState.getRevision());
            // Push settings are refreshed only when a stored state exists, since they are read
            // from that state.
            manager.updatePushSettings(this);
        } else {
            log.debug("No existing user state for: %s", uid);
        }
    }

    /**
     * Get a section with this remoteId, from the user's sections, the non-subscribed sections,
     * the notifications or the section store. Returns null if none is found.
     */
    public Section findSection(String remoteId) {
        // Searched in order: subscribed sections, then looked-up unsubscribed ones, then the
        // notifications repository, then SectionStore; the first exact remote id match wins, and a
        // null id returns null without searching.
        if (remoteId != null) {
            for (Section section : sections) {
                if (remoteId.equals(section.getRemoteId())) {
                    return section;
                }
            }
            for (Section section : nonSubscribedSections) {
                if (remoteId.equals(section.getRemoteId())) {
                    return section;
                }
            }
            Section section = NotificationsRepository.getInstance().getSection(remoteId);
            if (section != null) {
                return section;
            }
            return SectionStore.findSection(remoteId);
        }
        return null;
    }

    /**
     * Matches the service name ignoring case and skips accounts whose user service or service name
     * is missing. With two accounts for one service, which one is found depends on the map's
     * iteration order.
     */
    private UserService findUserService(String serviceName) {
        for (Account a : accounts.values()) {
            if (a != null) {
                UserService userService = a.getUserService();
                if (userService == null || userService.getService() == null) {
                    continue;
                }

                if (userService.getService().equalsIgnoreCase(serviceName)) {
                    return userService;
                }
            }
        }
        return null;
    }

    /**
     * Visits subscribed sections first, then unsubscribed ones, comparing the service name
     * case-sensitively; service must not be null because equals is called on it.
     */
    private void forEachSectionInService(String service, ItemCallback<Section> callback) {
        for (Section cursor : sections) {
            if (cursor.isServiceSection() && service.equals(cursor.getService())) {
                callback.onItem(cursor);
            }
        }
        for (Section cursor : nonSubscribedSections) {
            if (cursor.isServiceSection() && service.equals(cursor.getService())) {
                callback.onItem(cursor);
            }
        }
    }

    /**
     * remove section, with no further questions.
     * reorder is whether or not to reset the section indices after the operation. Set to false to save cycles when deleting multiple sections.
     */
    private boolean removeSection(final Section section, final boolean reorder, final boolean logUsage, final String itemFeedbackEnum, final String placement) {
        // don't allow the CoverStories to be deleted from our list of sections
        if (section == coverStories) {
            // Identity check against the cover stories object, so cover stories can never be
            // removed this way, including by refreshAllSections and applyServerState.
            return false;
        }

        // The list removal runs as a StateChange, so it and the rebuilt pending state happen
        // together under stateLock. When the section is not in the list, the change returns false
        // and neither the row delete nor any event follows. During applyServerState the change
        // still runs but queues no sync.
        if (applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                int i = sections.indexOf(section);
                if (i >= 0) {
                    sections.remove(i);
                    section.setInToc(false);
                    log.info("removed section: %s", section);
                    if (logUsage) {
                        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.unsubscribe, UsageEvent.EventCategory.section);
                        event.set(UsageEvent.CommonEventData.section_id, section.getRemoteId());
                        event.set(UsageEvent.CommonEventData.partner_id, section.getPartnerId());
                        event.set(UsageEvent.CommonEventData.nav_from, itemFeedbackEnum);
                        event.set(UsageEvent.CommonEventData.type, section.getFeedType());
                        // ad_id is set only for a positive id; the ad type and referring section
                        // are sent as they are.
                        if (section.getAdId() > 0) {
                            event.set(UsageEvent.CommonEventData.ad_id, section.getAdId());
                        }
                        event.set(UsageEvent.CommonEventData.ad_type, section.getAdType());
                        event.set(UsageEvent.CommonEventData.referring_section_id, section.getReferringSectionId());
                        if (placement != null) {
                            event.set(UsageEvent.CommonEventData.method, placement);
                        }
                        event.submit();
                    }
                } else {
                    log.warn("failed to find section for deleting: %s", section.getRemoteId());
                    return false; // don't need to update in db or apply state change
                }
                return true;
            }
        })) {
            // The database row is deleted by row id only after the in-memory removal succeeded,
            // then the section's cached articles are cleared.
            manager.runInTableTransaction("sections", true, new DatabaseCallback() {
                @Override
                public void execute() {
                    delete("id = ?", new String[]{String.valueOf(section.getId())});
                }
            });
            // Delete article cache for that section
            ItemCache.clearSection(section);
            // reorder sections with this one removed
            if (reorder) {
                // Renumbers what is left; callers removing many sections pass false and sort once
                // afterwards, so only a titles-changed event is posted here.
                updateSectionPositions(sections, true);
            } else {
                eventBus.post(new TitlesChangedRequest(this));
            }

            section.setId(0); // remove ID, in case the caller decides to re-add it
            // Listeners get a SectionRequest for the removed section after its id has been reset.
            eventBus.post(new SectionRequest(this, section));
            return true;
        }
        return false;
    }

    public void addNonSubscribedSection(Section section) {
        // No duplicate check; the getOrCreate methods call getSectionByRemoteId first and add only
        // when that returns null.
        nonSubscribedSections.add(section);
    }

    /**
     * looks through the current user's magazines
     * true if there is a contributor magazine with this section's remote ID
     * otherwise false
     */
    public boolean isContributorSection(Section c) {
        // Returns false while contributor magazines are not loaded. The section id is given the
        // auth/ prefix when it lacks one before comparing, so "x" is compared as "auth/x".
        if (contributorMagazines != null) {
            String remoteID = c.getRemoteId();
            if (!remoteID.startsWith("auth/"))
                remoteID = "auth/" + remoteID;
            for (Magazine m : contributorMagazines) {
                if (m.remoteid.equals(remoteID)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void addSyncCallback(ResultObserver<UserData, SyncStatus, Object> callback) {
        // Added both to the list and as an observer, so the callback hears the statuses of the
        // next sync and is removed once that sync ends.
        synchronized (syncCallbacks) {
            syncCallbacks.add(callback);
            addObserver(callback);
        }
    }

    public boolean isContributorMagazine(String target) {
        // Compares magazine targets; contributor magazines without a target are skipped.
        if (contributorMagazines != null) {
            for (Magazine m : contributorMagazines) {
                if (m.magazineTarget != null && m.magazineTarget.equals(target))
                    return true;
            }
        }
        return false;
    }

    public void checkRevision(int revision) {
        // Any difference, in either direction, starts a down sync. For example, local revision 12
        // against 13 syncs, and so does having no state at all.
        if (currentState == null || revision != currentState.getRevision()) {
            log.debug("revision mismatch: syncing");
            syncUserState();
        }
    }

    void loadAccounts() {
        // Each row becomes an Account read from the cursor, keyed by its account key, so a later
        // row with the same key replaces an earlier one in the map.
        manager.runInTableTransaction("accounts", true, new DatabaseCallback() {
            @Override
            public void execute() {
                query("SELECT * FROM ACCOUNTS where uid = ?", uid);
                while (cursor.moveToNext()) {
                    Account a = new Account(UserData.this, this);
                    accounts.put(a.getAccountKey(), a);
                    setCrashlyticsUsername(a);
                }
            }
        });
        log.info("Loaded %,d accounts from database", accounts.size());
    }

    /**
     * Marks sections of the given account's service as needing an update. With a null account,
     * marks every non-Flipboard section whose service has an account.
     */
    void updateSectionsForAccount(Account theAccount) {
        for (Section s : sections) {
            if (theAccount == null) {
                if (!"flipboard".equals(s.getService()) && hasAccountForService(s.getService())) {
                    s.setNeedsUpdate(true);
                }
            } else if (s.isServiceSection() && s.getService().equals(theAccount.getService())) { //it's a service section, and this is the right account
                s.setNeedsUpdate(true);
            }
        }
    }

    /**
     * Fills fresh local lists and assigns the fields only after the transaction ends, so readers
     * see either the old lists or the complete new ones. The ORDER BY puts non-contributor rows
     * first, then orders by id. A missing table leaves both fields as empty lists rather than
     * null, which keeps getMagazines from starting a fetch.
     */
    void loadMagazines() {
        final List<Magazine> magazines = new ArrayList<>();
        final List<Magazine> contributorMagazines = new ArrayList<>();
        manager.runInTableTransaction("magazines", new DatabaseCallback() {
            @Override
            public void execute() {
                if (tableExists("magazines")) {
                    query("SELECT * FROM MAGAZINES WHERE uid = ? ORDER BY contributor ASC, id ASC", uid);
                    while (cursor.moveToNext()) {
                        Magazine m = ConversionHelper.databaseHandlerToMagazine(this);
                        if (getBoolean("contributor"))
                            contributorMagazines.add(m);
                        else
                            magazines.add(m);
                    }
                } else {
                    log.warn("Unable to load magazines because table doesn't exist");
                }
            }
        });
        this.magazines = magazines;
        this.contributorMagazines = contributorMagazines;
        log.info("Loaded " + this.magazines.size() + " magazines and " + this.contributorMagazines.size() + " contributor magazines from database");
    }

    /**
     * Marks all sections dirty
     */
    void refreshSectionStates() {
        for (Section s : sections) {
            s.markDirty();
        }
    }

    void loadMagazinesAsync(boolean async) {
        // Only the background path posts MagazinesChangedEvent; the synchronous path leaves
        // notifying to the caller.
        if (async) {
            FlipboardManager.getInstance2().scheduleRunnable(new Runnable() {
                @Override
                public void run() {
                    loadMagazines();
                    eventBus.post(new MagazinesChangedEvent(UserData.this));
                }
            });
        } else {
            loadMagazines();
        }
    }

    /**
     * clear out old section item storage
     */
    public void clearOldItemStorage() {
        // The update has no where clause, so the items column is nulled in every row, for all
        // uids. An empty table updates zero rows and is logged as an error as well.
        manager.runInTableTransaction("sections", new DatabaseCallback() {
            @Override
            public void execute() {
                ContentValues values = new ContentValues();
                values.put("items", (byte[]) null);
                if (db.update(table, values, null, null) < 1) {
                    Logger.defaultLog.error("Unable to clear old item storage");
                }
            }
        });
    }

    void loadSections() {
        final List<Section> orphans = new ArrayList<>();
        FlipboardManager flipboardManager = FlipboardManager.getInstance2();
        flipboardManager.runInTableTransaction("sections", true, new DatabaseCallback() {
            @Override
            public void execute() {
                // Only this uid's rows are read. Section.fromDatabase can return null, and such
                // rows are skipped.
                query("SELECT descriptor,sectionId,title,service,image,tocItem,id,pos,remoteId,private,unreadRemoteId,metaData FROM sections WHERE uid = ?",
                        uid);
                while (cursor.moveToNext()) {
                    Section currentEntry = Section.fromDatabase(this);
                    if (currentEntry != null) {
                        if (currentEntry.isCoverStories()) {
                            // Only the first cover stories row is kept; later ones are skipped in
                            // memory but their rows stay in the table.
                            if (coverStories != null) {
                                continue;
                            }
                            coverStories = currentEntry;
                        } else if (currentEntry.isServiceSection() && !hasAccountForService(currentEntry.getService())) {
                            // service section, and there's no associated account
                            orphans.add(currentEntry);
                            continue;
                        }
                        if (!currentEntry.isCoverStories()) {
                            currentEntry.setInToc(true);
                        }
                        sections.add(currentEntry);
                    }
                }
            }
        });

        log.info("Loaded %d sections from database: coverStories = %s", sections.size(), coverStories);

        // If the user's TOC on disk doesn't contain the cover stories, create and add it to the userdata.
        if (coverStories == null) {
            // No stored cover stories: a new object is used right away and its database insert is
            // deferred to a scheduled runnable.
            coverStories = new Section("auth/flipboard/coverstories", null, null, "flipboard", "", true);
            FlipboardManager.getInstance2().scheduleRunnable(new Runnable() {
                @Override
                public void run() {
                    addAndSubscribeSection(coverStories, false, true, null, null, null);
                }
            });
            coverStories.setNeedsUpdate(true);
        }

        // the sections aren't necessarily ordered correctly
        sortSections();

        // make sure cover stories is at the top
        if (coverStories.getPosition() != 0) {
            sections.remove(coverStories);
            sections.add(0, coverStories);
            int i = 0;
            for (Section s : sections) {
                s.setPosition(i++);
            }
        }

        // delete orphans
        if (orphans.size() > 0) {
            // delete section entries for orphans, one by one, in a table txn
            flipboardManager.runInTableTransaction("sections", true, new DatabaseCallback() {
                @Override
                public void execute() {
                    for (Section s : orphans) {
                        delete("id = ?", new String[]{String.valueOf(s.getId())});
                    }
                }
            });
            // A null change rebuilds the pending state from the remaining sections, so the server
            // is told the orphans are gone.
            applyStateChange(null); // recreate user state without these values
        }
        eventBus.post(new TitlesChangedRequest(this));
    }

    public void removeDuplicateSections() {
        // Keeps the first section for each remote id and removes later ones with reordering on;
        // iterating the CopyOnWriteArrayList walks a snapshot, so removals during the loop do not
        // throw.
        Set<String> sectionIds = new HashSet<>();
        for (Section s : sections) {
            if (!sectionIds.add(s.getRemoteId())) {
                removeSection(s, true, false, null, null);
            }
        }
    }

    /**
     * Move the section at position startAt to position endAt.
     *
     * @param startAt initial position of the section we want to move
     * @param endAt   final position for the section we want to move
     * @param subCove whether {@code startAt} and {@code endAt} are a sub-coverstories positions or real ones.
     */
    public boolean moveSection(int startAt, int endAt, boolean subCove) {
        // subCove indexes leave out cover stories, so non-negative ones are shifted by one: a move
        // from 0 to 2 becomes 1 to 3.
        if (subCove) {
            if (startAt >= 0) {
                ++startAt;
            }
            if (endAt >= 0) {
                ++endAt;
            }
        }
        // Index 0 belongs to cover stories, so moving from or to it is refused. A true result only
        // means the move was scheduled; MoveSectionAction can still reject the indexes when it
        // runs.
        if ((startAt == 0) || (endAt == 0))
            return false;
        FlipboardManager.getInstance2().scheduleRunnable(new MoveSectionTask(this, startAt, endAt));
        return true;
    }

    public void removeMagazine(String target) {
        // Looks only in the user's own magazines; a subscribed section for the magazine is
        // unsubscribed with usage logging. MagazinesChangedEvent is posted even when nothing
        // matched.
        Magazine m = findMagazine(target);
        if (m != null) {
            magazines.remove(m);
            Section s = getSectionByRemoteId(m.remoteid);
            if (s != null) {
                if (removeSection(s, true, true, null, null))
                    log.info("Removed magazine from subscriptions because it was removed from 'My magazines'");
            }
        }
        eventBus.post(new MagazinesChangedEvent(this));
    }

    public void muteAuthor(FeedSectionLink link) {
        // The usage event is submitted before the mute, so it is logged even when no state is
        // loaded.
        UsageEvent.create(UsageEvent.EventAction.mute, UsageEvent.EventCategory.social)
                .set(UsageEvent.CommonEventData.section_id, link.remoteid)
                .set(UsageEvent.CommonEventData.type, link.feedType)
                .submit();

        UserState.MutedAuthor mutedAuthor = new UserState.MutedAuthor();
        mutedAuthor.authorID = link.userID;
        mutedAuthor.authorUsername = link.username;
        mutedAuthor.authorDisplayName = link.title;
        mutedAuthor.serviceName = link.service;
        muteAuthors(Collections.singletonList(mutedAuthor));
    }

    public void syncUserState() {
        // A down sync with no callback, so its outcome is only visible through syncStatus, the
        // observers and syncStatusEvents.
        syncFromServer(null);
    }

    public void muteAuthors(final List<UserState.MutedAuthor> authors) {
        // UserState.muteAuthors decides whether anything changed and so whether a sync is queued.
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                if (currentState != null) {
                    return currentState.muteAuthors(authors);
                } else {
                    Logger.defaultLog.error("Can't mute user, currentState is null");
                    return false;
                }
            }
        });

        // Every section is marked dirty whether or not the mute changed anything, and the notice
        // is posted on the main thread.
        refreshSectionStates();
        FlipboardManager.getInstance2().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                noticeEvents.post(new SourceMutedNotice(flipboard.core.R.string.story_hidden_label_title));
            }
        });
    }

    /**
     * fetch state from server, and overwrite local state with server state.
     */
    public void syncFromServer(final ResultObserver<UserData, SyncStatus, Object> callback) {
        // The callback is registered before the early returns, so a refused sync still delivers
        // SYNC_FAILED to it; when a sync is already running it gets that sync's final status.
        if (callback != null)
            addSyncCallback(callback);

        // Local changes still waiting to be pushed block the down sync, which is reported as
        // failed.
        if (pendingState != null) {
            setSyncStatus(SyncStatus.SYNC_FAILED);
            return;
        }

        if (!hasUserId()) {
            setSyncStatus(SyncStatus.SYNC_FAILED);
            return;
        }
        if (syncStatus == SyncStatus.SYNC_STARTED) {
            Logger.defaultLog.info("Not doing a down sync: one is already running");
            return;
        }
        setSyncStatus(SyncStatus.SYNC_STARTED);
        // Asks for the state relative to the local revision, or -1 when there is none.
        FlipboardManager.getInstance2().getConfigProvider().getApiService()
                .getUserState(currentState == null ? -1 : currentState.getRevision())
                .subscribeOn(Schedulers.background())
                .doOnNext(new ErrorConsumer<UserState>() {
                    @Override
                    public void accept(UserState value) {
                        if (value.success) {
                            // An empty response re-queues the local state for upload when there is
                            // one. An older server revision does the same; for example, local 7
                            // against server 5 pushes local. Anything newer is applied.
                            if (value.empty()) {
                                if (currentState != null) { // only accept "none" state if we have one
                                    applyStateChange(null);
                                }
                            } else if (value.getRevision() < getRevision()) {
                                applyStateChange(null);
                            } else {
                                applyServerState(value);
                            }
                            setSyncStatus(SyncStatus.SYNC_SUCCEEDED);
                        } else {
                            // The throw routes an unsuccessful response into doOnError, which
                            // marks the sync as failed.
                            throw new RuntimeException(value.errormessage);
                        }
                    }
                })
                .doOnError(new ErrorConsumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        log.debug("GetState failure: %s", throwable);
                        setSyncStatus(SyncStatus.SYNC_FAILED);
                    }
                })
                .subscribe(new EmptyConsumer<UserState>());
    }

    public void muteSourceDomain(final String domain) {
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                // When the domain is already listed, the change still returns true and a sync is
                // queued anyway.
                boolean valid = currentState != null && currentState.state != null && currentState.state.data != null;
                if (valid) {
                    if (!currentState.state.data.mutedSourceDomains.contains(domain)) {
                        currentState.state.data.mutedSourceDomains.add(domain);
                    }
                }
                return valid;
            }
        });
        // The notice and a LoggedInUser event are posted on the main thread even when no state was
        // loaded.
        FlipboardManager.getInstance2().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                noticeEvents.post(new SourceMutedNotice(flipboard.core.R.string.story_hidden_label_title));
                eventBus.post(new LoggedInUser(UserData.this));
            }
        });
    }

    /**
     * Returns true if a user state is loaded.
     */
    public boolean isLoggedIn() {
        return currentState != null;
    }

    void setSyncStatus(SyncStatus status) {
        // The status is posted to the bus and observers first. Only terminal statuses then drop
        // the one-shot sync callbacks, so they hear both SYNC_STARTED and the outcome.
        syncStatus = status;
        syncStatusEvents.post(status);
        notifyObservers(status, null);
        switch (status) {
            case SYNC_SUCCEEDED:
            case SYNC_FAILED:
                synchronized (syncCallbacks) {
                    for (ResultObserver<UserData, SyncStatus, Object> callback : syncCallbacks) {
                        removeObserver(callback);
                    }
                    syncCallbacks.clear();
                }
                break;
            default:
                // don't clear the callbacks: we'll use them later.
                break;
        }
    }

    public Magazine findMagazine(String target) {
        // Searches only the user's own magazines and returns null while they are not loaded.
        if (magazines == null)
            return null;
        for (Magazine m : magazines) {
            if (m.magazineTarget.equals(target))
                return m;
        }
        return null;
    }

    public void resendState() {
        manager.scheduleRunnable(new Runnable() {
            @Override
            public void run() {
                // Pushes at once, bypassing the timer. With nothing pending and this instance not
                // being the manager's current user, the manager is asked to apply this user
                // instead.
                if (pendingState != null) {
                    synchronized (stateLock) {
                        UserState state = pendingState;
                        pendingState = null;
                        syncNeededAt = 0;
                        pushUserState(state);
                    }
                } else if (!uid.equals(manager.getUser().uid)) {
                    manager.applyUser(UserData.this);
                }
            }
        });
    }

    public Section getSectionByRemoteId(String remoteId) {
        // Tries the exact id first, then the id with the auth/ prefix toggled: "auth/x" falls back
        // to "x" and "x" to "auth/x". substring(5) drops the five-character prefix.
        if (remoteId != null) {
            Section s = findSection(remoteId);
            if (s == null) {
                if (remoteId.startsWith("auth/")) {
                    s = findSection(remoteId.substring(5)); //remove the auth/ portion
                } else {
                    s = findSection("auth/" + remoteId); //add auth/ to the front
                }
            }
            return s;
        }
        return null;
    }

    public boolean applyStateChange(StateChange stateChange) {
        // Default delay of 5000 ms before the queued state is pushed.
        return applyStateChangeWithDelay(stateChange, 5000L);
    }

    public boolean applyStateChangeWithDelay(StateChange stateChange, long additionalDelay) {
        synchronized (stateLock) {
            // A null change counts as success and is used to requeue the current state without
            // editing it.
            boolean success = stateChange == null || stateChange.run();
            // In these cases the change stays local only: sync is off and the session is offline
            // or has no user id, or the change comes from applyServerState, or it reported no
            // change.
            if ((!syncEnabled && (isOfflineSession() || !hasUserId())) || // don't permit sync of userid == 0
                    applyingServerState || // don't record changes when we're downsyncing
                    !success)
            {
                return success;
            }

            // With one section or none (only cover stories), no state is queued and false is
            // returned even though the change itself already ran.
            if (sections.size() <= 1) {
                log.error("not sync'ng after state change: there's only %d sections on client!", sections.size());
                return false;
            }

            // The pending state starts from currentState and lists every section in display order
            // except cover stories, which is why applyServerState numbers server sections from 1.
            pendingState = buildUserState();
            syncNeededAt = System.currentTimeMillis();
            for (Section s : sections) {
                if (s == coverStories) {
                    continue;
                }
                pendingState.addSection(s.toTocSection());
            }

            // without a network connection, the timer isn't reset
            if (!FlipboardManager.getInstance2().getNetworkManager().isConnected()) {
                return true;
            }
            scheduleSyncTimer(additionalDelay);
        }
        // Written outside the lock, in seconds, so a restart knows a push is still owed.
        manager.runInTableTransaction("userstate", true, new DatabaseCallback() {
            @Override
            public void execute() {
                ContentValues cv = new ContentValues();
                cv.put("syncNeeded", syncNeededAt / 1000L);
                update(cv, "uid = ?", new String[]{uid});
            }
        });
        return true;
    }

    public void removeAccounts(final List<Account> oldAccounts) {
        // Each account's row is deleted by id and the account leaves the map; one UserSession
        // event is posted per removed account, so an empty list posts none.
        manager.runInTableTransaction("accounts", true, new DatabaseCallback() {
            @Override
            public void execute() {
                for (Account a : oldAccounts) {
                    log.debug("removing account: %s", a);
                    delete("id = ?", new String[]{String.valueOf(a.getIdValue())});
                    accounts.remove(a.getAccountKey());
                    clearCrashlyticsUsername(a);
                    eventBus.post(new UserSession(UserData.this));
                }
            }
        });
    }

    public Section subscribeAuthorSection(Section section, boolean logUsage, final boolean notifyChange,
                                          final String itemFeedbackEnum, final String placement,
                                          final Ad ad, final String nav) {
        // For author sections the following flag is set locally and announced at once. The follow
        // request runs in the background; on failure the flag is put back to its earlier value and
        // announced again. The section is added to the list in every case.
        if (section != null) {
            if (section.isAuthorSection()) {
                final boolean follower = section.getDescriptor().isFollowingAuthor();
                // Without a user id in the descriptor no request is sent and only the local flag
                // changes.
                if (section.getDescriptor().getUserid() != null) {
                    List<String> uids = Collections.singletonList(section.getDescriptor().getUserid());
                    FlipboardManager.getInstance2().getConfigProvider().getApiService()
                            .followUsers(uids, section.getServiceId(), null)
                            .subscribeOn(Schedulers.background())
                            .doOnNext(new ErrorConsumer<FlapObjectResult>() {
                                @Override
                                public void accept(FlapObjectResult result) {
                                    // Throwing turns an unsuccessful server answer into onError,
                                    // which restores the earlier flag.
                                    if (!result.success)
                                        throw new RuntimeException("Server says unsuccessful");
                                }
                            })
                            .subscribe(new EmptyConsumer<FlapObjectResult>() {
                                @Override
                                public void onError(Throwable throwable) {
                                    section.getDescriptor().setFollowingAuthor(follower);
                                    eventBus.post(new SectionRequest(UserData.this, section));
                                }

                                @Override
                                public void onComplete() {
                                    UsageEvent.create(UsageEvent.EventAction.follow, UsageEvent.EventCategory.social)
                                            .set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
                                            .set(UsageEvent.CommonEventData.partner_id, section.getPartnerId())
                                            .set(UsageEvent.CommonEventData.type, section.getFeedType())
                                            .set(UsageEvent.CommonEventData.nav_from, itemFeedbackEnum)
                                            .submit();
                                    AdManager.logSimpleAdMetric(placement, ad, true, false);
                                }
                            });
                }
                section.getDescriptor().setFollowingAuthor(true);
                eventBus.post(new SectionRequest(this, section));
            }
        }
        return addAndSubscribeSection(section, logUsage, notifyChange, itemFeedbackEnum, placement, nav);
    }

    public void refreshAllSections() {
        // Every section is removed from the end backwards inside one outer state change. Cover
        // stories is refused by removeSection and stays.
        ItemCache.clearAll();
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                int i = sections.size();
                while (--i >= 0) {
                    removeSection(sections.get(i), true, false, null, null);
                }
                return true;
            }
        });
    }

    public void subscribeSectionAsync(Section section, boolean logUsage, final boolean notifyChange,
                                      final String itemFeedbackEnum, final String placement,
                                      final Ad ad, final String nav,
                                      final Function1<Section, Unit> callback) {
        // The subscribe work runs on the background scheduler and the optional callback gets the
        // resulting section on the main thread.
        Observable.just(section)
                .subscribeOn(Schedulers.background())
                .map(section1 -> subscribeSectionWithAd(logUsage, notifyChange, itemFeedbackEnum, placement, ad, nav, section1))
                .observeOn(MainSchedulers.mainThread())
                .doOnNext(section1 -> {
                    if (callback != null) {
                        callback.invoke(section1);
                    }
                })
                .subscribe();
    }

    public void unfollowAuthor(String magazineTarget, final ResultCallback callback) {
        // A null target fails synchronously on the calling thread; otherwise the callback runs on
        // the main thread. An empty string is sent as the author.
        if (magazineTarget == null) {
            callback.onFailure();
            return;
        }
        manager.getConfigProvider().getApiService()
                .pinMagazineItem(magazineTarget, "")
                .subscribeOn(Schedulers.background())
                .observeOn(MainSchedulers.mainThread())
                .subscribe(new EmptyConsumer<FlipboardBaseResponse>() {
                    @Override
                    public void onNext(FlipboardBaseResponse flipboardBaseResponse) {
                        if (flipboardBaseResponse.success) {
                            callback.onSuccess();
                        } else {
                            callback.onFailure();
                        }
                        super.onNext(flipboardBaseResponse);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        callback.onFailure();
                        super.onError(throwable);
                    }
                });
    }

    public interface ResultCallback {
        void onFailure();

        void onSuccess();
    }

    public void forEachSectionInServiceRemoval(String service) {
        // Matches are collected first and removed afterwards. Unsubscribed ones are just dropped
        // from their list, while subscribed ones go through removeSection and its database delete.
        final List<Section> removeDeleteList = new ArrayList<>();
        final List<Section> removeFromListList = new ArrayList<>();
        forEachSectionInService(service, new ItemCallback<Section>() {
            @Override
            public void onItem(Section section) {
                if (nonSubscribedSections.contains(section)) {
                    removeFromListList.add(section);
                } else {
                    removeDeleteList.add(section);
                }
            }
        });
        for (Section s : removeFromListList) {
            nonSubscribedSections.remove(s);
        }
        for (Section s : removeDeleteList) {
            removeSection(s, true, false, null, null);
        }
    }

    public Account findAccountByService(String service) {
        // Exact, case-sensitive match on the service name; the first account found in map order
        // wins.
        for (Account a : accounts.values()) {
            String serviceName = a.getService();
            if (serviceName != null && serviceName.equals(service)) {
                return a;
            }
        }
        return null;
    }

    public List<Magazine> getAllMagazines() {
        // Returns a new list each call, own magazines first, then contributor ones; unloaded lists
        // are just skipped.
        List<Magazine> list = new ArrayList<>();
        if (magazines != null)
            list.addAll(magazines);
        if (contributorMagazines != null)
            list.addAll(contributorMagazines);
        return list;
    }

    /**
     * Save the section's descriptor and position to the table and clear the old columns.
     */
    public void saveSection(final Section section) {
        final long start = System.currentTimeMillis();
        // The meta is saved to ItemCache first, then descriptor and position are written. The
        // modified flag is cleared before the update runs, whether or not a row matched.
        ItemCache.saveMeta(section);
        manager.runInTableTransaction("sections", new DatabaseCallback() {
            @Override
            public void execute() {
                ContentValues cv = new ContentValues();
                cv.put("descriptor", JsonUtils.toJsonBytes(section.getDescriptor()));
                cv.put("pos", section.getPosition());
                section.getMeta().setModified(false);
                // clear out all old/dead fields
                cv.put("items", (byte[]) null);
                cv.put("sectionId", (byte[]) null);
                cv.put("title", (byte[]) null);
                cv.put("service", (byte[]) null);
                cv.put("image", (byte[]) null);
                cv.put("remoteId", (byte[]) null);
                cv.put("unreadRemoteId", (byte[]) null);
                cv.put("private", (byte[]) null);
                cv.put("unreadRemoteId", (byte[]) null);
                cv.put("tocItem", (byte[]) null);
                cv.put("metaData", (byte[]) null);
                if (update(cv, "id = ?", new String[]{String.valueOf(section.getId())})) {
                    log.debug("Saved section %s, %s items: %,d ms", section.getTitle(), section.getItems().size(), System.currentTimeMillis() - start);
                }
            }
        });
    }

    public List<Magazine> getContributorMagazines() {
        return contributorMagazines;
    }

    void saveUserState() {
        // Tries an update first and inserts a row with the uid only when no row matched.
        if (!hasUserId()) {
            return; // don't save anything without a userid
        }
        manager.runInTableTransaction("userstate", true, new DatabaseCallback() {
            @Override
            public void execute() {
                ContentValues cv = new ContentValues();
                cv.put("state", JsonUtils.toJsonBytes(currentState));
                cv.put("syncNeeded", syncNeededAt / 1000L);

                if (update(cv, "uid = ?", new String[]{uid})) {
                    log.info("updated user state in db");
                } else {
                    cv.put("uid", uid);
                    insert(cv);
                    log.info("inserted user state in db");
                }
            }
        });
    }

    public Section getCoverStories() {
        return coverStories;
    }

    public void followAuthor(final String magazineTarget, String authorID, final ResultCallback callback) {
        // Both target and author are required; otherwise the callback fails at once on the calling
        // thread.
        if (magazineTarget == null || authorID == null) {
            callback.onFailure();
            return;
        }
        this.manager.getConfigProvider().getApiService()
                .pinMagazineItem(magazineTarget, authorID)
                .subscribeOn(Schedulers.background())
                .observeOn(MainSchedulers.mainThread())
                .subscribe(new EmptyConsumer<FlipboardBaseResponse>() {
                    @Override
                    public void onNext(FlipboardBaseResponse flipboardBaseResponse) {
                        if (flipboardBaseResponse.success) {
                            callback.onSuccess();
                        } else {
                            callback.onFailure();
                        }
                        super.onNext(flipboardBaseResponse);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        callback.onFailure();
                        super.onError(throwable);
                    }
                });
    }

    public int getRevision() {
        // -1 stands for no state, which is also what syncFromServer sends when none is loaded.
        return currentState == null ? -1 : currentState.getRevision();
    }

    public void setMagazines(List<Magazine> magazines) {
        setMagazinesInternal(magazines, false);
    }

    public Magazine findAnyMagazine(String remoteid) {
        for (Magazine m : getAllMagazines()) {
            if (m.remoteid.equals(remoteid))
                return m;
        }
        return null;
    }

    public void setMagazinesInternal(List<Magazine> magazines, boolean allowNull) {
        // With allowNull false a null list is ignored, so refreshUserInfo keeps the old magazines
        // when the server sends none.
        if (allowNull == false && magazines == null)
            return;
        this.magazines = magazines;
    }

    public Magazine findMagazineByTarget(String magazineTarget) {
        if (magazineTarget == null) {
            return null;
        }

        // While magazines are not loaded, a fetch is started and null returned;
        // MagazinesChangedEvent follows when both fetches succeed.
        if (magazines != null) {
            for (Magazine magazine : magazines) {
                if (magazine.magazineTarget.equals(magazineTarget)) {
                    return magazine;
                }
            }
            return null;
        } else {
            fetchMagazines();
            return null;
        }
    }

    /**
     * Remove accounts for services which are no longer connected, then save the remaining ones.
     */
    public void syncAccounts(List<UserService> updatedAccounts) {
        // first prune deleted accounts
        Set<String> s = new HashSet<>(30);
        // Accounts are kept only when their map key equals service:userid for one of the updated
        // services; a null list removes every account.
        if (updatedAccounts != null) {
            for (UserService u : updatedAccounts) {
                s.add(u.getService() + ":" + u.getUserid());
            }
        }

        List<Account> oldAccounts = new ArrayList<>(accounts.size());
        for (Map.Entry<String, Account> entry : accounts.entrySet()) {
            if (!s.contains(entry.getKey())) {
                oldAccounts.add(entry.getValue());
            }
        }
        removeAccounts(oldAccounts);

        // now save the remaining ones
        if (updatedAccounts != null) {
            for (UserService u : updatedAccounts) {
                // Compares with the existing account for the same service name, ignoring case, and
                // saves only new or different ones.
                UserService existing = findUserService(u.getService());
                if (existing == null || !existing.equals(u)) {
                    saveAccount(new Account(this, u));
                }
            }
        }
    }

    public void saveAccount(final Account a) {
        manager.runInTableTransaction("accounts", true, new DatabaseCallback() {
            @Override
            public void execute() {
                Account oldAccount;
                ContentValues cv = new ContentValues();
                // Looks up the stored account by key. A match gives the new object its row id and
                // meta, and the write is skipped when the meta is unmodified and the accounts are
                // equal.
                oldAccount = accounts.get(a.getAccountKey());
                cv.put("uid", uid);
                cv.put("descriptor", JsonUtils.toJsonBytes(a.getUserService()));
                // old fields now unused
                cv.put("service", (byte[]) null);
                cv.put("serviceId", (byte[]) null);
                cv.put("name", (byte[]) null);
                cv.put("screenName", (byte[]) null);
                cv.put("email", (byte[]) null);
                cv.put("image", (byte[]) null);
                cv.put("profile", (byte[]) null);
                cv.put("metaData", JsonUtils.toJsonBytes(a.getMeta()));
                if (oldAccount != null) {
                    a.setId(oldAccount.getIdValue());
                    a.setMeta(oldAccount.getMeta());
                    if (!a.getMeta().modified && oldAccount.equals(a)) {
                        return; // don't bother updating something that hasn't changed
                    } else {
                        update(cv, "id = ?", new String[]{String.valueOf(oldAccount.getIdValue())});
                        log.debug("Updated account: %s:%s", a.getService(), oldAccount.getIdValue());
                        accounts.put(a.getAccountKey(), a);
                    }
                } else {
                    // A new account gets its row id from insert, is announced with AccountSession,
                    // and its service's sections are marked as needing an update.
                    a.setId(insert(cv));
                    if (a.getIdValue() >= 0) {
                        log.info("added account: %s", a);
                    }
                    accounts.put(a.getAccountKey(), a);
                    eventBus.post(new AccountSession(UserData.this, a));
                    updateSectionsForAccount(a);
                }
                a.getMeta().modified = false;
                setCrashlyticsUsername(a);
                // Push registration is redone whenever the app's own account is saved or updated.
                if ("flipboard".equals(a.getService())) {
                    FcmManager.registerCurrentUser();
                }
            }
        });
    }

    public List<Magazine> getMagazines() {
        // Returns an empty list while a fetch is started for a user with an id; a user without an
        // id gets the field as is, which may be null.
        if (magazines == null && hasUserId()) {
            fetchMagazines();
            return Collections.emptyList();
        }
        return magazines;
    }

    /**
     * Set the prominence field of this user
     */
    public void setProminenceOverride(final String override) {
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                // No loaded state means no change and therefore no sync.
                if (currentState == null) {
                    return false;
                }
                currentState.state.data.prominenceOverrideType = override;
                return true;
            }
        });
    }

    /**
     * retrieves the ids of muted authors
     */
    public List<String> getMutedAuthorIds() {
        // Empty when no state, state body or data is loaded.
        List<String> authorIDs = new ArrayList<>();
        if (currentState != null && currentState.state != null && currentState.state.data != null) {
            currentState.state.data.getMutedAuthors();
            List<UserState.MutedAuthor> mutedAuthors = currentState.state.data.getMutedAuthors();
            for (UserState.MutedAuthor ma : mutedAuthors) {
                authorIDs.add(ma.authorID);
            }
        }
        return authorIDs;
    }

    public void setPushNotificationSettings(final Map<String, Boolean> settings) {
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                // Settings are stored in the loaded state and reach the server with the next push.
                if (currentState == null) {
                    return false;
                }
                currentState.setPushNotificationSettings(settings);
                return true;
            }
        });
    }

    public Map<String, Boolean> getPushNotificationSettings() {
        // Null when no state is loaded, unlike getMutedAuthorIds, which returns an empty list.
        return currentState != null ? currentState.getPushNotificationSettings() : null;
    }

    public void setRateMeReply(final String reply) {
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                // The reply is stored only when the state and its data exist, and the result
                // decides whether a sync is queued.
                boolean success = currentState != null && currentState.state != null && currentState.state.data != null;
                if (success) {
                    currentState.state.data.rateMeReply = reply;
                }
                return success;
            }
        });
    }

    public String getRateMeReply() {
        return currentState != null && currentState.state != null && currentState.state.data != null ?
                currentState.state.data.rateMeReply : null;
    }

    /**
     * Renumber the positions of the sections in the list, and write the moved ones back to the database.
     */
    public void updateSectionPositions(List<Section> sections, boolean syncToServer) {
        // An empty list does nothing and posts no event.
        if (sections.size() == 0)
            return;
        final List<Section> movedSections = new ArrayList<>();
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                // A list starting with cover stories is numbered from 0, any other from 1. For
                // example, cover=0, A=2, B=1 becomes A=1 and B=2, and both are recorded as moved.
                int pos = (sections.get(0).isCoverStories()) ? 0 : 1; // detect section list "type" by first section
                for (Section s : sections) {
                    if (s.getPosition() != pos) {
                        s.setPosition(pos);
                        movedSections.add(s);
                    }
                    pos++;
                }
                // Sorting happens only when something moved, and returning false then keeps an
                // unchanged order from queuing a sync.
                if (movedSections.size() > 0) {
                    sortSections();
                    return true;
                }
                return false;
            }
        });
        if (movedSections.size() > 0) {
            eventBus.post(new TitlesChangedRequest(this));
            log.debug("Syncing state: %d moved", movedSections.size());
            // Moved positions reach the database one second later through SavePositionsTask;
            // unchanged sections are not written.
            manager.scheduleDelayed(1000L, new SavePositionsTask(this, movedSections));
        } else {
            // Without moves, syncToServer only decides whether a titles-changed event is posted.
            if (syncToServer) {
                eventBus.post(new TitlesChangedRequest(this));
            }
        }
    }

    public Observable<RecommendedBoards> getRecommendedBoards() {
        // With no cached boards the network observable is returned and caches a valid answer;
        // later calls then get the cached boards.
        if (recommendedBoards == null) {
            return FlipboardManager.getInstance2().getConfigProvider().getApiService()
                    .getRecommendedBoards()
                    .subscribeOn(Schedulers.background())
                    .observeOn(MainSchedulers.mainThread())
                    .doOnNext(new ErrorConsumer<RecommendedBoards>() {
                        @Override
                        public void accept(RecommendedBoards boards) {
                            if (boards.isValid()) {
                                recommendedBoards = boards;
                            }
                        }
                    });
        }
        return Observable.just(recommendedBoards);
    }

    /**
     * Set the uid of the user. Section database storage and the user state record are updated as well.
     */
    public void setUserId(final String userId) {
        // "0" is the logged-out uid and cannot be set; a different uid over an existing one is
        // also rejected, and the same uid again does nothing.
        if (userId.equals("0")) {
            throw new IllegalArgumentException("cannot set a user's uid to 0");
        }
        if (hasUserId()) { // were we already logged in as another user?
            if (!uid.equals(userId)) {
                throw new IllegalArgumentException(StringFormatter.format("warning new uid doesn't match existing: %s vs %s", userId, uid));
            }
        } else {
            uid = userId;
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(userId);

            // Update all sections to have our new user ID, instead of "0", which is the logged out user.
            manager.runInTableTransaction("sections", true, new DatabaseCallback() {
                @Override
                public void execute() {
                    ContentValues values = new ContentValues();
                    values.put("uid", userId);
                    for (Section s : sections) {
                        if (update(values, "id = ?", new String[]{String.valueOf(s.getId())})) {
                            log.debug("update user for section %s", s.getTitle());
                        } else {
                            log.warn("failed to update section uid: %s", userId);
                        }
                    }
                }
            });

            manager.onUserIdSet(this);
            createUserStateRecord();
            saveUserState();
            updateUnreadCounts();
            // First launch is tracked only when OnboardingState.getState() returns 0.
            if (OnboardingState.getState() == 0) {
                SignInManager.trackFirstLaunch("firstlaunch");
            }
        }
    }

    public boolean isOwnMagazine(Section s) {
        // Needs the own magazines loaded; while they are not, findMagazineByTarget starts a fetch
        // and this returns false.
        if (s.isMagazine() == false)
            return false;
        Magazine m = findMagazineByTarget(s.getMeta().getMagazineTarget());
        return m != null && uid.equals(m.author.userid);
    }

    public Section getOrCreateSection(String remoteId) {
        // Defaults to a public section of the app's own service with no feed type, title or image.
        return getOrCreateSectionByFields(remoteId, null, null, "flipboard", null, false);
    }

    /**
     * returns true if this item (or, for a group, all of its items) needs to be hidden
     */
    public boolean isItemHidden(FeedItem item, boolean strict) {
        // Item, primary item and original are checked in turn. An item referring to another
        // returns that item's result, without the group check.
        if (currentState != null) {
            // hide individual items because of the user, their author, or their source
            if (isItemMuted(item, strict)) {
                return true;
            }
            if (item.getPrimaryItem() != item && isItemMuted(item.getPrimaryItem(), strict)) {
                return true;
            }
            if (item.findOriginal() != item && isItemMuted(item.findOriginal(), strict)) {
                return true;
            }

            // recursively check if the item refers to anything which is muted
            if (item.getRefersTo() != null) {
                return isItemHidden(item.getRefersTo(), strict);
            }
        }

        // recursively check for group status
        List<FeedItem> items = item.getItems();
        // A group is hidden only when every child is hidden; one visible child of three returns
        // false, and an empty item list returns true.
        if (item.isGroup() && (items != null)) {
            for (FeedItem fi : items) {
                //is the item in a group item hidden?
                if (!isItemHidden(fi, strict)) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * A user whose state has not loaded yet has muted nothing (the section paginator asks before it has).
     */
    public boolean isItemMuted(FeedItem fi, boolean strict) {
        if (currentState == null) {
            return false;
        }
        // hide individual items because of the user
        if (fi.getSourceURL() != null && currentState.isHiddenURL(fi.getSourceURL())) {
            return true;
        }

        // check the author, the author's section link and the source domain
        if (strict) {
            // The probe is filled first from the item's author fields, then from its author
            // section link, and the source domain is checked last; it is released to the pool
            // before returning.
            UserState.MutedAuthor ma = mutedAuthorPool.obtain(UserState.MutedAuthor.class, UserState.MutedAuthor.class);
            if (ma == null) {
                ma = new UserState.MutedAuthor();
            }
            {
                boolean hidden = false;
                ma.authorID = fi.getUserid();
                ma.authorUsername = fi.getAuthorUsername();
                ma.authorDisplayName = fi.getAuthorDisplayName();
                ma.serviceName = fi.getService();
                if (!currentState.isAuthorMuted(ma)) {
                    FeedSectionLink fsl = fi.getAuthorSectionLink();
                    if (fsl != null) {
                        ma.authorID = fsl.userID;
                        ma.authorUsername = fsl.authorUsername;
                        ma.authorDisplayName = fsl.authorDisplayName;
                        ma.serviceName = fsl.service;
                    }
                    if (fsl == null || !currentState.isAuthorMuted(ma)) {
                        if (fi.getSourceDomain() != null && currentState != null && currentState.state != null &&
                                currentState.state.data != null && currentState.state.data.mutedSourceDomains.contains(fi.getSourceDomain())) {
                            hidden = true;
                        }
                    } else {
                        hidden = true;
                    }
                } else {
                    hidden = true;
                }

                mutedAuthorPool.release(UserState.MutedAuthor.class, ma);
                return hidden;
            }
        }

        return false;
    }

    public Section getOrCreateSectionByFields(String remoteId, String feedType, String title, String service, String image, boolean isPrivate) {
        // Looks up subscribed and known sections first; a new section is kept in the unsubscribed
        // list so later lookups return the same object.
        Section section = getSectionByRemoteId(remoteId);
        if (section == null) {
            section = new Section(remoteId, feedType, title, service, image, isPrivate);
            addNonSubscribedSection(section);
        }
        return section;
    }

    public boolean needsUserInfoRefresh(long currentTime) {
        // Needs a loaded state and an unrestricted network, and at least 2 * 60 * 1000 = 120000 ms
        // since the last fetch. A fetch at 0 ms allows the next one at 120000 ms.
        return isLoggedIn() && !FlipboardManager.getInstance2().getNetworkManager().isRestricted() &&
                currentTime - lastUserInfoFetch >= 2 * 60 * 1000;
    }

    public Section getOrCreateSectionFromLink(ValidSectionLink link) {
        Section section = getSectionByRemoteId(link.getRemoteId());
        if (section == null) {
            section = new Section(link.getRemoteId(), link.getFeedType(), link.getTitle(), link.getService(), null, false);
            addNonSubscribedSection(section);
        }
        return section;
    }

    public boolean refreshCoverStoriesIfStale(long deltaMs) {
        long now = System.currentTimeMillis();
        // True only when stale, connected and unrestricted, and then lastRefresh is updated before
        // returning. With deltaMs 600000 and 300000 ms elapsed, it returns false.
        if (now - lastRefresh < deltaMs) {
            // nothing to do
            log.debug("not performing refresh cover stories: only %,d sec since last", (now - lastRefresh) / 1000L);
            return false;
        } else if (!FlipboardManager.getInstance2().getNetworkManager().isConnected()) {
            log.debug("network not connected");
            return false;
        } else if (FlipboardManager.getInstance2().getNetworkManager().isRestricted()) {
            return false;
        } else {
            updateLastRefresh();
            return true;
        }
    }

    public Section getOrCreateSectionFromFeedLink(FeedSectionLink sectionLink) {
        final Section tocSection;
        {
            // Returns the known section when one exists; otherwise a new one is built from the
            // link and kept in the unsubscribed list.
            tocSection = getSectionByRemoteId(sectionLink.remoteid);
            if (tocSection != null) {
                return tocSection;
            }
            Section section = new Section(sectionLink);
            addNonSubscribedSection(section);
            return section;
        }
    }

    void sortSections() {
        // The sorted copy replaces the field, so a reference to the old list keeps the old order.
        // Arrays.sort on objects is stable, so sections with equal positions keep their relative
        // order.
        if (sections.size() <= 1) {
            return;
        }
        Section[] array = new Section[sections.size()];
        sections.toArray(array);
        Arrays.sort(array, new Comparator<Section>() {
            @Override
            public int compare(Section tl, Section tr) {
                return tl.getPosition() - tr.getPosition();
            }
        });
        sections = new CopyOnWriteArrayList<Section>(array);
    }

    /**
     * Create userState object from the current user state. Does not apply it to server.
     */
    /** The state part of the user state loaded from the database or accepted from the server; an empty state until then. */
    public UserState.State getState() { return currentState != null && currentState.state != null ? currentState.state : new UserState.State(); }

    public UserState buildUserState() {
        // Requires a uid that parses as a long, and carries over the loaded state.
        return new UserState(Long.parseLong(uid), currentState);
    }

    /**
     * Return the username of a specific account service, or <code>null</code> if missing.
     */
    public String getAccountUsername(String service) {
        // Null when the service has no account.
        Account account = findAccountByService(service);
        if (account != null) {
            return account.getScreenName();
        }
        return null;
    }

    public Observable<UserState> putUserState(final UserState newState) {
        // we're sending the state to the server, so the pending timer isn't needed
        synchronized (stateLock) {
            // The pending timer is cancelled because this send supersedes it. The returned
            // observable does nothing until subscribed, which pushUserState does.
            if (syncTimerTask != null) {
                syncTimerTask.cancel();
            }
        }
        return FlipboardManager.getInstance2().getConfigProvider()
                .saveUserState(newState)
                .doOnNext(new ErrorConsumer<UserState>() {
                    @Override
                    public void accept(UserState responseState) {
                        // A server-assigned user id is adopted when this user had none yet.
                        if (responseState.userid > 0 && !hasUserId()) {
                            setUserId(String.valueOf(responseState.userid));
                        }
                        if (responseState.success) {
                            // On success the sent state becomes current and takes the server's
                            // revision number, is saved, and the section positions are renumbered
                            // 0 to n-1 in memory.
                            currentState = newState;
                            log.debug("put state succeeded: revision %s => %s", currentState.state.revision, responseState.revision);
                            currentState.state.revision = responseState.revision;
                            saveUserState();
                            setSyncStatus(UserData.SyncStatus.SYNC_SUCCEEDED);
                            //paranoia... check
                            int i = sections.size();
                            while (--i >= 0) {
                                Section s = sections.get(i);
                                if (s.getPosition() != i) {
                                    s.setPosition(i);
                                }
                            }
                        } else {
                            log.debug("put state failed: %s", responseState);
                            // On rejection the user info is refetched; the final status is set by
                            // that fetch, which itself fails while another change is pending.
                            refreshUserInfo(new AccountManager.Callback() {
                                @Override
                                public void onError(String errorReason) {
                                    setSyncStatus(UserData.SyncStatus.SYNC_FAILED);
                                }

                                @Override
                                public void onSuccess(Object response) {
                                    setSyncStatus(UserData.SyncStatus.SYNC_SUCCEEDED);
                                }
                            });
                        }
                    }
                })
                .doOnError(new ErrorConsumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        log.debug("PutState failure: %s", throwable);
                        setSyncStatus(UserData.SyncStatus.SYNC_FAILED);
                    }
                });
    }

    /**
     * Needs an account for the app's own service whose user service reports a confirmed email.
     */
    public final boolean hasConfirmedEmail() {
        Account a = findAccountByService("flipboard");
        return a != null && a.getUserService().getConfirmedEmail();
    }

    /**
     * Read the server state and apply it to the current TOC. Save user state.
     */
    void applyServerState(UserState sectionsResponse) {
        // A null state is reported and ignored.
        if (sectionsResponse.state == null) {
            ErrorReporterKt.logNonFatal(new IllegalStateException("State is null when trying to save it"), null);
            return;
        }

        int oldRevision = getRevision();
        // Same revision: nothing to apply, but service sections with an account are marked for
        // update.
        if (sectionsResponse.getRevision() == oldRevision) {
            log.debug("sync not required: revision %d", oldRevision);
            updateSectionsForAccount(null);
            return;
        } else if (sectionsResponse.state.unmodified && sectionsResponse.getRevision() < oldRevision) {
            log.debug("sync weirdness: got back unmodified, with different revision: old %d, new %d", oldRevision, sectionsResponse.getRevision());
            ErrorReporterKt.logNonFatal(new IllegalStateException("State is unmodified, but the revision is different"), null);
            currentState.state.revision = sectionsResponse.state.revision;
            return;
        } else if (sectionsResponse.state.data == null || sectionsResponse.state.data.tocSections == null || sectionsResponse.state.data.tocSections.isEmpty()) {
            ErrorReporterKt.logNonFatal(new IllegalStateException("State from the server is not acceptable"), JsonUtils.toJsonString(sectionsResponse));
            return;
        }

        currentState = sectionsResponse;
        // The server state replaces the local one, any pending sync time is dropped, and the state
        // is saved before sections are reconciled.
        syncNeededAt = 0; // disregard any pending sync
        saveUserState();

        Set<String> serverList = new HashSet<>();
        for (TocSection sec : sectionsResponse.state.data.tocSections) {
            serverList.add(sec.getRemoteid());
        }
        log.debug("sync: server sections: %s", serverList);
        if (serverList.size() == 0) {
            log.error("refusing to nuke all my sections on a user sync: %s", sectionsResponse);
            return;
        }

        // While set, the nested removeSection and insertSection calls change sections without
        // queuing a push back to the server; the finally block resets it even when reconciling
        // throws.
        applyingServerState = true;
        FlipboardManager fm = FlipboardManager.getInstance2();
        try {
            //remove local sections that are not on the server
            {
                // Walks backwards removing every local section that is not on the server, without
                // renumbering each time; cover stories is refused by removeSection and stays.
                int i = sections.size();
                while (--i >= 0) {
                    Section s = sections.get(i);
                    if (!serverList.contains(s.getRemoteId()) && !serverList.contains(s.getRemoteId())) {
                        removeSection(s, false, false, null, null);
                    } else {
                        log.debug("keep section %s", s);
                    }
                }
            }

            //Iterate through the server list, reconcile data, then sort
            {
                boolean needToSort = false;
                boolean anythingAddedToServer = false;
                // Server sections are numbered from 1 because cover stories holds 0. For example,
                // server A,B against local cover,B,A puts A at 1 and B at 2, both are saved, and
                // the list is sorted.
                int pos = 1;
                for (TocSection ts : sectionsResponse.state.data.tocSections) {
                    Section s = new Section(ts);
                    // An existing matching section is returned instead of the new object, so
                    // identity tells whether the server added it.
                    Section insertResult = insertSection(s, pos, false, false, false, null, null, null, true);
                    // the new section object is returned only if it wasn't in the list already
                    boolean justAdded = insertResult == s;
                    anythingAddedToServer = anythingAddedToServer || justAdded;
                    if (insertResult.getPosition() != pos) {
                        insertResult.setPosition(pos);
                        saveSection(insertResult);
                        needToSort = true;
                    }
                    if (justAdded) {
                        insertResult.setNeedsUpdate(true);
                    }
                    ++pos;
                }
                if (needToSort) {
                    sortSections();
                    eventBus.post(new TitlesChangedRequest(this));
                } else if (anythingAddedToServer) {
                    eventBus.post(new TitlesChangedRequest(this));
                }
                if (anythingAddedToServer) {
                    // Newly added sections are fetched in one batch.
                    FlipboardManager.getInstance2().updateSections(sections);
                }
                fm.updatePushSettings(this);
            }
        } finally {
            applyingServerState = false;
        }
    }

    public final boolean hasFlipboardCredentials() {
        // Needs an account for the app's own service that has an email.
        final Account account = findAccountByService("flipboard");
        return account != null && account.getEmail() != null;
    }

    /**
     * Instance initializers run before the constructor body, so this lock exists before the
     * constructor calls applyStateChange, even though it is declared here.
     */
    final Object stateLock = new Object();
    /**
     * Counts the two outstanding fetches of a fetchMagazines call. When one fails and the other
     * succeeds, the count still reaches 0 and the event is posted; when both fail, no event is
     * posted.
     */
    AtomicInteger pendingFetches = new AtomicInteger();

    public void fetchMagazines() {
        log.info("trying to fetch magazines, already fetching %s", pendingFetches);
        // No fetch without an account for the app's own service. The request uses the manager's
        // current user uid, not this instance's uid.
        if (needsFlipboardAccount()) {
            return;
        }

        // Setting 0 to 2 atomically lets only one pair of fetches run at a time; a call during a
        // fetch just returns.
        if (pendingFetches.compareAndSet(0, 2)) {
            FlipboardManager.getInstance2().getConfigProvider().getApiService()
                    .getMagazines(FlipboardManager.getInstance2().getUser().uid)
                    .subscribeOn(Schedulers.background())
                    .subscribe(new EmptyConsumer<MagazineListResult>() {
                        @Override
                        public void onNext(MagazineListResult magazineListResult) {
                            // A missing list becomes empty and is stored, and the event is posted
                            // only by whichever success brings the count to 0.
                            magazines = magazineListResult.magazines;
                            if (magazines == null) {
                                magazines = new ArrayList<>();
                            }
                            saveMagazines(magazines, false);
                            if (pendingFetches.decrementAndGet() == 0) {
                                eventBus.post(new MagazinesChangedEvent(UserData.this));
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            pendingFetches.decrementAndGet();
                            log.info("failure fetching magazines: %s", throwable);
                        }
                    });
            FlipboardManager.getInstance2().getConfigProvider().getApiService()
                    .getContributorMagazines(FlipboardManager.getInstance2().getUser().uid)
                    .subscribeOn(Schedulers.background())
                    .subscribe(new EmptyConsumer<MagazineListResult>() {
                        @Override
                        public void onNext(MagazineListResult magazineListResult) {
                            contributorMagazines = magazineListResult.magazines;
                            if (contributorMagazines == null) {
                                contributorMagazines = Collections.emptyList();
                            }
                            saveMagazines(contributorMagazines, true);
                            if (pendingFetches.decrementAndGet() == 0) {
                                eventBus.post(new MagazinesChangedEvent(UserData.this));
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            pendingFetches.decrementAndGet();
                            log.info("failure fetching contributor magazines: %s", throwable);
                        }
                    });
        }
    }

    /**
     * Send the state to the server.
     */
    private void pushUserState(UserState state) {
        // Subscribing triggers the send; the outcome is handled by putUserState's side effects.
        putUserState(state).subscribe(new EmptyConsumer<UserState>());
    }

    public boolean hasUserId() {
        // Both null and the logged-out uid "0" count as no id.
        return uid != null && !uid.equals("0");
    }

    public boolean unsubscribeSection(Section section, boolean logUsage, final String itemFeedbackEnum, String placement, Ad ad) {
        // No method is passed on to the removal usage event.
        return unsubscribeSectionWithMethod(section, logUsage, itemFeedbackEnum, placement, ad, null);
    }

    public boolean hasSections() {
        return this.sections != null && !this.sections.isEmpty();
    }

    public boolean unsubscribeSectionWithMethod(Section section, boolean logUsage, String nav, String placement, Ad ad, String method) {
        // The nav argument goes to removeSection's itemFeedbackEnum and method to its placement.
        // The author unfollow below runs even when the removal failed.
        boolean success = removeSection(section, true, logUsage, nav, method);
        if (section.isAuthorSection()) {
            final boolean follower = section.isFollowingAuthor();
            List<String> uids = Collections.singletonList(section.getDescriptor().getUserid());
            FlipboardManager.getInstance2().getConfigProvider().getApiService()
                    .unfollowUsers(uids, section.getServiceId(), null)
                    .subscribeOn(Schedulers.background())
                    .doOnNext(new ErrorConsumer<FlapObjectResult>() {
                        @Override
                        public void accept(FlapObjectResult result) {
                            if (!result.success)
                                throw new RuntimeException("Server says unsuccessful");
                        }
                    })
                    .subscribe(new EmptyConsumer<FlapObjectResult>() {
                        @Override
                        public void onError(Throwable throwable) {
                            section.getDescriptor().setFollowingAuthor(follower);
                            eventBus.post(new SectionRequest(UserData.this, section));
                        }
                    });
            // The unfollow is shown locally at once and reverted to the earlier flag if the server
            // call fails.
            section.getDescriptor().setFollowingAuthor(false);
            eventBus.post(new SectionRequest(this, section));
        }
        if (success) {
            // Only a successful removal loads related boards for topics and logs the ad metric.
            if (section.isTopic()) {
                SectionBoardActions.loadRelatedBoardsForTopic(section, "follow_button");
            }
            AdManager.logSimpleAdMetric(placement, ad, true, false);
        }
        return success;
    }

    public void unmuteAuthors(final List<UserState.MutedAuthor> authors) {
        Logger.defaultLog.info("Usage, unmute authors: %s", authors);
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                if (currentState != null) {
                    // The unmute result decides whether a sync is queued; sections are marked
                    // dirty either way.
                    return currentState.unmuteAuthors(authors);
                } else {
                    Logger.defaultLog.error("Can't unmute user, currentState is null");
                    return false;
                }
            }
        });

        refreshSectionStates();
    }

    public void hideItem(FeedItem item) {
        // Only posts a notice; the state and hidden URLs are not changed.
        noticeEvents.post(new HiddenItemNotice(item, flipboard.core.R.string.hidden_item_text_hidden));
    }

    /**
     * Replaces a section matching the target with the target, at the same position.
     */
    public Section replaceSection(Section targetSection, String nav) {
        // search for it in the old set of sections
        int index = 0;
        // Finds the position of a section matching the target; index ends equal to the list size
        // when none matches.
        Section oldSection = null;
        for (Section s : sections) {
            if (s.isSameAs(targetSection)) {
                oldSection = s;
                break;
            }
            ++index;
        }
        if (oldSection != null) {
            // Removed without renumbering, and with usage logging, so the insert below can reuse
            // its slot.
            removeSection(oldSection, false, true, nav, null);
        }

        // When index equals the list size after the removal, -1 is passed instead, and
        // insertSection maps -1 to index 1.
        return insertSection(targetSection, (index == sections.size()) ? -1 : index, true, true, true, nav, null, null, true);
    }

    public void unmuteSourceDomains(final List<String> domains) {
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                // removeAll drops every listed domain that is present, and a sync is queued even
                // when none was.
                boolean success = currentState != null && currentState.state != null && currentState.state.data != null;
                if (success) {
                    currentState.state.data.mutedSourceDomains.removeAll(domains);
                }
                return success;
            }
        });
    }

    public void fetchDefaultSections() {
        FlipboardManager.getInstance2().getConfigProvider()
                .fetchFile("firstLaunchFeedDirect.json", null, null)
                .subscribeOn(Schedulers.background())
                .observeOn(MainSchedulers.mainThread())
                .doOnNext(new ErrorConsumer<Response<ResponseBody>>() {
                    @Override
                    public void accept(Response<ResponseBody> response) {
                        // Any status other than 200 becomes an error, which onError reports as a
                        // non-fatal.
                        if (response.code() != 200) {
                            throw new RuntimeException("Unexpected response from flap: " + response.message());
                        }
                    }
                })
                .map(new Function<Response<ResponseBody>, Map<String, ArrayList<DefaultSectionInfo>>>() {
                    @Override
                    public Map<String, ArrayList<DefaultSectionInfo>> apply(Response<ResponseBody> jsonResponse) throws java.io.IOException {
                        return JsonUtils.parse(
                                jsonResponse.body().string(),
                                new com.google.gson.reflect.TypeToken<Map<String, ArrayList<DefaultSectionInfo>>>() {
                                });
                    }
                })
                .subscribe(new EmptyConsumer<Map<String, ArrayList<DefaultSectionInfo>>>() {
                    @Override
                    public void onNext(Map<String, ArrayList<DefaultSectionInfo>> mapMapBody) {
                        // Locale fallback: the full tag such as "fr_CA" first, then the language
                        // such as "fr", then "en".
                        String languageCode = Locale.getDefault().toString();
                        String shortCode = Locale.getDefault().getLanguage();
                        if (!mapMapBody.containsKey(languageCode)) {
                            // fallback to shorter locale or English
                            languageCode = mapMapBody.containsKey(shortCode) ? shortCode : "en";
                        }
                        ArrayList<DefaultSectionInfo> sections = mapMapBody.get(languageCode);
                        for (int i = 0; i < sections.size(); i++) {
                            DefaultSectionInfo ds = sections.get(i);
                            Section section = new Section(ds.remoteid, null, ds.title, "flipboard", ds.imageURL, false);
                            // notify about the change only for the last section
                            boolean isLast = (i == (sections.size() - 1));
                            addAndSubscribeSection(section, true, isLast, "default_toc", null, null);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        ErrorReporterKt.logNonFatal(throwable, null);
                    }
                });
    }

    public void hideSourceUrl(FeedItem item) {
        final String urlString = item.getSourceURL();
        if (urlString != null) {
            // Without a source URL nothing happens. The notice is posted from inside the change,
            // under stateLock, on the calling thread.
            applyStateChange(new StateChange() {
                @Override
                public boolean run() {
                    boolean success = currentState != null && currentState.addHiddenURL(urlString);
                    if (success) {
                        noticeEvents.post(new HiddenItemNotice(item, flipboard.core.R.string.story_hidden_label_title));
                    }
                    return success;
                }
            });
        }
    }

    public void rescheduleSyncIfPending() {
        // A short 100 ms delay pushes an already queued state soon, for example after the network
        // returns.
        if (pendingState != null) {
            scheduleSyncTimer(100L);
        }
    }

    public void addMagazine(Magazine magazine) {
        // New magazines go to the front of the own list; when the list is not loaded the magazine
        // is ignored.
        if (magazines != null) {
            magazines.add(0, magazine);
            eventBus.post(new MagazineRequest(this, magazine.remoteid));
        }
    }

    /**
     * Reset user's recommended boards.
     */
    public void clearRecommendedBoards() {
        // Forces the next getRecommendedBoards call to fetch again.
        recommendedBoards = null;
        eventBus.post(new RecommendedBoardsCleared(this));
    }

    public void updateLocalFlipCount(boolean isIncrementing) {
        final String key = "local_flip_count";
        // Read, adjust and write with no clamping: decrementing 0 stores -1.
        int newValue = prefs.getInt(key, 0);
        newValue = isIncrementing ? newValue + 1 : newValue - 1;
        prefs.edit().putInt(key, newValue).apply();
        eventBus.post(new LikesUpdatedEvent(this));
    }

    @Override
    public String toString() {
        // Summary with the uid and the section and account counts.
        return StringFormatter.format("User[uid=%s: %d sections, %d accounts]", uid, sections.size(), accounts.size());
    }

    public final boolean needsFlipboardAccount() {
        // True when there is no account for the app's own service.
        final Account account = findAccountByService("flipboard");
        return account == null;
    }

    public void updateLocalLikeCount(boolean isIncrementing) {
        final String key = "local_like_count";
        int newValue = prefs.getInt(key, 0);
        newValue = isIncrementing ? newValue + 1 : newValue - 1;
        prefs.edit().putInt(key, newValue).apply();
        eventBus.post(new LikesUpdatedEvent(this));
    }

    public final boolean isOfflineSession() {
        // Needs both no account for the app's own service and the manager's isBoxer flag.
        return needsFlipboardAccount() && FlipboardManager.getInstance2().isBoxer();
    }

    public Section addSectionAtPosition(Section targetSection, int position, boolean logUsage, boolean notifyChange, String nav, String placement, String method) {
        // Position follows insertSection's mapping; the nav is encoded.
        return insertSection(targetSection, position, true, logUsage, notifyChange, nav, placement, method, true);
    }

    public void replaceMagazine(Magazine updatedMagazine) {
        // The first magazine with the same target is replaced in place, and the event is posted
        // even without a match; magazines must be loaded.
        int count = magazines.size();
        for (int i = 0; i < count; i++) {
            if (magazines.get(i).magazineTarget.equals(updatedMagazine.magazineTarget)) {
                magazines.remove(i);
                magazines.add(i, updatedMagazine);
                break;
            }
        }
        eventBus.post(new MagazinesChangedEvent(this));
    }

    public void saveMagazines(final List<Magazine> magazines, final boolean contributorMode) {
        // Own and contributor lists are stored separately. The rows for this uid and contributor
        // flag are deleted and rewritten from the given list.
        FlipboardManager.getInstance2().runInTableTransaction("magazines", new DatabaseCallback() {
            @Override
            protected void execute() {
                if (tableExists("magazines")) {
                    deleteRows("uid = ? AND contributor = ?", new String[] { uid, contributorMode ? "1" : "0" });
                    int count = magazines.size();
                    for (int i = 0; i < count; i++) {
                        Magazine a = magazines.get(i);
                        ContentValues cv = new ContentValues();
                        cv.put("uid", uid);
                        cv.put("contributor", contributorMode);
                        cv.put("descriptor", JsonUtils.toJsonBytes(a));
                        insert(cv);
                    }
                } else {
                    log.warn("Unable to save magazines because table doesn't exist");
                }
            }
        });
    }

    public Section addAndSubscribeSection(Section targetSection, boolean logUsage, boolean notifyChange, String nav, String placement, String method) {
        // Passes -1 as the position, which insertSection maps to index 1, or 0 for cover stories.
        return addSectionAtEnd(targetSection, logUsage, notifyChange, nav, placement, method, true);
    }

    public boolean isActivityPubEnabled() {
        // Based on activityPubEligible plus the config setting or an internal build;
        // activityPubEnabled is not read.
        return activityPubEligible
                && (ConfigSettingHolder.getConfigSetting().getEnableActivityPubFeatures()
                || FlipboardManager.getInstance2().isInternalBuild());
    }

    public void refreshUserInfo(final AccountManager.Callback callback) {
        // Refused while local changes wait to be pushed; the callback gets onError.
        if (pendingState != null) {
            if (callback != null) {
                callback.onError(null);
            }
            return;
        }
        // Stamped before the request, so a failed fetch also counts toward the two-minute throttle
        // in needsUserInfoRefresh.
        lastUserInfoFetch = System.currentTimeMillis();
        FlipboardManager.getInstance2().getConfigProvider()
                .getApiService()
                .getUserInfo(getRevision())
                .subscribeOn(Schedulers.background())
                .subscribe(new EmptyConsumer<UserInfo>() {
                    @Override
                    public void onNext(UserInfo result) {
                        UserInfo allData = result.get();
                        // For a non-empty answer, flags, accounts and magazines are updated, then
                        // the embedded state goes through applyServerState. The callback gets
                        // onSuccess even when the answer is empty.
                        if (!allData.empty()) {
                            privateProfile = allData.privateProfile;
                            activityPubEligible = allData.apEligible;
                            activityPubEnabled = allData.apEnabled;
                            ftvEnabled = allData.ftvEnabled;
                            fleaEnabled = allData.fleaEnabled;
                            followersHidden = allData.followersHidden;
                            hidden = allData.hidden;
                            syncAccounts(allData.myServices);
                            setMagazines(allData.magazines);
                            applyServerState(new UserState(allData));

                            UserStatistics statistics = allData.userState;
                            // Statistics are saved only when they differ from the stored ones.
                            if (statistics != null && !statistics.equals(currentState.statistics)) {
                                currentState.statistics = allData.userState;
                                saveUserState();
                            }

                            eventBus.post(new ProfileUpdatedEvent(UserData.this));
                        }
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Logger.defaultLog.info("failure: %s", throwable.getMessage());
                        if (callback != null) {
                            callback.onError(null);
                        }
                    }
                });
    }

    public Section addSectionAtEnd(Section section, boolean logUsage, final boolean notifyChange, String nav, String placement, String method, boolean replace) {
        // The nav argument goes into insertSection's itemFeedbackEnum, method into its nav, and
        // replace into base64EncodeNav; -1 maps to index 1.
        return insertSection(section, -1, true, logUsage, notifyChange, nav, placement, method, replace);
    }

    public boolean hasAccountForService(String service) {
        // Uses the exact, case-sensitive service match of findAccountByService.
        return findAccountByService(service) != null;
    }

    public void updateUnreadCounts() {
        // Skipped without a user id. The result updates the notifications repository and posts a
        // refresh event; failures are only logged.
        if (!hasUserId()) {
            return;
        }
        FlipboardManager.getInstance2().getConfigProvider()
                .getApiService()
                .getUnreadCount("flipboard")
                .subscribeOn(Schedulers.background())
                .doOnNext(new ErrorConsumer<UnreadNotificationsResponse>() {
                    @Override
                    public void accept(UnreadNotificationsResponse value) {
                        NotificationsRepository.getInstance().updateUnreadCounts(value.unreadcounts);
                        FlipboardManager.getInstance2().postRefreshEvent();
                    }
                })
                .doOnError(new ErrorConsumer<Throwable>() {
                    @Override
                    public void accept(Throwable t) {
                        Logger.defaultLog.debug("Error updating notification count: %s", t.getMessage());
                    }
                })
                .subscribe(new EmptyConsumer<UnreadNotificationsResponse>());
    }

    public boolean isAuthorMuted(String userId) {
        // Matches on author id only, unlike the strict check in isItemMuted, which also uses
        // username, display name and service.
        if (userId == null
                || currentState == null
                || currentState.state == null
                || currentState.state.data == null) {
            return false;
        }
        for (UserState.MutedAuthor ma : currentState.state.data.getMutedAuthors()) {
            if (userId.equals(ma.authorID)) {
                return true;
            }
        }
        return false;
    }

    public void updateLastRefresh() {
        // Kept in milliseconds in memory and stored as seconds, matching how loadUserState reads
        // it back.
        lastRefresh = System.currentTimeMillis();
        manager.runInTableTransaction("userstate", true, new DatabaseCallback() {
            @Override
            public void execute() {
                ContentValues cv = new ContentValues();
                cv.put("lastRefresh", lastRefresh / 1000L);
                update(cv, "uid = ?", new String[]{uid});
            }
        });
    }

    private void setCrashlyticsUsername(Account account) {
        // Only the account for the app's own service sets the Crashlytics username.
        if ("flipboard".equals(account.getService())) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("username", account.getScreenName());
        }
    }

    private void clearCrashlyticsUsername(Account account) {
        // Clears the username key only when that same service's account is removed.
        if ("flipboard".equals(account.getService())) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("username", "");
        }
    }

    /**
     * makes sure the section is in the list of sections, and adds it if it isn't
     */
    private Section insertSection(final Section section, final int position,
                                  boolean reorder, final boolean logUsage,
                                  final boolean notifyChange, final String itemFeedbackEnum,
                                  final String placement, final String nav,
                                  final boolean base64EncodeNav) {

        // Returns the existing section when one matches, so callers can tell a new insert by
        // comparing identity.
        log.info("requesting addSection for section %s, for index %d", section.getTitle(), position);

        //if we already have a section with this ID, don't put it in there again
        for (Section s : sections) {
            if (s.isSameAs(section))
                return s;
        }

        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                // Cover stories goes to 0, a positive position is used as given, -2 appends at the
                // end, and anything else, including -1 and 0, lands at index 1, just after cover
                // stories.
                int i = section == coverStories ? 0 : position > 0 ? position : position == -2 ? sections.size() : 1; // never add section before the covers
                if (section != coverStories) {
                    section.setInToc(true);
                }
                sections.add(i, section);
                section.setPosition(i);
                return true;
            }
        });

        // The row is inserted after the list change, and its id comes from insert. Usage is logged
        // only for a non-negative id, with the remote id always encoded and the nav encoded when
        // base64EncodeNav is set.
        manager.runInTableTransaction("sections", true, new DatabaseCallback() {
            @Override
            public void execute() {
                ContentValues cv = new ContentValues();
                cv.put("uid", uid);
                cv.put("pos", section.getPosition());
                cv.put("descriptor", JsonUtils.toJsonBytes(section.getDescriptor()));
                section.setId(insert(cv));
                if (section.getId() >= 0) {
                    if (logUsage) {
                        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.subscribe, UsageEvent.EventCategory.section);
                        event.set(UsageEvent.CommonEventData.section_id, AppRestarter.encode(section.getRemoteId()));
                        String method = base64EncodeNav ? AppRestarter.encode(nav) : nav;
                        event.set(UsageEvent.CommonEventData.method, method);
                        event.set(UsageEvent.CommonEventData.nav_from, itemFeedbackEnum);
                        event.set(UsageEvent.CommonEventData.type, section.getFeedType());
                        if (section.getAdId() > 0) {
                            event.set(UsageEvent.CommonEventData.ad_id, section.getAdId());
                        }
                        event.set(UsageEvent.CommonEventData.ad_type, section.getAdType());
                        event.set(UsageEvent.CommonEventData.referring_section_id, section.getReferringSectionId());
                        event.submit(true);
                        AdManager.logSimpleAdMetric(placement, null, false, false);
                    }
                    log.debug("just inserted section %s gets ID: %d: %s", section.getRemoteId(), section.getId(), section.getMeta());
                }
            }
        });

        // The items are saved before the SectionRequest event goes out.
        ItemCache.saveItems(section, true);

        eventBus.post(new SectionRequest(this, section));
        // Renumbering also posts titles changes; without it, only notifyChange posts them.
        if (reorder) {
            updateSectionPositions(sections, notifyChange);
        } else if (notifyChange) {
            eventBus.post(new TitlesChangedRequest(this));
        }
        // A new section is fetched only when notifying, not yet loaded, not cover stories, and the
        // user has an id.
        if (notifyChange && !section.isLoaded() && !section.isCoverStories() && hasUserId()) {
            FlipboardManager.getInstance2().updateSections(Collections.singletonList(section));
        }
        return section;
    }

    // Names the callers use for the members above.

    public String getUserId() { return uid; }

    public boolean isAnonymous() { return !hasUserId(); }

    /**
     * Creates and keeps an unsubscribed section when none is found; a null id returns null.
     */
    public Section getSectionById(String remoteId) { return remoteId == null ? null : getOrCreateSection(remoteId); }

    public Section getOrCreateSection(String remoteId, String feedType, String title, String service, String image, boolean isPrivate) { return getOrCreateSectionByFields(remoteId, feedType, title, service, image, isPrivate); }

    public Section getSectionById(String remoteId, String feedType, String title, String service, String image, boolean isPrivate) { return getOrCreateSectionByFields(remoteId, feedType, title, service, image, isPrivate); }

    /**
     * Unlike findSection(String), this overload creates the section when none is found.
     */
    public Section findSection(String remoteId, String feedType, String title, String service, String image, boolean isPrivate) { return getOrCreateSectionByFields(remoteId, feedType, title, service, image, isPrivate); }

    /**
     * Creates the section from the link when it is not known.
     */
    public Section findSection(FeedSectionLink link) { return getOrCreateSectionFromFeedLink(link); }

    public Section findSection(ValidSectionLink link) { return getOrCreateSectionFromLink(link); }

    public Section getSectionByLink(FeedSectionLink link) { return getOrCreateSectionFromFeedLink(link); }

    public Section getSectionByLink(ValidSectionLink link) { return getOrCreateSectionFromLink(link); }

    public Account getAccount(String service) { return findAccountByService(service); }

    public Account getAccountByService(String service) { return findAccountByService(service); }

    public Account findAccount(String service) { return findAccountByService(service); }

    public Magazine getMagazine(String magazineTarget) { return findMagazineByTarget(magazineTarget); }

    public Section follow(Section section, boolean logUsage, boolean notifyChange, String nav, String placement, String method) { return addAndSubscribeSection(section, logUsage, notifyChange, nav, placement, method); }

    public boolean unfollowSection(Section section, boolean logUsage, String nav, String placement, Ad ad) { return unsubscribeSection(section, logUsage, nav, placement, ad); }

    /**
     * True while a down sync from the server is running.
     */
    public boolean isUpdating() {
        return syncStatus == SyncStatus.SYNC_STARTED;
    }

    /**
     * Saves each of the user's sections to the table.
     */
    public void saveSections() {
        // Each section is written in its own table transaction.
        for (Section section : sections) {
            saveSection(section);
        }
    }

    /**
     * True when the section is one of the user's subscribed sections.
     */
    public boolean isFollowing(Section section) {
        // Only subscribed sections are checked, matched with isSameAs.
        for (Section s : sections) {
            if (s.isSameAs(section)) {
                return true;
            }
        }
        return false;
    }
}
