package ads.reporting

import flipboard.activities.FlipboardActivity
import flipboard.galleNex.CreateCustomMagazineActivity

private const val REQUEST_CREATE_MAGAZINE = 1339

/**
 * Opens the screen that creates a magazine; the new magazine is put on home when [addToHome].
 */
fun galleNex(activity: FlipboardActivity, addToHome: Boolean, navFrom: String) {
    CreateCustomMagazineActivity.start(activity, CreateCustomMagazineActivity.MagazineType.Magazine, addToHome, navFrom, REQUEST_CREATE_MAGAZINE)
}
