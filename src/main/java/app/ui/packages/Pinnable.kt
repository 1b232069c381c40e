package app.ui.packages

interface Pinnable {
    /**
     * HiddenItem copies this from the row it replaces.
     */
    val isPinned: Boolean

    /** Pinned rows are the ones shown inside a group. */
    val isInGroup: Boolean get() = isPinned
}
