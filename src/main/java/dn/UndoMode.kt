package dn

/**
 * Whether a home carousel page supports undoing a return to the top of its feed. [mode] is the
 * value a page's `supportsUndo` must equal for its page view to be kept.
 */
enum class UndoMode(val mode: Boolean) {
    UNDO(true)
}
