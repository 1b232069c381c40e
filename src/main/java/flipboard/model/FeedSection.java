package flipboard.model;

/**
 * The section a feed item stands for or a metadata item describes: its identity, its author, its
 * magazine settings and how it is shown. The JSON keys are the field names.
 */
public class FeedSection {
    public String remoteid;
    public String title;
    public String description;
    public String feedType;
    public String service;
    public String userid;
    public String socialId;
    public int followers;
    public int itemCount;
    /** How near a local section is to the user: 1 for the nearest. */
    public int proximityRank;
    public boolean _private;
    public boolean isBlockingAuthor;
    public Image tileImage;
    /** The section's own image; {@link #getImage()} gives its URL. */
    public Image image;
    public Brick brick;
    public Image mastheadLogoLight;
    public Image mastheadLogoDark;
    public boolean enumerated;
    public String inviteMessage;
    public boolean magazineContributorsCanInviteOthers;
    public String contentService;
    public String partnerId;
    public String campaignTarget;
    public String authorDisplayName;
    public String authorUsername;
    public String authorDescription;
    public Image authorImage;
    public String authorURL;
    public String verifiedType;
    public String magazineTarget;
    public String magazineVisibility;
    public boolean magazineBellNotificationsEnabled;
    public String magazineFederatedName;
    public boolean canAddToFlipboard;
    public boolean canShare;
    public boolean isMember;
    public String joinTarget;
    public boolean isCommunityGroup;
    public FeedItem reason;
    public String reasonSimple;
    public Author sponsoredAuthor;
    public String adhints;
    public String sourceURL;
    public String videoIcon;
    public String noContentDisplayStyle;

    /** The URL of the section's image, or of its tile when it has none. */
    public String getImage() {
        Image shown = image != null ? image : tileImage;
        return shown != null ? shown.getLargestAvailableUrl() : null;
    }
}
