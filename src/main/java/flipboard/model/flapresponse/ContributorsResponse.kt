package flipboard.model.flapresponse

import flipboard.model.Commentary

/**
 * A page of a magazine's contributors or a community's members, with the key of the next page.
 */
class ContributorsResponse(
    val contributors: List<Commentary> = emptyList(),
    val pageKey: String? = null
) : FlipboardBaseResponse()
