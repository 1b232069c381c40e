package flipboard.model;

/**
 * A link from an item to a section (an author, a magazine, a topic). The JSON keys are the field
 * names.
 */
public class FeedSectionLink {
    public String remoteid;
    public String title;
    public String type;
    public String feedType;
    public String service;
    public String userID;
    public String username;
    public String authorUsername;
    public String authorDisplayName;
    public String description;
    public String subhead;
    public String sourceURL;
    public String verifiedType;
    /** The text that says why the link is shown, e.g. the topic an item was picked for. */
    public String referringText;
    public Image image;
    public boolean isFollowingAuthor;
    public boolean _private;
}
