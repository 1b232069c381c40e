package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.TopicInfo;

/**
 * The boards recommended to the user; editorialResults are the ones the topic picker offers.
 */
public class RecommendedBoards extends FlipboardBaseResponse {
    public List<TopicInfo> editorialResults;

    public boolean isValid() {
        return success && editorialResults != null && !editorialResults.isEmpty();
    }
}
