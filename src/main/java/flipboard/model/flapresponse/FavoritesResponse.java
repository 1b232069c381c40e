package flipboard.model.flapresponse;

/**
 * The user's home carousel favorites after a change.
 */
public class FavoritesResponse extends FlipboardBaseResponse {
}
