package flipboard.gui.section

/**
 * The first [maxNames] names joined with commas, followed by an ellipsis when more names are left
 * out; null when there are no names.
 */
fun List<String>.formatContributorString(maxNames: Int): String? {
    if (isEmpty()) return null
    val shown = take(maxNames).joinToString(", ")
    return if (size > maxNames) "$shown\u2026" else shown
}
