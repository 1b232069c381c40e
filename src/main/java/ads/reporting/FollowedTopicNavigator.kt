package ads.reporting

import ads2.UserCommsManager
import flipboard.activities.FlipboardActivity
import flipboard.service.Section

object FollowedTopicNavigator {

    /**
     * Shows the add-magazine tip for the followed topic, but only when following it created a new board.
     */
    fun navigateAfterBoardCreated(activity: FlipboardActivity, followedTopicSection: Section, navFrom: String, createdNewBoard: Boolean) {
        // Following a topic into an existing board shows no tip, so this call does nothing.
        if (createdNewBoard) {
            UserCommsManager.showAddMagazineTip(activity, followedTopicSection, navFrom)
        }
    }
}
