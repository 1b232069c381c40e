package flipboard.model;

import java.util.List;
import java.util.Map;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The user as login, sign-up, profile and user info calls answer it: the profile, the connected
 * services, the magazines, the synced states and the counts. Some answers nest the user in
 * "userInfo"; {@link #get()} gives whichever holds it.
 */
public class UserInfo extends FlipboardBaseResponse {
    public String userid;
    public String username;
    public String realName;
    public String email;
    public String description;
    public Image image;
    public boolean privateProfile;
    public boolean apEligible;
    public boolean apEnabled;
    public boolean hasToc;
    public boolean ftvEnabled;
    public boolean fleaEnabled;
    public boolean followersHidden;
    public boolean hidden;
    public List<UserService> myServices;
    public List<Magazine> magazines;
    public Map<String, Object> experiments;
    public List<UserState> states;
    public UserStatistics userState;
    public UserInfo userInfo;
    public LoginDetails loginDetails;
    public StateRevisions stateRevisions;

    /**
     * The revision the server has of each synced state; user is the user state's.
     */
    public static class StateRevisions {
        public Long user;
    }

    /**
     * Why a login failed, beyond the error code.
     */
    public static class LoginDetails {
        public int error;
    }

    /**
     * The nested user when the answer has one, else this answer itself.
     */
    public UserInfo get() {
        return userInfo != null ? userInfo : this;
    }

    /**
     * True when the answer names no user.
     */
    public boolean empty() {
        return userid == null;
    }
}
