package flipboard.model

/**
 * A header row that holds the switch between content guides.
 */
class ContentDrawerListItemHeaderWithGuideSwitcher(
    val guideSwitch: GuideSwitch
) : ContentDrawerListItemHeader(null, null)
