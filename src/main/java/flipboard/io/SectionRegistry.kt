package flipboard.io

/**
 * The sections the home model holds, for diagnostics.
 */
object SectionRegistry {
    fun getPages(): List<String> = FlipboardIo.homeSections.sections().map { it.remoteId }
}
