package flipboard.activities

import android.os.Bundle
import profile.ProfileFragment

/**
 * The signed-in user's profile page (header, magazines and storyboards) as a screen of its own.
 */
class ProfileActivity : FlipboardActivity() {

    override fun getScreenName() = "profile"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, ProfileFragment()).commit()
        }
    }
}
