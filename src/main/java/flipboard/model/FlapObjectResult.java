package flipboard.model;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * A content API answer that carries one value in "result".
 */
public class FlapObjectResult<T> extends FlipboardBaseResponse {
    public T result;
}
