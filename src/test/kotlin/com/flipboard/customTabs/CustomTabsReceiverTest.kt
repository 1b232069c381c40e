package com.flipboard.customTabs

import android.content.Intent
import android.os.Looper
import flipboard.activities.FlipboardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * C.md J14 (nothing in the app opens a Custom Tab: tested at its receiver, over a started activity): a tap on a
 * Custom Tab's action offers the page to the share sheet; a tap that carries no page does nothing.
 */
@RunWith(RobolectricTestRunner::class)
class CustomTabsReceiverTest {
    @Test
    fun tapSharesThePage() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(FlipboardActivity::class.java).setup()
        shadowOf(app).clearNextStartedActivities()
        val tap = Intent(app, CustomTabsReceiver::class.java).putExtra("android.support.customtabs.extra.EXTRA_REMOTEVIEWS_CLICKED_ID", 2)
        app.sendBroadcast(tap)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)

        app.sendBroadcast(Intent(tap).putExtra("extra_menu_item_action", "https://example.com/story"))
        shadowOf(Looper.getMainLooper()).idle()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertEquals("https://example.com/story", (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))
    }
}
