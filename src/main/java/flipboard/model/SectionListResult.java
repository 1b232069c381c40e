package flipboard.model;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The sections a connected service offers (its subsection method's answer).
 */
public class SectionListResult extends FlipboardBaseResponse {
}
