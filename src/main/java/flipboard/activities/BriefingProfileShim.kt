/*
 * Routes an incoming intent to the right screen and finishes at once, so it never stays on the
 * back stack. A page_type of 1 opens GenericFragmentActivity titled with the connected accounts
 * string; any other or missing value opens ProfileActivity.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import flipboard.core.R

class BriefingProfileShim : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent: Intent
        intent = if (getIntent().getIntExtra("page_type", 0) == 1) {
            val connectedAccountsTitle = getResources().getString(R.string.connected_accounts)
            GenericFragmentActivity.createIntent(
                this,
                connectedAccountsTitle,
                2,
                "briefing",
            )
        } else {
            Intent(this, ProfileActivity::class.java)
        }
        startActivity(intent)
        finish()
    }

    companion object
}
