package flipboard.model;

/**
 * A section a new user of a language gets by default.
 */
public class DefaultSectionInfo {
    public String remoteid;
    public String title;
    public String imageURL;
}
