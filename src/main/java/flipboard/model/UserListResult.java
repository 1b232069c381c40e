package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * A page of users (followers, friends found), with the key of the next page; null when it is the last.
 */
public class UserListResult extends FlipboardBaseResponse {
    public List<FeedSectionLink> items;
    public String pageKey;
}
