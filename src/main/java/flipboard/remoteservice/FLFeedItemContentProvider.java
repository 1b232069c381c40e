package flipboard.remoteservice;

/**
 * Feed items served to other apps. Only the feed type is used here: its lower-case name is the
 * last part of the external library feeds' keys (see LibrarySectionResolver).
 */
public class FLFeedItemContentProvider {
    public enum FeedType {
    }
}
