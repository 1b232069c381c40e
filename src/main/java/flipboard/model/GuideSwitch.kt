package flipboard.model

/**
 * The switch between content guides shown at the head of the "new" explore group.
 */
class GuideSwitch
