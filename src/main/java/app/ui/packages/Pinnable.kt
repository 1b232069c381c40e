package app.ui.packages

interface Pinnable {
    /**
     * HiddenItem copies this from the row it replaces.
     */
    val isPinned: Boolean
}
