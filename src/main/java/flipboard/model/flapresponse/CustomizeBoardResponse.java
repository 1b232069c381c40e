package flipboard.model.flapresponse;

/**
 * The answer to customizing a topic's board.
 */
public class CustomizeBoardResponse extends FlipboardBaseResponse {
}
