package flipboard.model;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The user's boards, or the board a board call changed.
 */
public class BoardsResponse extends FlipboardBaseResponse {
    private List<TocSection> results = new ArrayList<>();

    public List<TocSection> getResults() {
        return results;
    }
}
