package flipboard.model;

/** An invitation to contribute to a magazine, as a section's meta item brings it. */
public class Invite {
    public String inviteToken;
    public String magazineTarget;
    public String title;
    public String description;
    public String authorDisplayName;
    public Image image;
    /** Why the invite could not be used, for the invite that stands for a refused one. */
    public String inviteFailureMessage;

    public String getInviteToken() {
        return inviteToken;
    }

    public String getMagazineTarget() {
        return magazineTarget;
    }

    public void setInviteFailureMessage(String inviteFailureMessage) {
        this.inviteFailureMessage = inviteFailureMessage;
    }
}
