package flipboard.model

/**
 * The sections a first launch adds besides the ones the user picks.
 */
class ConfigFirstLaunch(
    val DefaultSections: List<FirstRunSection>? = null,
    val TopicPickerDefaultSections: List<FirstRunSection>? = null
)
