package flipboard.model;

import androidx.recyclerview.widget.DiffUtil;

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import text.ColorUtils;

import flipboard.gui.section.GalleryGroupingKtKt;
import flipboard.gui.section.item.LayoutMode;
import flipboard.service.AdManager;
import flipboard.service.UserData;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * An item of a feed as the server sends it: an article, a status, an image, a video, a section
 * link, a group of items, an ad, or a meta item of the stream. The JSON keys are the field names;
 * the transient fields are set by the app.
 */
public class FeedItem implements ItemFromServer {

    /** Told when the item's commentary (likes, comments, shares) changes. */
    public interface CommentaryChangedObserver {
        void onCommentaryChanged(FeedItem item);
    }

    public static final String TYPE_POST = "post";
    public static final String TYPE_STATUS = "status";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_AUDIO = "audio";
    public static final String TYPE_ALBUM = "album";
    public static final String TYPE_GROUP = "group";
    public static final String TYPE_SECTION = "section";
    public static final String TYPE_SECTION_COVER = "sectionCover";
    public static final String TYPE_ACTIVITY = "activity";
    public static final String TYPE_SIDEBAR = "sidebar";
    public static final String TYPE_ACTION = "action";
    public static final String TYPE_RATE_ME = "synthetic-rate-me";
    public static final String TYPE_MRAID = "mraid";
    public static final String TYPE_MRAID_ADX = "mraidAdx";
    public static final String TYPE_NATIVE_AD = "nativeAd";
    public static final String TYPE_NATIVE_ADX = "nativeAdx";
    public static final String TYPE_VIDEO_AD = "videoAd";
    public static final String GROUP_TYPE_STORYBOARD = "storyboard";
    public static final String GROUP_TYPE_DISCO_MOD = "discoMod";
    public static final String GROUP_TYPE_RECOMMENDED_TOPICS = "recommendedTopics";
    public static final String GROUP_TYPE_RECOMMENDED_MAGAZINES = "recommendedMagazines";
    public static final String FEED_TYPE_STORYBOARD = "storyboard";
    public static final String SERVICE_FLIPBOARD = "flipboard";
    public static final String SERVICE_ACTIVITY = "activity";
    public static final String SERVICE_BLUESKY = "bluesky";
    public static final String SERVICE_YOUTUBE = "youtube";

    private static final long ACTIVITY_MAX_AGE_MS = 60_000;

    private static final Pattern HTML_TAG = Pattern.compile("<[^>]*>");

    /** Items are the same when their ids are; the contents when the objects are. */
    public static final DiffUtil.ItemCallback<FeedItem> diffUtilItemCallback = new DiffUtil.ItemCallback<FeedItem>() {
        @Override
        public boolean areItemsTheSame(FeedItem oldItem, FeedItem newItem) {
            return oldItem.id != null && oldItem.id.equals(newItem.id);
        }

        @Override
        public boolean areContentsTheSame(FeedItem oldItem, FeedItem newItem) {
            return oldItem == newItem;
        }
    };

    public String type;
    public String id;
    public String service;
    public String title;
    public String text;
    public String excerptText;
    public String plainText;
    public String caption;
    public String textNoCaption;
    public String captionText;
    public String contentTitle;
    public String subtitle;
    public String description;
    public String statusText;
    public String language;
    public String sourceURL;
    public String sourceAMPURL;
    public String sourceDomain;
    public String webUrl;
    public String openURL;
    public String actionURL;
    public String imageUrl;
    public List<String> urls;
    public String remoteid;
    public String feedType;
    public String sectionID;
    public String socialActivityId;
    public String remoteServiceItemID;
    public String flipboardSocialId;
    public String sectionIdToReportWhenFlagged;
    public long dateCreated;
    public int positionInFeed;
    public String contentQuality;
    public boolean paywall;
    public int nsfw;
    public boolean isAMP;
    public boolean isRetweetText;
    public boolean grouped;
    public boolean pinned;
    public boolean isBookmarked;
    public boolean isRead;
    public boolean preselected;
    public boolean canRead;
    public boolean canUnread;
    public boolean canReply = true;
    public boolean canShareLink = true;
    public boolean canMute;
    public boolean canSaveImage = true;
    public boolean hideAvatar;
    public boolean hideTimelineDate;
    public boolean _private;
    public String magazineVisibility;
    public String notificationType;
    public String topicName;
    public FeedItem reason;
    public Map<String, Object> additionalUsage;
    public String authorDisplayName;
    public String authorUsername;
    public String authorURL;
    public String userid;
    public String verifiedType;
    public String activityPubServiceDomain;
    public String postedBy;
    public String artist;
    public Image authorImage;
    public FeedSectionLink authorSectionLink;
    public Image image;
    public Image posterImage;
    public Image albumArtImage;
    public Image coverImage;
    public Image contentImage;
    public Image adChoicesImage;
    public String imageAttribution;
    public int imageCount;
    public int width;
    public int height;
    public String backgroundColor;
    public String videoUrl;
    public String videoClipURL;
    public String h264URL;
    public String mimeType;
    public String videoService;
    public String audioURL;
    public long duration;
    public List<FeedSectionLink> sectionLinks;
    public FeedSectionLink detailSectionLink;
    public FeedSectionLink magazineSectionLink;
    public FeedSectionLink communitySectionLink;
    public FeedSectionLink topicSectionLink;
    public FeedSectionLink moreStoriesSectionLink;
    public FeedSectionLink moreStoriesUserSectionLink;
    public FeedSectionLink optOutSectionLink;
    public List<FeedSectionLink> relatedTopics = Collections.emptyList();
    public FeedSection section;
    public int followers;
    public List<FeedItem> items;
    public List<FeedItem> inlineItems;
    public List<FeedItem> similarItems;
    public List<FeedItem> referredByItems;
    public List<FeedItem> crossPosts;
    public FeedItem refersTo;
    public FeedItem original;
    public FeedItem captionItem;
    public FeedItem mainItem;
    public String groupType;
    public String groupId;
    public String sidebarType;
    /** The counts a sidebar item carries for its section, such as its followers. */
    public List<Metric> metrics;
    /** How a sidebar item's group is shown ("tabs", a pagebox type), as its SidebarGroup keeps them. */
    public List<SidebarGroup.RenderHints> renderHints;
    public LayoutMode discoModStyle;
    public int itemInsertIndex;
    public String itemPrice;
    public FeedItemCustomizer customizer;
    public FeedItemRenderHints itemRenderHints;
    public FeedItemRenderHints groupRenderHints;
    public List<OverlayCustomizations> overlayCustomizations;
    public int multiPageSpan;
    public transient FeedItem parentGroup;
    public CommentaryResult.Item commentary = new CommentaryResult.Item();
    public boolean isLiked;
    public Invite invite;
    public UserInfo user;
    public boolean EOS;
    public String action;
    public String message;
    public boolean neverLoadMore;
    public int noItemStatus = -1;
    public String noItemsText;
    public Map<String, Object> kvs;
    public String vastCDNKey;
    public boolean isPromoted;
    public boolean sponsoredByBrand;
    public boolean sponsoredUrlClickout;
    public boolean brandSafetyAd;
    public String sponsor;
    public String sponsorUrl;
    public String sponsoredBy;
    public String presentedBy;
    public String sponsoredItemLogoImageUrlDarkMode;
    public String sponsoredItemLogoImageUrlLightMode;
    public String logoUrl;
    public String advertiserName;
    public String callToActionText;
    public String cta_text;
    public String adChoicesClickUrl;
    public String partnerID;
    public String clickValue;
    public String impressionValue;
    public List<String> clickTrackingUrls;
    public AdMetricValues metricValues;
    public AdMetricValues adMetricValues;
    public Vast vast;
    public Ad.VideoInfo videoInfo;
    public String script;
    public DfpAdSize size;
    public List<DfpAdSize> dfp_ad_sizes;
    public List<String> brandSafetyTags = Collections.emptyList();
    public List<String> brandSafetyKeywords = Collections.emptyList();
    public List<String> brandSafetyAdjacentTopics = Collections.emptyList();
    public transient Ad flintAd;
    public transient AdManager.PlacedAd adHolder;
    public transient NativeCustomFormatAd dfpNativeCustomTemplateAd;
    public transient NativeAd dfpUnifiedNativeAd;
    public transient MediaContent dfpMediaContent;
    /** When the item's commentary was last fetched, in milliseconds. */
    public transient long commentaryFetchedTime;

    private transient List<CommentaryChangedObserver> observers;
    private transient List<Function2<FeedItem, Boolean, Unit>> likedObservers;

    public FeedItem() {
    }

    public FeedItem(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public Vast getVAST() {
        return vast;
    }

    public String getId() {
        return id;
    }

    public String getService() {
        return service;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getExcerptText() {
        return excerptText;
    }

    public String getPlainText() {
        return plainText;
    }

    public String getDescription() {
        return description;
    }

    public String getSourceURL() {
        return sourceURL;
    }

    public String getSourceAMPURL() {
        return sourceAMPURL;
    }

    public String getSourceDomain() {
        return sourceDomain;
    }

    public String getOpenURL() {
        return openURL;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public List<String> getUrls() {
        return urls;
    }

    public String getSectionID() {
        return sectionID;
    }

    public String getUserid() {
        return userid;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public String getAuthorUsername() {
        return authorUsername;
    }

    public Image getAuthorImage() {
        return authorImage;
    }

    public FeedSectionLink getAuthorSectionLink() {
        return authorSectionLink;
    }

    public FeedSectionLink getMagazineSectionLink() {
        return magazineSectionLink;
    }

    public FeedSectionLink getTopicSectionLink() {
        return topicSectionLink;
    }

    public List<FeedSectionLink> getSectionLinks() {
        return sectionLinks;
    }

    public FeedSection getSection() {
        return section;
    }

    public List<FeedItem> getReferredByItems() { return referredByItems; }

    public String getCaptionText() { return captionText; }

    public List<FeedItem> getItems() {
        return items;
    }

    public List<FeedItem> getCrossPosts() {
        return crossPosts;
    }

    public FeedItem getRefersTo() {
        return refersTo;
    }

    public FeedItem getParentGroup() {
        return parentGroup;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public int getPositionInFeed() {
        return positionInFeed;
    }

    public String getContentQuality() {
        return contentQuality;
    }

    public long getDuration() {
        return duration;
    }

    public String getGroupType() {
        return groupType;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getSidebarType() {
        return sidebarType;
    }

    public FeedItemRenderHints getGroupRenderHints() {
        return groupRenderHints;
    }

    public CommentaryResult.Item getCommentary() {
        return commentary;
    }

    public Invite getInvite() {
        return invite;
    }

    public UserInfo getUser() {
        return user;
    }

    public String getAction() {
        return action;
    }

    public String getMessage() {
        return message;
    }

    public int getNoItemStatus() {
        return noItemStatus;
    }

    public String getNoItemsText() {
        return noItemsText;
    }

    public Map<String, Object> getKvs() {
        return kvs;
    }

    public Ad getFlintAd() {
        return flintAd;
    }

    public AdManager.PlacedAd getAdHolder() {
        return adHolder;
    }

    public AdMetricValues getMetricValues() {
        return metricValues;
    }

    public AdMetricValues getAdMetricValues() {
        return adMetricValues;
    }

    public List<String> getClickTrackingUrls() {
        return clickTrackingUrls;
    }

    public String getScript() {
        return script;
    }

    public NativeCustomFormatAd getDfpNativeCustomTemplateAd() {
        return dfpNativeCustomTemplateAd;
    }

    public List<String> getBrandSafetyTags() {
        return brandSafetyTags;
    }

    public List<String> getBrandSafetyKeywords() {
        return brandSafetyKeywords;
    }

    public List<String> getBrandSafetyAdjacentTopics() {
        return brandSafetyAdjacentTopics;
    }

    public FeedItem getReason() {
        return reason;
    }

    public String getFlipboardSocialId() {
        return flipboardSocialId;
    }

    public boolean getPinned() {
        return pinned;
    }

    public boolean getHideAvatar() {
        return hideAvatar;
    }

    public boolean getCanShareLink() {
        return canShareLink;
    }

    public boolean getEOS() {
        return EOS;
    }

    public boolean getNeverLoadMore() {
        return neverLoadMore;
    }

    public boolean hideTimelineDate() {
        return hideTimelineDate;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setSectionID(String sectionID) {
        this.sectionID = sectionID;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items;
    }

    public void setExcerptText(String excerptText) {
        this.excerptText = excerptText;
    }

    public void setPositionInFeed(int positionInFeed) {
        this.positionInFeed = positionInFeed;
    }

    // type tests

    public boolean isType(String type) {
        return type.equals(this.type);
    }

    public boolean isPost() {
        return TYPE_POST.equals(type);
    }

    public boolean isStatus() {
        return TYPE_STATUS.equals(type);
    }

    public boolean isImage() {
        return TYPE_IMAGE.equals(type);
    }

    public boolean isVideo() {
        return TYPE_VIDEO.equals(type);
    }

    public boolean isAudio() {
        return TYPE_AUDIO.equals(type);
    }

    public boolean isAlbum() {
        return TYPE_ALBUM.equals(type);
    }

    public boolean isGroup() {
        return TYPE_GROUP.equals(type);
    }

    public boolean isSection() {
        return TYPE_SECTION.equals(type);
    }

    public boolean isSectionCover() {
        return TYPE_SECTION_COVER.equals(type);
    }

    public boolean isActivityItem() {
        return TYPE_ACTIVITY.equals(type);
    }

    public boolean isSidebar() {
        return TYPE_SIDEBAR.equals(type);
    }

    public boolean isStoryBoard() {
        return isGroup() && GROUP_TYPE_STORYBOARD.equals(groupType);
    }

    public boolean isDiscoMod() {
        return isGroup() && GROUP_TYPE_DISCO_MOD.equals(groupType);
    }

    public boolean isRecommendedTopics() {
        return GROUP_TYPE_RECOMMENDED_TOPICS.equals(groupType);
    }

    public boolean isRecommendedMagazines() {
        return GROUP_TYPE_RECOMMENDED_MAGAZINES.equals(groupType);
    }

    public boolean isStoryboardSection() {
        return isSection() && FEED_TYPE_STORYBOARD.equals(feedType);
    }

    /** A post that rounds up similar stories. */
    public boolean isRoundUp() {
        return isPost() && similarItems != null && !similarItems.isEmpty();
    }

    public boolean isPromotedAction() {
        return isPromoted && TYPE_ACTION.equals(type);
    }

    public boolean isRateMe() {
        return TYPE_RATE_ME.equals(type);
    }

    public boolean isMraidAd() {
        return TYPE_MRAID.equals(type);
    }

    public boolean isMraidAdx() {
        return TYPE_MRAID_ADX.equals(type);
    }

    /** An MRAID ad without a fixed size fills the page. */
    public boolean isMraidFullBleed() {
        return isMraidAd() && size == null;
    }

    /** MRAID ads are drawn in a web view, which must be released with the page. */
    public boolean isAdWithWebView() {
        return isMraidAd() || isMraidAdx();
    }

    public boolean isNativeAd() {
        return TYPE_NATIVE_AD.equals(type);
    }

    public boolean isNativeAdx() {
        return TYPE_NATIVE_ADX.equals(type);
    }

    public boolean isVideoAd() {
        return TYPE_VIDEO_AD.equals(type);
    }

    public boolean isVast() {
        return vast != null;
    }

    public boolean isDfpCustomTemplateAd() {
        return dfpNativeCustomTemplateAd != null;
    }

    public boolean isPromoted() {
        return isPromoted;
    }

    public boolean isSponsoredByBrand() {
        return sponsoredByBrand;
    }

    public boolean isBrandSafetyAd() {
        return brandSafetyAd;
    }

    /** An image with overlays on more than one page of a storyboard. */
    public boolean isMultiPage() {
        if (overlayCustomizations != null) {
            for (OverlayCustomizations overlay : overlayCustomizations) {
                if (overlay.getTargetMultipageIndex() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isFromActivityPub() {
        return SERVICE_ACTIVITY.equals(service);
    }

    public boolean isFromBluesky() {
        return SERVICE_BLUESKY.equals(service);
    }

    public boolean isFromThirdPartyService() {
        return service != null && !SERVICE_FLIPBOARD.equals(service);
    }

    public boolean isLikeable() {
        return socialActivityId != null;
    }

    // derived members

    public String getStrippedTitle() {
        return title != null ? stripHtml(title) : null;
    }

    public String getStrippedExcerptText() {
        return excerptText != null ? stripHtml(excerptText) : null;
    }

    private static String stripHtml(String text) {
        return HTML_TAG.matcher(text).replaceAll("").trim();
    }

    /** For a status or an item without a referred item, the item itself; else the referred item. */
    public FeedItem getPrimaryItem() {
        return isStatus() || refersTo == null ? this : refersTo;
    }

    /** The item itself when it is a flip of another item. */
    public FeedItem getFlipAttributionItem() {
        return refersTo != null && SERVICE_FLIPBOARD.equals(service) ? this : null;
    }

    public Image getInlineImage() {
        return image;
    }

    /** The item's image, else its poster, else the first inline image, else the referred item's. */
    public Image getAvailableImage() {
        if (image != null) {
            return image;
        }
        if (posterImage != null) {
            return posterImage;
        }
        if (inlineItems != null) {
            for (FeedItem inline : inlineItems) {
                if (inline.isImage() && inline.image != null) {
                    return inline.image;
                }
            }
        }
        return refersTo != null ? refersTo.getAvailableImage() : null;
    }

    public FeedItem getInlineH264VideoItem() {
        if (inlineItems != null) {
            for (FeedItem inline : inlineItems) {
                if (inline.isVideo() && inline.h264URL != null) {
                    return inline;
                }
            }
        }
        return null;
    }

    public FeedItem getInlineH264OrYoutubeVideoItem() {
        FeedItem h264 = getInlineH264VideoItem();
        if (h264 != null || inlineItems == null) {
            return h264;
        }
        for (FeedItem inline : inlineItems) {
            if (inline.isVideo() && SERVICE_YOUTUBE.equals(inline.videoService)) {
                return inline;
            }
        }
        return null;
    }

    public String getCustomizerVideoUrl() {
        return customizer != null ? customizer.getUrl() : null;
    }

    public List<String> getRelatedTopicTags() {
        List<String> tags = new ArrayList<>();
        for (FeedSectionLink topic : relatedTopics) {
            if (topic.title != null) {
                tags.add(topic.title);
            }
        }
        return tags;
    }

    /** The item this one wraps, through every level, or the item itself. */
    public FeedItem findOriginal() {
        return original != null ? original.findOriginal() : this;
    }

    public Map<String, Object> findAdditionalUsage() {
        return additionalUsage != null || refersTo == null ? additionalUsage : refersTo.additionalUsage;
    }

    public boolean hasReferredByItems() {
        return referredByItems != null && !referredByItems.isEmpty();
    }

    public boolean hasSameSourceUrl(FeedItem other) {
        return sourceURL != null && sourceURL.equals(other.sourceURL);
    }

    /** Items that refer to another item show who posted them in the action bar. */
    public boolean hasItemActionBarAttribution() {
        return !isStatus() && refersTo != null;
    }

    public boolean canShareUrl() {
        return canShareLink && sourceURL != null;
    }

    /** An image can fill the page when its original is at least as large as the page. */
    public boolean canShowFullBleedImage(int width, int height) {
        Image available = getAvailableImage();
        return available != null && available.getOriginal_width() >= width && available.getOriginal_height() >= height;
    }

    /** Whether the image fills an area of these shares of the screen's width and height. */
    public boolean canShowFullBleedImage(float areaWidth, float areaHeight) {
        return canShowFullBleedImage(Math.round(ColorUtils.getScreenWidth() * areaWidth), Math.round(ColorUtils.getScreenHeight() * areaHeight));
    }

    /** The item's image and its inline images, at most [max] of them. */
    public List<Image> getCroppableImages(int max) {
        List<Image> images = new ArrayList<>();
        if (image != null) {
            images.add(image);
        }
        if (inlineItems != null) {
            for (FeedItem inline : inlineItems) {
                if (images.size() >= max) {
                    break;
                }
                if (inline.isImage() && inline.image != null) {
                    images.add(inline.image);
                }
            }
        }
        return images.size() > max ? images.subList(0, max) : images;
    }

    public String socialServiceName() {
        return getPrimaryItem().service;
    }

    public boolean isAuthor(UserData user) {
        return userid != null && userid.equals(user.uid);
    }

    public boolean isLikeableByUser(UserData user) {
        return isLikeable() && !user.isAnonymous();
    }

    public boolean isLikedOnService(String service) {
        return isLiked && service.equals(this.service);
    }

    /** Marks the item liked or not on [service], and tells the observers when that changes. */
    public void setLikedOnService(String service, boolean liked) {
        if (service.equals(this.service) && isLiked != liked) {
            isLiked = liked;
            commentary.likeCount += liked ? 1 : -1;
            notifyCommentaryChanged();
            if (likedObservers != null) {
                for (Function2<FeedItem, Boolean, Unit> observer : likedObservers) {
                    observer.invoke(this, liked);
                }
            }
        }
    }

    public void groupGalleryItems() {
        GalleryGroupingKtKt.groupGalleryItems(this);
    }

    /** The placed ad this item shows; its ad is the item's flintAd. */
    public void setAdHolder(AdManager.PlacedAd adHolder) {
        this.adHolder = adHolder;
        this.flintAd = adHolder != null ? adHolder.ad : null;
    }

    public void setParentGroup(FeedItem parentGroup) {
        this.parentGroup = parentGroup;
    }

    /** The commentary is fetched again once it is older than {@link #ACTIVITY_MAX_AGE_MS}. */
    public boolean shouldFetchActivity(long now) {
        return now - commentaryFetchedTime > ACTIVITY_MAX_AGE_MS;
    }

    public int getHashCode() {
        return hashCode();
    }

    public void addObserver(CommentaryChangedObserver observer) {
        if (observers == null) {
            observers = new CopyOnWriteArrayList<>();
        }
        observers.add(observer);
    }

    public void removeObserver(CommentaryChangedObserver observer) {
        if (observers != null) {
            observers.remove(observer);
        }
    }

    public void addLikedObserver(Function2<FeedItem, Boolean, Unit> observer) {
        if (likedObservers == null) {
            likedObservers = new CopyOnWriteArrayList<>();
        }
        likedObservers.add(observer);
    }

    public void removeLikedObserver(Function2<FeedItem, Boolean, Unit> observer) {
        if (likedObservers != null) {
            likedObservers.remove(observer);
        }
    }

    public void notifyCommentaryChanged() {
        if (observers != null) {
            for (CommentaryChangedObserver observer : observers) {
                observer.onCommentaryChanged(this);
            }
        }
    }

    /**
     * The item as an entry of a list of sections, the way a list of storyboards shows each one:
     * its remote id, title, service, feed type and image. Null when the item has no remote id.
     */
    public TocSection toTocSection() {
        if (remoteid == null) {
            return null;
        }
        TocSection toc = new TocSection();
        toc.setRemoteid(remoteid);
        toc.setTitle(title);
        toc.setService(service);
        toc.setFeedType(feedType);
        toc.setImageUrl(image);
        return toc;
    }

    @Override
    public String toString() {
        return "FeedItem[type=" + type + ", id=" + id + ", title=" + title + "]";
    }
}
