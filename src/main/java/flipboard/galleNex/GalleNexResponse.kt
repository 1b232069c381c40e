package flipboard.galleNex

import flipboard.model.Magazine
import flipboard.model.flapresponse.FlipboardBaseResponse

/**
 * The answer to creating a magazine: the new magazine, null when the server made none.
 */
class GalleNexResponse : FlipboardBaseResponse() {
    var magazine: Magazine? = null
}
