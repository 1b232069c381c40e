package flipboard.model.flapresponse;

import flipboard.model.FlapObjectResult;

/**
 * The short URL of a section in "result", with the section's permalink.
 */
public class ShortenSectionResponse extends FlapObjectResult<String> {
    public String permalink;
}
