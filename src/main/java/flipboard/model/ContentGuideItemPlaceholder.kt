package flipboard.model

/**
 * A placeholder row of a content guide list.
 */
class ContentGuideItemPlaceholder
