package flipboard.model.flapresponse;

/**
 * The users the user blocked on a service.
 */
public class BlockedUsersResponse extends FlipboardBaseResponse {
}
