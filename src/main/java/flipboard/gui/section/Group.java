package flipboard.gui.section;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import flipboard.json.JsonHelper;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.model.SectionPageTemplate;
import flipboard.model.SidebarGroup;
import flipboard.model.VendorVerification;
import flipboard.service.AdManager;
import flipboard.service.Section;

/**
 * One page of a paginated section: the items it shows, the template that places them, and what
 * kind of page it is. A page built from a list of items takes the items that fit the template
 * best and keeps their score, which the layouter compares between templates.
 */
public class Group implements Parcelable {

    public enum GroupKind {
        REGULAR,
        AD,
        FAVORITE_COVER,
        LOADING,
        NO_CONTENT
    }

    /**
     * How many items past the template's size are considered for each area when the order of the
     * items may change.
     */
    private static final int CANDIDATE_LOOKAHEAD = 2;

    /**
     * The whole page for a pagebox module, which shows by itself.
     */
    private static final String FULL_PAGE_TEMPLATE_JSON = "{\"name\":\"pagebox\",\"description\":\"one pagebox module on the whole page\","
            + "\"areas\":[{\"x\":0,\"y\":0,\"width\":1,\"height\":1,\"landscapeX\":0,\"landscapeY\":0,\"landscapeWidth\":1,\"landscapeHeight\":1}],"
            + "\"types\":[\"pagebox\"]}";

    private final List<FeedItem> items;
    private final SectionPageTemplate template;
    private final GroupKind pageType;
    private final AdManager.PlacedAd ad;
    private final SidebarGroup pagebox;
    private boolean pageboxUsed;
    private boolean hideHeader;
    private int score;
    private int firstItemDisplayNumber;
    private FranchisePage franchiseMeta;
    private List<VendorVerification> openMeasurementVerification;

    /**
     * Set on the pages the ad manager sampled for brand safety tags.
     */
    public boolean isBrandSafetyOk;

    /**
     * A loading or no-content page: no items and no template.
     */
    public Group(GroupKind kind) {
        this(kind, null, new ArrayList<>(), null, null);
    }

    /**
     * An ad page: the placeholder item of the ad on a page of its own.
     */
    public Group(Section section, SectionPageTemplate template, FeedItem item, AdManager.PlacedAd ad) {
        this(GroupKind.AD, template, singleItem(item), ad, null);
    }

    /**
     * A page of one item.
     */
    public Group(Section section, SectionPageTemplate template, FeedItem item, GroupKind kind) {
        this(kind, template, singleItem(item), null, null);
    }

    /**
     * A page of the given items, in the given order.
     */
    public Group(Section section, SectionPageTemplate template, List<FeedItem> items, GroupKind kind) {
        this(kind, template, new ArrayList<>(items), null, null);
    }

    /**
     * A pagebox module that fills the whole page.
     */
    public Group(Section section, SidebarGroup pagebox) {
        this(GroupKind.REGULAR, JsonHelper.fromJson(FULL_PAGE_TEMPLATE_JSON, SectionPageTemplate.class), singleItem(new FeedItem("pagebox")), null, pagebox);
        pageboxUsed = true;
    }

    /**
     * Fills the template's areas from the items. With a pagebox, the pagebox takes the last area.
     * With preserveItemOrderStrictly the items go to the areas in their order; otherwise each area
     * takes the best scoring of the next few items left. The page's score is the sum of the
     * items' scores. The list passed in is not changed.
     */
    public Group(Section section, SectionPageTemplate template, List<FeedItem> items, SidebarGroup pagebox, boolean portrait, int width, int height, boolean preserveItemOrderStrictly) {
        this(GroupKind.REGULAR, template, new ArrayList<>(), null, pagebox);
        List<SectionPageTemplate.Area> areas = template.getAreas(portrait);
        int itemAreas = pagebox != null ? areas.size() - 1 : areas.size();
        List<FeedItem> remaining = new ArrayList<>(items);
        int total = 0;
        for (int i = 0; i < itemAreas && !remaining.isEmpty(); i++) {
            SectionPageTemplate.Area area = areas.get(i);
            int bestIndex = 0;
            int bestScore = computeScore(width, height, area, section, remaining.get(0), portrait, new StringBuilder());
            if (!preserveItemOrderStrictly) {
                int candidates = Math.min(remaining.size(), itemAreas - i + CANDIDATE_LOOKAHEAD);
                for (int c = 1; c < candidates; c++) {
                    int candidateScore = computeScore(width, height, area, section, remaining.get(c), portrait, new StringBuilder());
                    if (candidateScore > bestScore) {
                        bestScore = candidateScore;
                        bestIndex = c;
                    }
                }
            }
            this.items.add(remaining.remove(bestIndex));
            total += bestScore;
        }
        if (pagebox != null && this.items.size() == itemAreas) {
            this.items.add(new FeedItem("pagebox"));
            pageboxUsed = true;
        }
        score = total;
    }

    private Group(GroupKind kind, SectionPageTemplate template, List<FeedItem> items, AdManager.PlacedAd ad, SidebarGroup pagebox) {
        this.pageType = kind;
        this.template = template;
        this.items = items;
        this.ad = ad;
        this.pagebox = pagebox;
    }

    private static List<FeedItem> singleItem(FeedItem item) {
        List<FeedItem> list = new ArrayList<>(1);
        list.add(item);
        return list;
    }

    /**
     * How well the item suits the area on a page of width by height pixels; higher is better.
     * An image close to or larger than the area scores well and loses points for the share of
     * it that cropping to the area's shape cuts off; an image much smaller than the area loses
     * points. An item without an image suits a small area, loses points in an area of more than
     * half the page and loses more in a full-bleed area. The reasons are appended to reasoning.
     */
    public static int computeScore(int width, int height, SectionPageTemplate.Area area, Section section, FeedItem item, boolean portrait, StringBuilder reasoning) {
        float areaWidth = width * area.getWidth(portrait);
        float areaHeight = height * area.getHeight(portrait);
        boolean fullBleed = portrait ? area.fullBleedPortrait : area.fullBleedLandscape;
        Image image = item.getAvailableImage();
        int score = 0;
        if (image != null && image.getOriginal_width() > 0 && image.getOriginal_height() > 0 && areaWidth > 0 && areaHeight > 0) {
            float scale = Math.min(image.getOriginal_width() / areaWidth, image.getOriginal_height() / areaHeight);
            if (scale >= 0.5f) {
                score += 100;
                reasoning.append("image large enough (+100) ");
            } else {
                int penalty = (int) (100 * (1 - 2 * scale));
                score -= penalty;
                reasoning.append("image too small (-").append(penalty).append(") ");
            }
            float imageAspect = (float) image.getOriginal_width() / image.getOriginal_height();
            float areaAspect = areaWidth / areaHeight;
            float kept = imageAspect > areaAspect ? areaAspect / imageAspect : imageAspect / areaAspect;
            int cropPenalty = (int) (100 * (1 - kept));
            if (cropPenalty > 0) {
                score -= cropPenalty;
                reasoning.append("cropped (-").append(cropPenalty).append(") ");
            }
        } else {
            if (fullBleed) {
                score -= 200;
                reasoning.append("no image for full bleed (-200) ");
            }
            if (area.getWidth(portrait) * area.getHeight(portrait) > 0.5f) {
                score -= 100;
                reasoning.append("no image for a large area (-100) ");
            } else {
                score += 25;
                reasoning.append("text in a small area (+25) ");
            }
        }
        return score;
    }

    public static int scoreItem(int width, int height, SectionPageTemplate.Area area, Section section, FeedItem item, boolean portrait, StringBuilder reasoning) {
        return computeScore(width, height, area, section, item, portrait, reasoning);
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public boolean hasItems() {
        return !items.isEmpty();
    }

    public SectionPageTemplate getTemplate() {
        return template;
    }

    public GroupKind getPageType() {
        return pageType;
    }

    public AdManager.PlacedAd getAd() {
        return ad;
    }

    public SidebarGroup getPagebox() {
        return pagebox;
    }

    public boolean isPageboxUsed() {
        return pageboxUsed;
    }

    public boolean getHideHeader() {
        return hideHeader;
    }

    public void setHideHeader(boolean hideHeader) {
        this.hideHeader = hideHeader;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getFirstItemDisplayNumber() {
        return firstItemDisplayNumber;
    }

    public void setFirstItemDisplayNumber(int firstItemDisplayNumber) {
        this.firstItemDisplayNumber = firstItemDisplayNumber;
    }

    public FranchisePage getFranchiseMeta() {
        return franchiseMeta;
    }

    public void setFranchiseMeta(FranchisePage franchiseMeta) {
        this.franchiseMeta = franchiseMeta;
    }

    public List<VendorVerification> getOpenMeasurementVerification() {
        return openMeasurementVerification;
    }

    public void setOpenMeasurementVerification(List<VendorVerification> openMeasurementVerification) {
        this.openMeasurementVerification = openMeasurementVerification;
    }

    // Saved state holds the items, template and pagebox as JSON and the franchise page as its
    // bundle. The ad is not saved: ad pages are built again after a restore.

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pageType.name());
        dest.writeString(template != null ? JsonHelper.toJson(template) : null);
        dest.writeString(pagebox != null ? JsonHelper.toJson(pagebox) : null);
        dest.writeInt(items.size());
        for (FeedItem item : items) {
            dest.writeString(JsonHelper.toJson(item));
        }
        List<VendorVerification> verifications = openMeasurementVerification != null ? openMeasurementVerification : Collections.emptyList();
        dest.writeInt(openMeasurementVerification != null ? verifications.size() : -1);
        for (VendorVerification verification : verifications) {
            dest.writeString(JsonHelper.toJson(verification));
        }
        dest.writeBundle(franchiseMeta != null ? franchiseMeta.toBundle() : null);
        dest.writeInt(pageboxUsed ? 1 : 0);
        dest.writeInt(hideHeader ? 1 : 0);
        dest.writeInt(isBrandSafetyOk ? 1 : 0);
        dest.writeInt(score);
        dest.writeInt(firstItemDisplayNumber);
    }

    private Group(Parcel in) {
        this(GroupKind.valueOf(in.readString()), readJson(in, SectionPageTemplate.class), new ArrayList<>(), null, readJson(in, SidebarGroup.class));
        int itemCount = in.readInt();
        for (int i = 0; i < itemCount; i++) {
            FeedItem item = readJson(in, FeedItem.class);
            if (item != null) {
                items.add(item);
            }
        }
        int verificationCount = in.readInt();
        if (verificationCount >= 0) {
            openMeasurementVerification = new ArrayList<>(verificationCount);
            for (int i = 0; i < verificationCount; i++) {
                openMeasurementVerification.add(readJson(in, VendorVerification.class));
            }
        }
        Bundle franchiseBundle = in.readBundle(getClass().getClassLoader());
        franchiseMeta = franchiseBundle != null ? FranchisePage.fromBundle(franchiseBundle) : null;
        pageboxUsed = in.readInt() == 1;
        hideHeader = in.readInt() == 1;
        isBrandSafetyOk = in.readInt() == 1;
        score = in.readInt();
        firstItemDisplayNumber = in.readInt();
    }

    private static <T> T readJson(Parcel in, Class<T> type) {
        String json = in.readString();
        return json != null ? JsonHelper.fromJson(json, type) : null;
    }

    public static final Creator<Group> CREATOR = new Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };
}
