package flipboard.model;

import java.util.List;

/**
 * One service of services.json: its names, how one signs in to it and how its social actions are named.
 */
public class ConfigService {
    private String id;
    private String name;
    private String authenticationMode;
    private String authenticationEndPoint;
    private String authenticationUserNameKey;
    private int loginPageTabletPortraitWidth;
    private int loginPageTabletPortraitHeight;
    private int loginPageTabletLandscapeWidth;
    private int loginPageTabletLandscapeHeight;
    private List<String> contentDomainURLs;
    private String minAndroidVersion;
    private String icon;
    private String icon32URL;
    public String subsectionMethodName;
    public String likeActionType;
    public boolean hideLikesInSocialCard;
    private String singularShareItem;
    private String pluralShareItem;
    private String pastTenseShareAlertTitle;

    public String getId() { return id; }
    public String getName() { return name; }
    public String getAuthenticationMode() { return authenticationMode; }
    public String getAuthenticationEndPoint() { return authenticationEndPoint; }
    public String getAuthenticationUserNameKey() { return authenticationUserNameKey; }
    public int getLoginPageTabletPortraitWidth() { return loginPageTabletPortraitWidth; }
    public int getLoginPageTabletPortraitHeight() { return loginPageTabletPortraitHeight; }
    public int getLoginPageTabletLandscapeWidth() { return loginPageTabletLandscapeWidth; }
    public int getLoginPageTabletLandscapeHeight() { return loginPageTabletLandscapeHeight; }
    public List<String> getContentDomainURLs() { return contentDomainURLs; }
    public String getMinAndroidVersion() { return minAndroidVersion; }
    public String getIcon() { return icon; }
    public String getIcon32URL() { return icon32URL; }

    /**
     * The name shown to the user; null when the service has none.
     */
    public String displayName() {
        return name;
    }

    /**
     * The service's noun for one shared item ("flip"); null when it has none.
     */
    public String singularShareItemString() {
        return singularShareItem;
    }

    /**
     * The service's noun for several shared items ("flips"); null when it has none.
     */
    public String pluralShareItemString() {
        return pluralShareItem;
    }

    /**
     * The alert shown once an item was shared on this service; null when it has none.
     */
    public String pastTenseShareAlertTitle() {
        return pastTenseShareAlertTitle;
    }
}
