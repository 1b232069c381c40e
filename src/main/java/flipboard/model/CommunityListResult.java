package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The community groups of a user, or the group that was joined or left.
 */
public class CommunityListResult extends FlipboardBaseResponse {
    public List<Magazine> communities;
}
