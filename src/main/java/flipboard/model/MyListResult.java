package flipboard.model;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The sections of one of the user's lists (such as the local places).
 */
public class MyListResult extends FlipboardBaseResponse {
    public List<FeedSection> items = new ArrayList<>();
}
