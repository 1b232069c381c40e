package flipboard.model.flapresponse;

/**
 * The fields every answer of the content API carries: whether it succeeded and, on failure, the
 * error code and message.
 */
public class FlipboardBaseResponse {
    public boolean success;
    public int code;
    public int errorcode;
    public String errormessage;
}
