package app.di

import flipboard.activities.FirstLaunchCoverActivity
import flipboard.app.FlipboardApplication
import flipboard.service.FlipboardManager
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** D.md K1: the app builds one component, injects the application from it and its activities from the same singletons. */
@RunWith(RobolectricTestRunner::class)
class DaggerAppComponentTest {
    @Test
    fun applicationAndActivitiesAreInjectedFromOneGraph() {
        val app = RuntimeEnvironment.getApplication() as FlipboardApplication
        assertSame(FlipboardManager.instance, app.appManager)
        assertNotNull(app.errorHandler)
        val component = app.generatedComponent() as SectionComponent
        assertSame(component, app.generatedComponent())
        // Scoped bindings are made once; the content API is built anew on each use.
        assertSame(component.getShareService(), component.getShareService())
        assertNotSame(component.flapApi(), component.flapApi())
        val covers = List(2) { Robolectric.buildActivity(FirstLaunchCoverActivity::class.java).create().get() }
        assertSame(covers[0].branchProvider, covers[1].branchProvider)
    }
}
