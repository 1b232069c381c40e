package flipboard.model;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * A section search answered in one piece ("nostream"): the result categories.
 */
public class SearchResultStream extends FlipboardBaseResponse {
    public List<SearchResultCategory> stream = new ArrayList<>();
}
