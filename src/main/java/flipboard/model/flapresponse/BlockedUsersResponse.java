package flipboard.model.flapresponse;

/**
 * The users the user blocked on a service.
 */
public class BlockedUsersResponse extends FlipboardBaseResponse {
    public java.util.List<flipboard.model.Author> items;
}
