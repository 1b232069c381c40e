package com.flipboard.composeBridge

import flipboard.activities.FlipboardActivity

/**
 * Base of the activity that shows a compose presenter; the activity names itself after the
 * presenter it shows.
 */
abstract class ComposeBridgeBaseActivity : FlipboardActivity() {
    /** The tag the activity is known by, such as "compose_bridge_itemflip". */
    abstract fun getComposeBridgeTag(): String
}
