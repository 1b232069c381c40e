package flipboard.model;

import java.util.List;

/** What any item from the server has: its text, its URLs, its section links and its length. */
public interface ItemFromServer {
    String getText();

    List<String> getUrls();

    List<FeedSectionLink> getSectionLinks();

    String getSourceURL();

    long getDuration();
}
