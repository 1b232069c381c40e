package app.feed

/**
 * tapToExpand is nullable, so callers must handle a prompt without text.
 */
class ExpandPrompt(

    /**
     * Text of the expand prompt, e.g. "Tap to expand"
     */
    val tapToExpand: String?,
)
