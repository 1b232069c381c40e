package flipboard.model

/** What a curator changed of an item: its video URL, its texts and its render hints. */
class FeedItemCustomizer(
    var url: String? = null,
    var customizations: Customizations? = null,
    var overlays: List<OverlayCustomizations>? = null,
) {
    /** The curator's title, text and render hints of the item and its franchise. */
    class Customizations {
        var title: String? = null
        var text: String? = null
        var itemRenderHints: CustomizationsRenderHints? = null
        var franchise: FeedItemRenderHints? = null
        var storyboardArrowHintDisabled: Boolean? = null
    }
}
