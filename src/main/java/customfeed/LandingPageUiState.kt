package customfeed

data class LandingPageUiState(
    val titleComplete: Boolean = false,
    val hasSources: Boolean = false,
    val showLoading: Boolean = false,
    val feedFinished: Boolean = false, // this is for when the landing page is done creating the feed. at this point the activity needs to finish
    val expandableSectionState: LandingPageExpandableSections = LandingPageExpandableSections.Default
) {
    /**
     * True only when both flags are set; both default to false, so a new state is false.
     */
    val hasTitleAndSources: Boolean
        get() = titleComplete && hasSources

    // The landing page reads the flags under these names.
    val isSaved: Boolean get() = feedFinished
    val isSaving: Boolean get() = showLoading
    val isFinishEnabled: Boolean get() = hasTitleAndSources
    val hasTitle: Boolean get() = titleComplete
    val expandedSection: LandingPageExpandableSections get() = expandableSectionState
}

typealias LandingUiState = LandingPageUiState
