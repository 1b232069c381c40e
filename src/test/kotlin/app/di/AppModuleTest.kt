package app.di

import android.os.Looper
import dagger.hilt.android.EntryPointAccessors
import flipboard.io.RequestLogger
import flipboard.service.FlipboardManager
import invites.FlapApiProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.awaitStartRequestsLogged

/** D.md K2: the AppModule providers the graph calls: the manager on the main thread, the logged HTTP client, custom feeds. */
@RunWith(RobolectricTestRunner::class)
class AppModuleTest {
    @Test
    fun graphUsesTheModulesProviders() {
        val app = RuntimeEnvironment.getApplication()
        val component = EntryPointAccessors.fromApplication(app, SectionComponent::class.java)
        // provideAccountService binds the manager to the thread that built the graph: the app's main thread.
        assertSame(Looper.getMainLooper().thread, Thread.currentThread())
        assertTrue(FlipboardManager.instance.isOnMainThread)
        // provideRequestLogger + provideLoggingInterceptor: a request through the component's client is logged.
        awaitStartRequestsLogged()
        runBlocking { EntryPointAccessors.fromApplication(app, FlapApiProvider::class.java).flapApi().shortenUrl("https://news.example/k2", null) }
        assertTrue(RequestLogger().loadEntries().any { "shortenURL" in it.url })
        // provideCustomFeeds is unscoped: each request for the repository builds a new one.
        assertNotSame(component.getRepository(), component.getRepository())
    }
}
