package flipboard.model;

import java.util.List;

/**
 * An account of the user on one service (Flipboard itself or a connected one), as the user info
 * sends it in "myServices".
 */
public class UserService {
    private String email;
    private String name;
    private String profileImageUrl;
    private String description;
    private String screenname;
    private String service;
    private String userid;
    private boolean confirmedEmail;
    private long lastUpdated;
    private FeedSectionLink profileSection;
    private List<Cookie> cookies;
    private String accessToken;
    private String tokenType;

    public UserService(String email, String name, String profileImageUrl, String description, String screenname,
                       String service, String userid, boolean confirmedEmail, long lastUpdated,
                       FeedSectionLink profileSection, List<Cookie> cookies, String accessToken, String tokenType) {
        this.email = email;
        this.name = name;
        this.profileImageUrl = profileImageUrl;
        this.description = description;
        this.screenname = screenname;
        this.service = service;
        this.userid = userid;
        this.confirmedEmail = confirmedEmail;
        this.lastUpdated = lastUpdated;
        this.profileSection = profileSection;
        this.cookies = cookies;
        this.accessToken = accessToken;
        this.tokenType = tokenType;
    }

    public String getEmail() { return email; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getProfileImageUrl() { return profileImageUrl; }
    public void setProfileImageUrl(String profileImageUrl) { this.profileImageUrl = profileImageUrl; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getScreenname() { return screenname; }
    public void setScreenname(String screenname) { this.screenname = screenname; }
    public String getService() { return service; }
    public String getUserid() { return userid; }
    public boolean getConfirmedEmail() { return confirmedEmail; }
    public FeedSectionLink getProfileSection() { return profileSection; }
    public List<Cookie> getCookies() { return cookies; }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserService)) {
            return false;
        }
        UserService that = (UserService) o;
        return confirmedEmail == that.confirmedEmail
                && lastUpdated == that.lastUpdated
                && java.util.Objects.equals(email, that.email)
                && java.util.Objects.equals(name, that.name)
                && java.util.Objects.equals(profileImageUrl, that.profileImageUrl)
                && java.util.Objects.equals(description, that.description)
                && java.util.Objects.equals(screenname, that.screenname)
                && java.util.Objects.equals(service, that.service)
                && java.util.Objects.equals(userid, that.userid)
                && java.util.Objects.equals(cookies, that.cookies)
                && java.util.Objects.equals(accessToken, that.accessToken)
                && java.util.Objects.equals(tokenType, that.tokenType);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(email, name, profileImageUrl, description, screenname, service, userid,
                confirmedEmail, lastUpdated, cookies, accessToken, tokenType);
    }
}
