package flipboard.service;

import com.flipboard.data.models.ValidSectionLink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import flipboard.io.ItemCache;
import flipboard.json.JsonUtils;
import flipboard.model.AdMetricValues;
import flipboard.model.AdUnit;
import flipboard.model.Author;
import flipboard.model.Brick;
import flipboard.model.Commentary;
import flipboard.model.ContentDrawerListItemSection;
import flipboard.model.FeedItem;
import flipboard.model.FeedSection;
import flipboard.model.FeedSectionLink;
import flipboard.model.FirstRunSection;
import flipboard.model.Image;
import flipboard.model.Metric;
import flipboard.model.NglFeedConfig;
import flipboard.model.SearchResultItem;
import flipboard.model.SidebarGroup;
import flipboard.model.TocSection;
import flipboard.util.Logger;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import reactive.EventBus;
import reactive.Optional;
import text.ResultObservable;

/**
 * A feed section of the app: a topic, magazine, board, profile, package or any other feed the
 * server serves under a remote id. It holds the section's descriptor as it is synced in the user's
 * table of contents ({@link TocSection}), the metadata the feed sends with it ({@link Meta}), the
 * items and sidebar groups of its last fetch and the state of that fetch. FeedUpdater fills it;
 * the screens read it and follow its events. The descriptor, the metadata, the items and the
 * sidebar groups are stored as JSON: the descriptor in the user's sections table, the rest through
 * {@link ItemCache}.
 */
public class Section extends ResultObservable<Section, Section.UpdateField, Object> {

    public static final Logger log = Logger.create("section");

    public static final String REMOTE_ID_COVER_STORIES = "auth/flipboard/coverstories";
    public static final String FEED_TYPE_TOPIC = "topic";
    public static final String FEED_TYPE_MAGAZINE = "magazine";
    public static final String FEED_TYPE_BOARD = "board";
    public static final String FEED_TYPE_PROFILE = "profile";
    public static final String FEED_TYPE_PACKAGE = "package";
    public static final String FEED_TYPE_GROUP = "group";
    public static final String FEED_TYPE_BUNDLE = "bundle";
    public static final String SERVICE_FLIPBOARD = "flipboard";
    public static final String SERVICE_BRIEFING_PLUS = "briefing_plus";
    private static final String AUTH_PREFIX = "auth/";
    private static final String SYNTHETIC_PREFIX = "flipboard/synthetic/";

    /** What the observers of a section are told: its loading state, the end of an update, an error. */
    public enum UpdateField {
        /** The argument is true while the section loads and false when it stops. */
        IN_PROGRESS,
        /** The argument is true when a refresh ended and false when a load of more items ended. */
        END_UPDATE,
        /** The argument is the exception the fetch failed with. */
        EXCEPTION
    }

    /**
     * An event of one section's fetch, posted on its {@link #getEvents() bus} in this order:
     * FetchTriggered, FetchStarted, then ItemAdded for each item, MetadataProcessed and
     * ActionReceived as the feed sends them, and last FetchEnded or FetchFailed. isLoadMore tells a
     * load of more items from a refresh; isCached marks the events replayed from the disk cache.
     */
    public abstract static class Event {
        private final boolean loadMore;
        private final boolean cached;

        Event(boolean loadMore, boolean cached) {
            this.loadMore = loadMore;
            this.cached = cached;
        }

        public boolean isLoadMore() {
            return loadMore;
        }

        public boolean isMore() {
            return loadMore;
        }

        public boolean isCached() {
            return cached;
        }

        /** True for the events that end a fetch. */
        public boolean isTerminal() {
            return this instanceof FetchEnded || this instanceof FetchFailed;
        }

        public static class FetchTriggered extends Event {
            public FetchTriggered(boolean isLoadMore) {
                super(isLoadMore, false);
            }
        }

        public static class FetchStarted extends Event {
            public FetchStarted(boolean isLoadMore) {
                this(isLoadMore, false);
            }

            public FetchStarted(boolean isLoadMore, boolean isCached) {
                super(isLoadMore, isCached);
            }
        }

        public static class ItemAdded extends Event {
            private final FeedItem item;

            public ItemAdded(boolean isLoadMore, FeedItem item) {
                this(isLoadMore, item, false);
            }

            public ItemAdded(boolean isLoadMore, FeedItem item, boolean isCached) {
                super(isLoadMore, isCached);
                this.item = item;
            }

            public FeedItem getItem() {
                return item;
            }
        }

        public static class MetadataProcessed extends Event {
            public MetadataProcessed(boolean isLoadMore) {
                super(isLoadMore, false);
            }
        }

        /** An action the feed asks for, such as a relogin, with the message to show for it. */
        public static class ActionReceived extends Event {
            private final String message;

            public ActionReceived(String message) {
                super(false, false);
                this.message = message;
            }

            public String getMessage() {
                return message;
            }
        }

        public static class FetchEnded extends Event {
            public FetchEnded(boolean isLoadMore) {
                this(isLoadMore, false);
            }

            public FetchEnded(boolean isLoadMore, boolean isCached) {
                super(isLoadMore, isCached);
            }
        }

        public static class FetchFailed extends Event {
            private final Throwable throwable;

            public FetchFailed(boolean isLoadMore, Throwable throwable) {
                super(isLoadMore, false);
                this.throwable = throwable;
            }

            public Throwable getThrowable() {
                return throwable;
            }

            public Throwable getError() {
                return throwable;
            }
        }
    }

    /** An event about one section, posted on the bus all sections share. */
    public abstract static class GlobalEvent {
        private final Section section;

        GlobalEvent(Section section) {
            this.section = section;
        }

        public Section getSection() {
            return section;
        }

        /** The section's information (such as its contributors) was reloaded. */
        public static class Changed extends GlobalEvent {
            public Changed(Section section) {
                super(section);
            }
        }

        /** A refresh the user asked for brought no new items. */
        public static class NoNewItems extends GlobalEvent {
            public NoNewItems(Section section) {
                super(section);
            }
        }
    }

    /** The bus of the events about any section. */
    public static final EventBus<GlobalEvent> globalEventBus = new EventBus<>();
    public static final EventBus<GlobalEvent> events = globalEventBus;
    public static final EventBus<GlobalEvent> eventBus = globalEventBus;

    /**
     * The metadata the feed sends with a section, kept between fetches in the meta cache. The JSON
     * keys are the field names; modified tells that it changed since the section was last saved.
     */
    public static class Meta {
        private Image mastheadLogoLight;
        private Image mastheadLogoDark;
        private Image mastHeadAvatarLight;
        private boolean numbered;
        public Brick topicImage;
        private boolean magazineContributorsCanInviteOthers;
        private String contentService;
        private String partnerId;
        private String campaignTarget;
        private String authorDisplayName;
        private String authorUsername;
        private Image authorImage;
        private String authorUrl;
        private String authorDescription;
        private String verifiedType;
        private String magazineTarget;
        private MagazineVisibility magazineVisibility;
        private boolean magazineBellNotificationsEnabled;
        private String magazineFederatedName;
        private boolean canAddToFlipboard;
        private boolean canShare;
        private boolean member;
        private String joinTarget;
        private boolean communityGroup;
        private FeedItem reason;
        private String reasonSimple;
        private Author sponsoredAuthor;
        private AdHints adHints;
        private String sourceURL;
        private String videoIcon;
        private String noItemsText;
        private String rootTopic;
        private boolean dynamicFeed;
        private FeedSectionLink profileSectionLink;
        private String description;
        private NglFeedConfig nglFeedConfig;
        private long lastShownFollowDiscoveryTimeMillis;
        private String themeColor;
        private boolean darkTheme;
        private String prominenceOverride;
        private String fromUserId;
        private boolean fromInvite;
        private transient boolean modified;
        private transient Section section;

        public Image getMastheadLogoLight() { return mastheadLogoLight; }
        public void setMastheadLogoLight(Image image) { mastheadLogoLight = image; modified = true; }
        public Image getMastheadLogoDark() { return mastheadLogoDark; }
        public void setMastheadLogoDark(Image image) { mastheadLogoDark = image; modified = true; }
        public Image getMastHeadAvatarLight() { return mastHeadAvatarLight != null ? mastHeadAvatarLight : authorImage; }
        public boolean getNumbered() { return numbered; }
        public void setNumbered(boolean numbered) { this.numbered = numbered; modified = true; }
        public boolean getMagazineContributorsCanInviteOthers() { return magazineContributorsCanInviteOthers; }
        public void setMagazineContributorsCanInviteOthers(boolean value) { magazineContributorsCanInviteOthers = value; modified = true; }
        public String getContentService() { return contentService; }
        public void setContentService(String contentService) { this.contentService = contentService; modified = true; }
        /** The user whose invite led to following this section. */
        public String getFromUserId() { return fromUserId; }
        public void setFromUserId(String fromUserId) { this.fromUserId = fromUserId; modified = true; }
        /** Whether this section is followed from an invite. */
        public boolean getFromInvite() { return fromInvite; }
        public void setFromInvite(boolean fromInvite) { this.fromInvite = fromInvite; modified = true; }
        public String getPartnerId() { return partnerId; }
        public void setPartnerId(String partnerId) { this.partnerId = partnerId; modified = true; }
        public String getCampaignTarget() { return campaignTarget; }
        public void setCampaignTarget(String campaignTarget) { this.campaignTarget = campaignTarget; modified = true; }
        public String getAuthorDisplayName() { return authorDisplayName; }
        public void setAuthorDisplayName(String name) { authorDisplayName = name; modified = true; }
        public String getAuthorUsername() { return authorUsername; }
        public void setAuthorUsername(String name) { authorUsername = name; modified = true; }
        public Image getAuthorImage() { return authorImage; }
        public void setAuthorImage(Image image) { authorImage = image; modified = true; }
        public String getAuthorUrl() { return authorUrl; }
        public void setAuthorUrl(String url) { authorUrl = url; modified = true; }
        public String getAuthorDescription() { return authorDescription; }
        public void setAuthorDescription(String text) { authorDescription = text; modified = true; }
        public String getVerifiedType() { return verifiedType; }
        public void setVerifiedType(String verifiedType) { this.verifiedType = verifiedType; modified = true; }
        public String getMagazineTarget() { return magazineTarget; }
        public void setMagazineTarget(String target) { magazineTarget = target; modified = true; }
        public MagazineVisibility getMagazineVisibility() { return magazineVisibility; }
        public void setMagazineVisibility(String visibility) {
            // The server sends the key ("public"/"private"), not the constant name.
            for (MagazineVisibility v : MagazineVisibility.values()) if (v.getKey().equals(visibility)) setMagazineVisibility(v);
        }
        public void setMagazineVisibility(MagazineVisibility visibility) { magazineVisibility = visibility; modified = true; }
        public boolean getMagazineBellNotificationsEnabled() { return magazineBellNotificationsEnabled; }
        public void setMagazineBellNotificationsEnabled(boolean enabled) { magazineBellNotificationsEnabled = enabled; modified = true; }
        public String getMagazineFederatedName() { return magazineFederatedName; }
        public void setMagazineFederatedName(String name) { magazineFederatedName = name; modified = true; }
        public boolean getCanAddToFlipboard() { return canAddToFlipboard; }
        public void setCanAddToFlipboard(boolean value) { canAddToFlipboard = value; modified = true; }
        public boolean getCanShare() { return canShare; }
        public void setCanShare(boolean value) { canShare = value; modified = true; }
        public boolean isMember() { return member; }
        public void setMember(boolean member) { this.member = member; modified = true; }
        public String getJoinTarget() { return joinTarget; }
        public void setJoinTarget(String joinTarget) { this.joinTarget = joinTarget; modified = true; }
        public boolean isCommunityGroup() { return communityGroup; }
        public void setCommunityGroup(boolean communityGroup) { this.communityGroup = communityGroup; modified = true; }
        public FeedItem getReason() { return reason; }
        public void setReason(FeedItem reason) { this.reason = reason; modified = true; }
        public String getReasonSimple() { return reasonSimple; }
        public void setReasonSimple(String reasonSimple) { this.reasonSimple = reasonSimple; modified = true; }
        public Author getSponsoredAuthor() { return sponsoredAuthor; }
        public void setSponsoredAuthor(Author author) { sponsoredAuthor = author; modified = true; }
        public AdHints getAdHints() { return adHints; }
        /** The feed sends the ad hints as JSON text; text that does not parse leaves none. */
        public void setAdHints(String adhints) {
            AdHints parsed = null;
            try {
                parsed = JsonUtils.fromJson(adhints, AdHints.class);
            } catch (RuntimeException e) {
                log.warn("unreadable ad hints: %s", adhints);
            }
            adHints = parsed;
            modified = true;
        }
        public String getSourceURL() { return sourceURL; }
        public void setSourceURL(String sourceURL) { this.sourceURL = sourceURL; modified = true; }
        /** True when the feed names an icon to mark the section's videos with. */
        public boolean getVideoIcon() { return videoIcon != null; }
        public void setVideoIcon(String videoIcon) { this.videoIcon = videoIcon; modified = true; }
        public String getNoItemsText() { return noItemsText; }
        public void setNoItemsText(String text) { noItemsText = text; modified = true; }
        public String getRootTopic() { return rootTopic; }
        public void setRootTopic(String rootTopic) { this.rootTopic = rootTopic; modified = true; }
        public boolean getDynamicFeed() { return dynamicFeed; }
        public void setDynamicFeed(boolean dynamicFeed) { this.dynamicFeed = dynamicFeed; modified = true; }
        /** The profile's link; for a profile the feed sends none, and it is the section itself with the author fields the feed sends. */
        public FeedSectionLink getProfileSectionLink() {
            if (profileSectionLink != null || section == null || !section.isProfile()) return profileSectionLink;
            FeedSectionLink link = new FeedSectionLink();
            link.remoteid = section.getRemoteId();
            link.title = section.getTitle();
            link.feedType = section.getFeedType();
            link.service = section.getService();
            link.userID = section.getUserid();
            link.username = authorUsername;
            link.description = authorDescription;
            link.image = authorImage;
            link.verifiedType = verifiedType;
            return link;
        }
        public void setProfileSectionLink(FeedSectionLink link) { profileSectionLink = link; modified = true; }
        public String getDescription() { return description; }
        public void setDescription(String description) { this.description = description; modified = true; }
        public NglFeedConfig getNglFeedConfig() { return nglFeedConfig; }
        public void setNglFeedConfig(NglFeedConfig config) { nglFeedConfig = config; modified = true; }
        public long getLastShownFollowDiscoveryTimeMillis() { return lastShownFollowDiscoveryTimeMillis; }
        public void setLastShownFollowDiscoveryTimeMillis(long time) { lastShownFollowDiscoveryTimeMillis = time; modified = true; }
        /** A federated profile is one of another server; its handle is the federated name. */
        public boolean isProfileFederated() { return magazineFederatedName != null; }
        public String getThemeColor() { return themeColor; }
        public void setThemeColor(String color) { themeColor = color; modified = true; }
        public boolean isDarkTheme() { return darkTheme; }
        public void setDarkTheme(boolean darkTheme) { this.darkTheme = darkTheme; modified = true; }
        public String getProminenceOverride() { return prominenceOverride; }
        public void setProminenceOverride(String density) { prominenceOverride = density; modified = true; }
        public boolean getModified() { return modified; }
        public void setModified(boolean modified) { this.modified = modified; }
    }

    /** What the feed tells the ads of a section: the ad unit its ads are asked for. */
    public static class AdHints {
        public AdUnit gamAdUnit;
    }

    // what is persisted
    private long id = -1;
    private int position;
    private TocSection tocSection;
    private Meta meta;

    // what the last fetch gave
    private List<FeedItem> items = new CopyOnWriteArrayList<>();
    private final List<FeedItem> insertedItems = new CopyOnWriteArrayList<>();
    private List<SidebarGroup> sidebarGroups = new CopyOnWriteArrayList<>();
    private List<Commentary> contributors;
    private FeedItem emptyState;

    // state of the section and of its fetches
    private final EventBus<Event> sectionEventBus = new EventBus<>();
    private text.ResultObserver<Section, UpdateField, Object> sectionListener;
    private boolean local;
    private boolean inToc;
    private boolean loading;
    private boolean refreshing;
    private boolean loaded;
    private boolean endOfFeed;
    private boolean refreshRequired;
    private boolean reloginRequired;
    private boolean needsUpdate;
    private boolean dirty;
    private boolean processing;
    private boolean forceCache;
    private boolean markedForFirstLaunch;
    private long lastUpdateTime;
    private String noContentDisplayStyle;
    private String pinnedItemId;
    private final EventBus<String> pinnedItemChanges = new EventBus<>();

    // where the user came from
    private int referringAdId;
    private String referringAdType;
    private AdMetricValues referringAdMetricValues;
    private String referringSectionId;
    private Map<String, Object> additionalUsage;

    public Section(String remoteId, String feedType, String title, String service, String imageUrl, boolean isPrivate) {
        TocSection toc = new TocSection();
        toc.setRemoteid(remoteId);
        toc.setFeedType(feedType);
        toc.setTitle(title);
        toc.setService(service);
        toc.set_private(isPrivate);
        if (imageUrl != null && !imageUrl.isEmpty()) {
            toc.setImageUrl(imageFromUrl(imageUrl));
        }
        this.tocSection = toc;
    }

    /**
     * A section made on the client with the items and sidebar it shows; it is never fetched.
     */
    public Section(String remoteId, String feedType, String title, List<FeedItem> items, List<SidebarGroup> sidebar) {
        this(remoteId, feedType, title, SERVICE_FLIPBOARD, null, false);
        this.local = true;
        this.items.addAll(items);
        if (sidebar != null) {
            this.sidebarGroups.addAll(sidebar);
        }
        this.loaded = true;
        this.endOfFeed = true;
    }

    public Section(TocSection tocSection) {
        this.tocSection = tocSection;
    }

    public Section(FeedSectionLink link) {
        this(link.remoteid, link.feedType, link.title, link.service, link.image != null ? link.image.getLargestAvailableUrl() : null, link._private);
        tocSection.setDescription(link.description);
        tocSection.setUserid(link.userID);
        tocSection.setFollowingAuthor(link.isFollowingAuthor);
        getMeta().setAuthorUsername(link.authorUsername);
        getMeta().setAuthorDisplayName(link.authorDisplayName);
        getMeta().setVerifiedType(link.verifiedType);
    }

    public Section(ValidSectionLink link) {
        this(link.getRemoteId(), link.getFeedType(), link.getTitle(), link.getService(), link.getUserImageUrl(), link.isPrivate());
        tocSection.setDescription(link.getDescription());
        getMeta().setAuthorDisplayName(link.getAuthorDisplayName());
        getMeta().setAuthorUsername(link.getUserName());
    }

    public Section(ContentDrawerListItemSection item) {
        this(String.valueOf(item.getRemoteid()), item.getFeedType(), item.getTitle(), item.getService(), item.getImageURL(), false);
        tocSection.setDescription(item.getDescription());
    }

    public Section(SearchResultItem item) {
        this(String.valueOf(item.getRemoteid()), item.getFeedType(), item.getTitle(), item.getService(), item.getImageURL(), false);
        tocSection.setDescription(item.getDescription());
        tocSection.setUserid(item.getUserid());
        getMeta().setVerifiedType(item.getVerifiedType());
    }

    public Section(FirstRunSection firstRunSection, String title) {
        this(firstRunSection.getRemoteid(), null, title, SERVICE_FLIPBOARD, null, false);
    }

    /** The profile section of the user an account belongs to. */
    public Section(Account account) {
        this(buildProfileRemoteId(account.getUserId(), account.getService()), FEED_TYPE_PROFILE, account.getName(),
                account.getService(), account.getProfileImageUrl(), false);
        tocSection.setUserid(account.getUserId());
        getMeta().setAuthorUsername(account.getScreenName());
        getMeta().setAuthorDisplayName(account.getName());
    }

    /**
     * Reads a section from the current row of the user's sections table: from its descriptor, or
     * from the columns older rows keep. Null when the row names no section.
     */
    public static Section fromDatabase(DatabaseCallback reader) {
        byte[] descriptor = reader.getBytes("descriptor");
        TocSection toc = descriptor != null ? JsonUtils.fromBytes(descriptor, TocSection.class) : null;
        if (toc == null) {
            String remoteId = reader.getString("remoteId");
            if (remoteId == null) {
                remoteId = reader.getString("sectionId");
            }
            if (remoteId == null) {
                return null;
            }
            toc = new TocSection();
            toc.setRemoteid(remoteId);
            toc.setTitle(reader.getString("title"));
            toc.setService(reader.getString("service"));
            toc.set_private(reader.getInt("private") != 0);
            String image = reader.getString("image");
            if (image != null && !image.isEmpty()) {
                toc.setImageUrl(imageFromUrl(image));
            }
        }
        Section section = new Section(toc);
        section.id = reader.getInt("id");
        section.position = reader.getInt("pos");
        byte[] metaData = reader.getBytes("metaData");
        if (metaData != null && descriptor != null) {
            section.meta = JsonUtils.fromBytes(metaData, Meta.class);
        }
        return section;
    }

    /** A section for a link; it is not added to the user. */
    public static Section fromSectionLink(ValidSectionLink link) {
        return new Section(link);
    }

    /** The profile section of a user of a service. */
    public static Section forUser(String userid, String service) {
        Section section = new Section(buildProfileRemoteId(userid, service), FEED_TYPE_PROFILE, null, service, null, false);
        section.tocSection.setUserid(userid);
        return section;
    }

    /** The remote id of the feed of a user of a service: the service, then "user/" and the uid, escaped. */
    public static String sectionIdForUserId(String userid, String service) {
        return service + "/user%2F" + userid;
    }

    /** The remote id of the feed of a user known by user name: the service, then "username/" and the name, escaped. */
    public static String sectionIdForUsername(String username, String service) {
        return service + "/username%2F" + username;
    }

    public static String buildUserRemoteId(String userid, String service) {
        return sectionIdForUserId(userid, service);
    }

    public static String buildProfileRemoteId(String userid, String service) {
        return sectionIdForUserId(userid, service);
    }

    /** True when two remote ids name one feed, whether or not one of them has the "auth/" prefix. */
    public static boolean remoteIdsMatch(String remoteId, String otherRemoteId) {
        if (remoteId == null || otherRemoteId == null) {
            return false;
        }
        return stripAuth(remoteId).equals(stripAuth(otherRemoteId));
    }

    public static EventBus<GlobalEvent> getGlobalEvents() {
        return globalEventBus;
    }

    public static EventBus<GlobalEvent> changeEvents() {
        return globalEventBus;
    }

    private static String stripAuth(String remoteId) {
        return remoteId.startsWith(AUTH_PREFIX) ? remoteId.substring(AUTH_PREFIX.length()) : remoteId;
    }

    private static Image imageFromUrl(String url) {
        Image image = new Image();
        image.setMediumURL(url);
        return image;
    }

    private static UserData currentUser() {
        return FlipboardManager.getInstance().getUser();
    }

    // ---- identity: the descriptor ----

    public TocSection getTocSection() {
        return tocSection;
    }

    /** The descriptor as the sections table and the user state store it. */
    public TocSection getDescriptor() {
        return tocSection;
    }

    public TocSection toTocSection() {
        return tocSection;
    }

    public TocSection getSectionInfo() {
        return tocSection;
    }

    public TocSection getInfo() {
        return tocSection;
    }

    public String getRemoteId() {
        return tocSection.getRemoteid();
    }

    public String getSectionId() {
        return getRemoteId();
    }

    public String sectionId() {
        return getRemoteId();
    }

    public String getFeedId() {
        return getRemoteId();
    }

    public String getAdSectionId() {
        return getRemoteId();
    }

    /** The section's id for the services: its remote id without the "auth/" prefix. */
    public String getServiceId() {
        return stripAuth(getRemoteId());
    }

    public boolean matchesRemoteId(String remoteId) {
        return remoteIdsMatch(getRemoteId(), remoteId);
    }

    public boolean hasSectionId(String sectionId) {
        return matchesRemoteId(sectionId);
    }

    public boolean isSameAs(Section other) {
        return other != null && matchesRemoteId(other.getRemoteId());
    }

    public boolean isSameSection(Section other) {
        return isSameAs(other);
    }

    public boolean isSameSection(FeedSectionLink link) {
        return link != null && matchesRemoteId(link.remoteid);
    }

    /** The row id of the section in the user's sections table; negative before it is stored. */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getLocalId() {
        return id;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getTitle() {
        return tocSection.getTitle();
    }

    public String title() {
        return getTitle();
    }

    public void setTitle(String title) {
        tocSection.setTitle(title);
    }

    public String getDebugName() {
        return getTitle() + " (" + getRemoteId() + ")";
    }

    public String getDescription() {
        return tocSection.getDescription();
    }

    public String getService() {
        return tocSection.getService();
    }

    public String getServiceName() {
        return getService();
    }

    public String getTargetServiceId() {
        return getService();
    }

    public String getAuthorService() {
        return getService();
    }

    public String getFeedType() {
        return tocSection.getFeedType();
    }

    public String getType() {
        return getFeedType();
    }

    public String getContentType() {
        return getFeedType();
    }

    public String getUserid() {
        return tocSection.getUserid();
    }

    public String getUserId() {
        return getUserid();
    }

    public String getAuthorUserId() {
        return getUserid();
    }

    public String getAuthorId() {
        return getUserid();
    }

    /** The uid of the user whose profile the section is; null for other sections. */
    public String getProfileUserId() {
        return isProfile() ? getUserid() : null;
    }

    public boolean matchesUserId(String userid) {
        return userid != null && userid.equals(getUserid());
    }

    /** Set when the home carousel asked the user to personalize this board; its selection is sent on the next visit. */
    public boolean needsPersonalization;

    /** Whether the board's topic selection still has to be sent to the server. */
    public boolean hasPendingChanges() {
        return needsPersonalization;
    }

    public String getBoardId() {
        return tocSection.getBoardId();
    }

    public int getVersion() {
        return tocSection.getVersion();
    }

    public List<flipboard.model.TopicInfo> getSubsections() {
        return tocSection.getSubsections();
    }

    public boolean isPrivate() {
        return tocSection.get_private();
    }

    public boolean isPublic() {
        return !isPrivate();
    }

    public boolean isBlockingAuthor() {
        return tocSection.isBlockingAuthor();
    }

    public boolean isBlocked() {
        return isBlockingAuthor();
    }

    public boolean isFollowingAuthor() {
        return tocSection.isFollowingAuthor();
    }

    public Image getImage() {
        return tocSection.getImage();
    }

    /** The item that stands for the section, whose image shows it: its cover. */
    public FeedItem getSectionImage() {
        return getCoverItem();
    }

    /** The URL of the image for attributions: the author's. */
    public String getAttributionImage() {
        Image image = getMeta().getAuthorImage();
        return image != null ? image.getLargestAvailableUrl() : null;
    }

    public String getImageUrl() {
        Image image = getImage();
        return image != null ? image.getLargestAvailableUrl() : null;
    }

    public String getProfileImageUrl() {
        Image image = getMeta().getAuthorImage();
        return image != null ? image.getLargestAvailableUrl() : getImageUrl();
    }

    /** The URL the section's feed is shared under, if the feed has one. */
    public String getFeedUrl() {
        return getMeta().getSourceURL();
    }

    // ---- metadata ----

    public Meta getMeta() {
        if (meta == null) {
            Meta cached = ItemCache.INSTANCE.readMeta(this);
            meta = cached != null ? cached : new Meta();
        }
        meta.section = this;
        return meta;
    }

    public Meta meta() {
        return getMeta();
    }

    public Meta sectionMeta() {
        return getMeta();
    }

    public Meta getMetadata() {
        return getMeta();
    }

    /** The author's part of the metadata. */
    public Meta getAuthor() {
        return getMeta();
    }

    /** The topic the section is about: itself for a topic, else the root topic of its board. */
    public String getSectionTopic() {
        return isTopic() ? getRemoteId() : getMeta().getRootTopic();
    }

    public String getPartnerId() {
        return getMeta().getPartnerId();
    }

    public String getAuthorDisplayName() {
        return getMeta().getAuthorDisplayName();
    }

    public NglFeedConfig getNglFeedConfig() {
        return getMeta().getNglFeedConfig();
    }

    public FeedSection getFeedSection() {
        FeedSection feedSection = new FeedSection();
        feedSection.remoteid = getRemoteId();
        feedSection.title = getTitle();
        feedSection.description = getDescription();
        feedSection.feedType = getFeedType();
        feedSection.service = getService();
        feedSection.userid = getUserid();
        feedSection._private = isPrivate();
        feedSection.image = getImage();
        feedSection.mastheadLogoLight = getMeta().getMastheadLogoLight();
        feedSection.mastheadLogoDark = getMeta().getMastheadLogoDark();
        feedSection.sourceURL = getMeta().getSourceURL();
        feedSection.authorDisplayName = getMeta().getAuthorDisplayName();
        feedSection.authorUsername = getMeta().getAuthorUsername();
        feedSection.authorImage = getMeta().getAuthorImage();
        feedSection.magazineTarget = getMeta().getMagazineTarget();
        return feedSection;
    }

    public String getNoContentDisplayStyle() {
        return noContentDisplayStyle;
    }

    public void setNoContentDisplayStyle(String style) {
        noContentDisplayStyle = style;
    }

    // ---- kinds of sections ----

    public boolean isTopic() {
        return FEED_TYPE_TOPIC.equals(getFeedType());
    }

    public boolean isTopicSection() {
        return isTopic();
    }

    /** A topic or a board built on a topic. */
    public boolean isTopicFeed() {
        return isTopic() || getMeta().getRootTopic() != null;
    }

    public boolean isTopicTunable() {
        return isTopic();
    }

    /** A topic with subsections, shown as a space of tabs. */
    public boolean isTopicSpace() {
        return isTopic() && !getSubsections().isEmpty();
    }

    /** A topic feed below a root topic other than itself. */
    public boolean isSubsection() {
        String rootTopic = getMeta().getRootTopic();
        return rootTopic != null && !matchesRemoteId(rootTopic);
    }

    public boolean isMagazine() {
        return FEED_TYPE_MAGAZINE.equals(getFeedType());
    }

    public boolean isMagazineSection() {
        return isMagazine();
    }

    public boolean isBoard() {
        return FEED_TYPE_BOARD.equals(getFeedType());
    }

    public boolean isUserBoard() {
        return isBoard() && getBoardId() != null;
    }

    public boolean isCustomizableBoard() {
        return isUserBoard();
    }

    public boolean isCustomFeed() {
        return isUserBoard();
    }

    /** A section of one of the user's boards. */
    public boolean isInBoard() {
        return !isBoard() && getBoardId() != null;
    }

    public boolean isProfile() {
        return FEED_TYPE_PROFILE.equals(getFeedType());
    }

    public boolean isProfileSection() {
        return isProfile();
    }

    public boolean isUserProfile() {
        return isProfile();
    }

    public boolean isAuthorSection() {
        return isProfile();
    }

    public boolean isUserSection() {
        return getRemoteId().contains("/user%2F");
    }

    public boolean isOwnProfile() {
        return isProfile() && matchesUserId(currentUser().uid);
    }

    public boolean isPackage() {
        return FEED_TYPE_PACKAGE.equals(getFeedType()) || getRemoteId().contains("%2Fpackage%2F");
    }

    public boolean isCommunity() {
        return FEED_TYPE_GROUP.equals(getFeedType()) || getMeta().isCommunityGroup();
    }

    public boolean isCommunityGroup() {
        return isCommunity();
    }

    public boolean isGroup() {
        return isCommunity();
    }

    /** A magazine others contribute to. */
    public boolean isGroupMagazine() {
        return isMagazine() && contributors != null && contributors.size() > 1;
    }

    public boolean isCoverStories() {
        return REMOTE_ID_COVER_STORIES.equals(getRemoteId());
    }

    public boolean isForYouFeed() {
        return isCoverStories();
    }

    /** A section of a service other than Flipboard, read through the user's account there. */
    public boolean isServiceSection() {
        return getService() != null && !SERVICE_FLIPBOARD.equals(getService());
    }

    public boolean isGenericFeed() {
        return !isTopic() && !isMagazine() && !isBoard() && !isProfile() && !isPackage() && !isCommunity();
    }

    /** Made on the client; such a section is never fetched. */
    public boolean isSynthetic() {
        return local || getRemoteId().startsWith(SYNTHETIC_PREFIX);
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isStatic() {
        return isSynthetic();
    }

    public boolean isPreview() {
        return isStatic() && !inToc;
    }

    public boolean isHeaderOnly() {
        return isStatic() && items.isEmpty();
    }

    public boolean isHiddenItemsSection() {
        return getRemoteId().endsWith("/hidden");
    }

    public boolean isBeta() {
        return isCustomFeed();
    }

    public boolean isHidden() {
        return isSynthetic();
    }

    /** A section of the briefing service that boxer builds sign in to. */
    public boolean isBoxer() {
        return SERVICE_BRIEFING_PLUS.equals(getService());
    }

    public boolean isShortFeed() {
        return isStatic() || endOfFeed && items.size() < 10;
    }

    /** The header's drop arrow opens the section switcher, which hidden sections do not have. */
    public boolean isDropArrowHidden() {
        return isHidden();
    }

    public boolean isDarkTheme() {
        return getMeta().isDarkTheme();
    }

    public String getThemeColor() {
        return getMeta().getThemeColor();
    }

    public boolean isRestrictedToOneColumn() {
        return isProfile();
    }

    public boolean isUnflippable() {
        return isPrivate() || isSynthetic();
    }

    public boolean isShareable() {
        return getMeta().getCanShare() && !isPrivate();
    }

    public boolean isReportable() {
        return isProfile() && !isOwnProfile();
    }

    public boolean isCurated() {
        return isMagazine() || isPackage();
    }

    public boolean isTagMagazine() {
        return isMagazine() && getMeta().getRootTopic() != null;
    }

    public boolean isPersonalizable() {
        return isTopic() || isCoverStories();
    }

    public boolean canPersonalize() {
        return isPersonalizable();
    }

    public boolean isCustomizable() {
        return isTopic() || isUserBoard();
    }

    public boolean isReadOnly() {
        return isSynthetic() || isPrivate() && !isOwned();
    }

    public boolean isRestricted() {
        return isPrivate();
    }

    /** A section of the user's home besides the cover stories: the user must keep at least one. */
    public boolean isUnfollowRestricted() {
        return inToc && !isCoverStories();
    }

    /** Sections made on the client cannot be added to the home. */
    public boolean isExcludedFromHome() {
        return isSynthetic();
    }

    public boolean isFollowItem() {
        return isProfile() || isTopic();
    }

    public boolean isAuthorDisplayEnabled() {
        return getMeta().getAuthorDisplayName() != null;
    }

    public boolean hasActions() {
        return isCustomizable() || isOwned();
    }

    public boolean hidesSocialActions() {
        return isPrivate();
    }

    public boolean acceptsInvites() {
        return isMagazine();
    }

    public boolean getHasBranchLink() {
        return getMeta().getSourceURL() != null;
    }

    public int getLinkifyMode() {
        return isProfile() ? 1 : 0;
    }

    public String getLinkSource() {
        return getService();
    }

    /** The item density the user chose for this section; null for the app's setting. */
    public String getProminenceOverride() {
        return getMeta().getProminenceOverride();
    }

    public void setProminenceOverride(String density) {
        getMeta().setProminenceOverride(density);
    }

    // ---- the user and the section ----

    public boolean isInToc() {
        return inToc;
    }

    public boolean getInUserToc() {
        return inToc;
    }

    public boolean isSubscribed() {
        return inToc;
    }

    public void setInToc(boolean inToc) {
        this.inToc = inToc;
    }

    public boolean isFollowing() {
        return inToc || isFollowingAuthor();
    }

    public boolean isFollowed() {
        return isFollowing();
    }

    public boolean isOwnedBy(UserData user) {
        if (isMagazine()) {
            return user.isOwnMagazine(this);
        }
        return isProfile() && matchesUserId(user.uid) || isUserBoard() && user.getSectionByRemoteId(getRemoteId()) != null;
    }

    public boolean isOwned() {
        return isOwnedBy(currentUser());
    }

    public boolean isOwnedMagazine() {
        return isMagazine() && isOwned();
    }

    public boolean isContributor(UserData user) {
        return user.isContributorSection(this);
    }

    public boolean isAuthor(UserData user) {
        return isOwnedBy(user);
    }

    public boolean isEditableBy(UserData user) {
        return isOwnedBy(user) || isMagazine() && isContributor(user);
    }

    public boolean isEditable() {
        return isEditableBy(currentUser());
    }

    public boolean canFollow(UserData user) {
        return !isSynthetic() && !isCoverStories() && !isOwnedBy(user);
    }

    public boolean canBeFollowedBy(UserData user) {
        return canFollow(user);
    }

    public boolean isFollowable(UserData user) {
        return canFollow(user);
    }

    public boolean canSubscribe(UserData user) {
        return isMagazine() && !isOwnedBy(user);
    }

    public boolean canFlip(UserData user) {
        return !isUnflippable() && user.isLoggedIn();
    }

    public boolean canCompose(UserData user) {
        return isEditableBy(user);
    }

    public boolean canCreateFlip(UserData user) {
        return canCompose(user);
    }

    // ---- items ----

    public List<FeedItem> getItems() {
        return items;
    }

    public List<FeedItem> getFeedItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = new CopyOnWriteArrayList<>(items);
        insertedItems.clear();
    }

    public void addItems(List<FeedItem> newItems) {
        items.addAll(newItems);
    }

    /** The items the app put into the feed beside the fetched ones, such as similar articles. */
    public List<FeedItem> getInsertedItems() {
        return insertedItems;
    }

    public boolean hasFeedItems() {
        return !items.isEmpty();
    }

    public boolean hasContent() {
        for (FeedItem item : items) {
            if (!item.isSectionCover()) {
                return true;
            }
        }
        return false;
    }

    public boolean containsItem(FeedItem item) {
        return item.id != null && findItemById(item.id) != null;
    }

    public FeedItem findItemById(String id) {
        if (id == null) {
            return null;
        }
        for (FeedItem item : items) {
            if (id.equals(item.id)) {
                return item;
            }
            if (item.getItems() != null) {
                for (FeedItem child : item.getItems()) {
                    if (id.equals(child.id)) {
                        return child;
                    }
                }
            }
        }
        return null;
    }

    public FeedItem findItem(String id) {
        return findItemById(id);
    }

    public FeedItem getFirstItem() {
        return items.isEmpty() ? null : items.get(0);
    }

    public FeedItem getCoverItem() {
        for (FeedItem item : items) {
            if (item.isSectionCover()) {
                return item;
            }
        }
        return null;
    }

    public boolean hasCoverItem() {
        return getCoverItem() != null;
    }

    public boolean hasCover() {
        return hasCoverItem();
    }

    public FeedItem getLatestItem() {
        FeedItem latest = null;
        for (FeedItem item : items) {
            if (!item.isSectionCover() && (latest == null || item.dateCreated > latest.dateCreated)) {
                latest = item;
            }
        }
        return latest;
    }

    /** The item the section shows as its preview: its cover, else its first item. */
    public FeedItem getPreviewItem() {
        FeedItem cover = getCoverItem();
        return cover != null ? cover : items.isEmpty() ? null : items.get(0);
    }

    public FeedItem getSectionItem() {
        return getCoverItem();
    }

    public FeedItem getSourceItem() {
        return getPreviewItem();
    }

    public void setEmptyState(FeedItem emptyState) {
        this.emptyState = emptyState;
    }

    public FeedItem getEmptyState() {
        return emptyState;
    }

    public boolean isItemHidden(FeedItem item) {
        return item != null && currentUser().isItemHidden(item, false);
    }

    public boolean shouldHideItem(FeedItem item) {
        return isItemHidden(item) || isSourceMuted(item);
    }

    public boolean isSourceMuted(FeedItem item) {
        return item != null && item.userid != null && currentUser().isAuthorMuted(item.userid);
    }

    public boolean isFiltered(FeedItem item) {
        return shouldHideItem(item);
    }

    /** Reads the items saved on disk when the section has none yet. */
    public void loadCachedItems() {
        if (items.isEmpty()) {
            items.addAll(ItemCache.readItems(this));
        }
    }

    /** Reads the items saved on disk in place of the ones in memory. */
    public void reload() {
        List<FeedItem> saved = ItemCache.readItems(this);
        if (!saved.isEmpty()) {
            setItems(saved);
        }
    }

    /**
     * The events of a fetch, replayed from the items saved on disk: the items become the
     * section's when it has none.
     */
    public Observable<Event> cachedEvents() {
        return ItemCache.observeItems(this).flatMap(saved -> {
            if (items.isEmpty()) {
                items.addAll(saved);
            }
            List<Event> replay = new ArrayList<>();
            replay.add(new Event.FetchStarted(false, true));
            for (FeedItem item : saved) {
                replay.add(new Event.ItemAdded(false, item, true));
            }
            replay.add(new Event.FetchEnded(false, true));
            return Observable.fromIterable(replay);
        });
    }

    /** The section's items after each fetch that gave any. */
    public Observable<List<FeedItem>> getFeedItemsStream() {
        return sectionEventBus.events()
                .filter(event -> event instanceof Event.FetchEnded && !items.isEmpty())
                .map(event -> (List<FeedItem>) items);
    }

    // ---- pinned item ----

    public void setPinnedItemId(String itemId) {
        pinnedItemId = itemId;
        pinnedItemChanges.post(itemId != null ? itemId : "");
    }

    public void clearPinnedItem() {
        setPinnedItemId(null);
    }

    public String getPinnedItemId() {
        return pinnedItemId;
    }

    /** Whether the item is pinned, now and after each change of the pinned item. */
    public Observable<Boolean> observePinned(Object owner, String itemId) {
        return pinnedItemChanges.events()
                .startWithItem(pinnedItemId != null ? pinnedItemId : "")
                .map(pinned -> itemId != null && itemId.equals(pinned))
                .distinctUntilChanged();
    }

    public Observable<Boolean> observeItemPinned(Object owner, String itemId) {
        return observePinned(owner, itemId);
    }

    public Observable<Boolean> isPinned(Object owner, String itemId) {
        return observePinned(owner, itemId);
    }

    // ---- sidebar groups and metrics ----

    public List<SidebarGroup> getSidebar() {
        return sidebarGroups;
    }

    /** The sidebar groups: those in memory, else the ones saved on disk. */
    public Observable<List<SidebarGroup>> getSidebarGroups() {
        if (!sidebarGroups.isEmpty()) {
            return Observable.just((List<SidebarGroup>) new ArrayList<>(sidebarGroups));
        }
        return ItemCache.observeSidebar(this);
    }

    public Observable<List<SidebarGroup>> getSidebarGroupsObservable() {
        return getSidebarGroups();
    }

    /** Adds a sidebar group the feed sent, in place of an earlier one with its group id. */
    public void addSidebarItem(FeedItem item) {
        SidebarGroup group = new SidebarGroup();
        group.groupId = item.getGroupId();
        group.title = item.title;
        group.description = item.description;
        group.usageType = item.getGroupType();
        group.items = item.getItems();
        group.metrics = item.metrics;
        if (item.renderHints != null) {
            group.renderHints = item.renderHints;
        }
        for (SidebarGroup existing : sidebarGroups) {
            if (existing.groupId != null && existing.groupId.equals(group.groupId)) {
                sidebarGroups.remove(existing);
            }
        }
        sidebarGroups.add(group);
    }

    /** The metric of a type among the sidebar groups, if there is one. */
    public Observable<Optional<Metric>> observeMetric(String type) {
        return getSidebarGroups().map(groups -> {
            for (SidebarGroup group : groups) {
                if (group.metrics != null) {
                    for (Metric metric : group.metrics) {
                        if (type.equals(metric.type)) {
                            return new Optional<>(metric);
                        }
                    }
                }
            }
            return new Optional<Metric>(null);
        });
    }

    /** The value of the metric of a type, when the sidebar has it. */
    public Observable<String> getMetric(String type) {
        return observeMetric(type)
                .filter(metric -> metric.getValue() != null && metric.getValue().value != null)
                .map(metric -> metric.getValue().value);
    }

    // ---- contributors ----

    public List<Commentary> getContributors() {
        return contributors;
    }

    /**
     * Reloads the section's information: for a magazine, its contributors. The section is posted
     * as Changed on the global bus when they arrive.
     */
    public void refresh() {
        if (!isMagazine()) {
            globalEventBus.post(new GlobalEvent.Changed(this));
            return;
        }
        FlipboardManager.getInstance().getConfigProvider().getApiService()
                .magazineContributors(getRemoteId())
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    contributors = response.getContributors();
                    globalEventBus.post(new GlobalEvent.Changed(this));
                }, error -> log.warn("failed to load contributors of %s: %s", getRemoteId(), error));
    }

    public void loadDetails() {
        refresh();
    }

    public void removeContributor(String magazineTarget, Commentary contributor, FlapApi.Callback<Map<String, Object>> callback) {
        removeContributor(magazineTarget, contributor.getUserid(), callback);
    }

    /** Removes a contributor from the magazine; the contributor leaves the list when the server agrees. */
    public void removeContributor(String magazineTarget, String contributorId, FlapApi.Callback<Map<String, Object>> callback) {
        FlipboardManager.getInstance().getSharedStorage().removeContributor(magazineTarget, contributorId, new FlapApi.Callback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                if (contributors != null) {
                    List<Commentary> remaining = new ArrayList<>(contributors);
                    for (Commentary commentary : contributors) {
                        if (contributorId.equals(commentary.getUserid())) {
                            remaining.remove(commentary);
                        }
                    }
                    contributors = remaining;
                }
                callback.onSuccess(result);
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    // ---- fetch state ----

    public EventBus<Event> getEvents() {
        return sectionEventBus;
    }

    public EventBus<Event> events() {
        return sectionEventBus;
    }

    public EventBus<Event> getEventBus() {
        return sectionEventBus;
    }

    public EventBus<Event> getItemEvents() {
        return sectionEventBus;
    }

    public EventBus<Event> getItemEventBus() {
        return sectionEventBus;
    }

    public EventBus<Event> refreshEvents() {
        return sectionEventBus;
    }

    public Observable<Event> getSectionEvents() {
        return sectionEventBus.events();
    }

    /** Tells the observers a value of the section's state. */
    public void setField(UpdateField field, Object value) {
        notifyObservers(field, value);
    }

    public void observe(text.ResultObserver<Section, UpdateField, Object> observer) {
        addObserver(observer);
    }

    /** Replaces the listener set before (an observer like the others) by another one, or by none for null. */
    public void setSectionListener(text.ResultObserver<Section, UpdateField, Object> listener) {
        if (sectionListener != null) {
            removeObserver(sectionListener);
        }
        sectionListener = listener;
        if (listener != null) {
            addObserver(listener);
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean getLoading() {
        return loading;
    }

    /** Marks the start (true) or the end of a fetch; a started fetch is processed until {@link #endProcessing()}. */
    public void setLoading(boolean loading) {
        this.loading = loading;
        if (loading) {
            processing = true;
        }
        notifyObservers(UpdateField.IN_PROGRESS, loading);
    }

    public boolean isFetching() {
        return loading;
    }

    public boolean isUpdating() {
        return processing;
    }

    /** Marks the end of the processing of a fetch; a new fetch may start. */
    public void endProcessing() {
        processing = false;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** Marks whether a refresh was asked for and has not started yet. */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean getEndOfFeed() {
        return endOfFeed;
    }

    public boolean isEndOfFeed() {
        return endOfFeed;
    }

    public boolean isEOF() {
        return endOfFeed;
    }

    public boolean getEof() {
        return endOfFeed;
    }

    public boolean getReachedEnd() {
        return endOfFeed;
    }

    public void setEndOfFeed(boolean endOfFeed) {
        this.endOfFeed = endOfFeed;
    }

    public boolean getHasMoreContent() {
        return !endOfFeed && !isStatic();
    }

    public boolean hasMoreItems() {
        return getHasMoreContent();
    }

    public boolean getCanFetchMore() {
        return getHasMoreContent() && !loading && !refreshRequired;
    }

    /** The sections that tell the reader to reload: a load of more items is refused for them. */
    public boolean isReloadable() {
        return refreshRequired;
    }

    public boolean isRefreshRequired() {
        return refreshRequired;
    }

    public void setRefreshRequired(boolean refreshRequired) {
        this.refreshRequired = refreshRequired;
    }

    public boolean getActionRefresh() {
        return refreshRequired;
    }

    /** The feed asked the user to log in again to the section's service. */
    public void requireRelogin() {
        reloginRequired = true;
        needsUpdate = true;
    }

    public boolean isReloginRequired() {
        return reloginRequired;
    }

    public boolean needsUpdate() {
        return needsUpdate;
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
        if (needsUpdate) {
            reloginRequired = false;
        }
    }

    /** Marks the section as changed since it was saved. */
    public void markDirty() {
        dirty = true;
        needsUpdate = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public boolean getForceCache() {
        return forceCache;
    }

    public void setForceCache(boolean forceCache) {
        this.forceCache = forceCache;
    }

    /** Marks a section chosen at first launch: its first fetch fills the new user's home. */
    public void markForFirstLaunch(boolean marked) {
        markedForFirstLaunch = marked;
        needsUpdate = marked || needsUpdate;
    }

    public boolean isMarkedForFirstLaunch() {
        return markedForFirstLaunch;
    }

    /** Sections with a scrolling list rather than flipped pages: topics spaces, profiles, packages and community groups (whose header is a list row). */
    public boolean useScrollingUi() {
        return isTopicSpace() || isProfile() || isPackage() || isCommunity();
    }

    /** The next page of the feed starts after the last item the section has: its id is the key. */
    public String getNextPageKey() {
        return items.isEmpty() ? null : items.get(items.size() - 1).id;
    }

    // ---- saving ----

    /** Saves the section: its row when it is in the user's sections, its metadata, sidebar and (if asked) items. */
    public void persist(boolean withItems) {
        if (inToc && id >= 0) {
            currentUser().saveSection(this);
        } else {
            ItemCache.saveMeta(this);
        }
        ItemCache.saveSidebar(this);
        if (withItems) {
            ItemCache.saveItems(this, true);
        }
        dirty = false;
    }

    public void persist() {
        persist(true);
    }

    public void saveToDisk() {
        persist(true);
    }

    public String getTocData() {
        return JsonUtils.toJson(tocSection);
    }

    // ---- where the user came from ----

    public int getAdId() {
        return referringAdId;
    }

    public void setReferringAdId(int adId) {
        referringAdId = adId;
    }

    public String getAdType() {
        return referringAdType;
    }

    public void setReferringAdType(String adType) {
        referringAdType = adType;
    }

    public AdMetricValues getAdMetricValues() {
        return referringAdMetricValues;
    }

    public void setReferringAdMetricValues(AdMetricValues metricValues) {
        referringAdMetricValues = metricValues;
    }

    public String getReferringSectionId() {
        return referringSectionId;
    }

    public void setReferringSectionId(String sectionId) {
        referringSectionId = sectionId;
    }

    public Map<String, Object> getAdditionalUsage() {
        return additionalUsage;
    }

    public void setAdditionalUsage(Map<String, Object> additionalUsage) {
        this.additionalUsage = additionalUsage;
    }

    @Override
    public String toString() {
        return "Section[" + getDebugName() + "]";
    }
}
