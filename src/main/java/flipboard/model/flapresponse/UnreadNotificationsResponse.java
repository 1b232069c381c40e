package flipboard.model.flapresponse;

import java.util.Map;

/**
 * The count of unread notifications of each service.
 */
public class UnreadNotificationsResponse extends FlipboardBaseResponse {
    public Map<String, Integer> unreadcounts;
}
