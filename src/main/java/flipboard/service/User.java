package flipboard.service;

/**
 * The user the app acts for. A user without an account of their own has the uid "0".
 */
public class User {
    public final String uid;

    public User(String uid) {
        this.uid = uid;
    }

    public boolean isAnonymous() {
        return uid == null || "0".equals(uid);
    }
}
