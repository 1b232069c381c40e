package com.flipboard.composeBridge

import app.gallenex.GalleNexPresenter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.await
import testing.node

/** C.md J1: the Compose host shows the presenter its intent names, under that presenter's tag; one it can't build closes it. */
@RunWith(RobolectricTestRunner::class)
class ComposeBridgeActivityTest {
    @Test
    fun hostsThePresenterOfItsIntent() {
        val app = RuntimeEnvironment.getApplication()
        val form = Robolectric.buildActivity(ComposeBridgeActivity::class.java, GalleNexPresenter.createIntent(app, false, "test", null)).setup().get()
        assertEquals("compose_bridge_magazinecreateoredit", form.getComposeBridgeTag())
        assertFalse(form.isFinishing)
        await { node(form.window.decorView, app.getString(flipboard.core.R.string.magazine_name_hint), clickable = false) != null }

        // A comment thread with no item to show: nothing to host.
        val empty = Robolectric.buildActivity(ComposeBridgeActivity::class.java, ComposeBridgeActivity.createIntent(app, PresenterType.Commentary)).setup().get()
        assertTrue(empty.isFinishing)
    }
}
