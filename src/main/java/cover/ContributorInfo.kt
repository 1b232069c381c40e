package cover

import flipboard.model.Image

/**
 * A contributor of a magazine as its cover shows them: the name and the avatar image.
 */
data class ContributorInfo(val name: String?, val image: Image?)
