package flipboard.model;

/**
 * The long URL a short URL stands for, in "result".
 */
public class LengthenURLResponse extends FlapObjectResult<String> {

    /**
     * The long URL.
     */
    @Override
    public String toString() {
        return result;
    }
}
