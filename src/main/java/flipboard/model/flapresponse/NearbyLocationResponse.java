package flipboard.model.flapresponse;

/**
 * The local lists near a place.
 */
public class NearbyLocationResponse extends FlipboardBaseResponse {
}
