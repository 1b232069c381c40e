package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The user's storyboards (packages).
 */
public class ListStoryboardsResponse extends FlipboardBaseResponse {
    public List<FeedItem> packages;
}
