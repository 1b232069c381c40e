package flipboard.model.flapresponse

/**
 * The groups of sections a section's content guide offers.
 */
class ContentGuideResponse(
    val groups: List<Group> = emptyList()
) : FlipboardBaseResponse() {

    class Group(
        val title: String? = null,
        val sections: List<ContentGuideItem> = emptyList()
    )
}
