package customfeed

import ads2.SignInManager
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.PresenterType
import com.flipboard.customFeed.WebDomainHistoryDatabase
import com.flipboard.customFeed.WebdomainRepository
import extras.IntentExtras
import flipboard.activities.LaunchActivity
import flipboard.activities.SectionActivity
import flipboard.core.R
import com.google.android.material.textfield.TextInputLayout
import flipboard.galleNex.CreateCustomMagazineActivity
import flipboard.gui.HomeCarouselViewPager
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.HomeCarouselAdapter
import flipboard.gui.section.ItemOverflowMenu
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import testing.StandIn
import testing.await
import testing.flipTo
import testing.next
import testing.nextScreen
import testing.openSection
import testing.tap
import testing.tapRow
import testing.views
import kotlinx.coroutines.runBlocking
import stubserver.Board
import java.time.Duration
import kotlin.concurrent.thread

/** C.md J4-J7: custom feeds built, edited and tuned through the app's Compose screens, kept at the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class CustomFeedTest {
    private val store = StandIn.server.store

    @Before
    fun signInWithCustomFeedsOn() {
        SettingsPreferences.getSettingsPrefs().edit().putBoolean("pref_key_enable_custom_feeds_features", true).commit()
        FlipboardManager.instance.markFirstLaunchDone()
        var result: String? = null
        SignInManager.signIn("dana", "password1", null, false, object : SignInManager.SignInListener {
            override fun onSignInSuccess(signInMethod: SignInManager.SignInMethod, isExistingUser: Boolean, userCredential: SignInManager.UserCredential?) { result = "ok" }
            override fun onSignInError(errorMessage: String?, authFailedUserCredential: SignInManager.UserCredential?) { result = errorMessage ?: "error" }
        })
        await { result != null }
        assertEquals("ok", result)
    }

    @After
    fun signOut() {
        synchronized(store) { store.boards.values.removeIf { it.ownerUid == 1001L } }
        FlipboardManager.instance.resetUserByFlap()
        SettingsPreferences.getSettingsPrefs().edit().remove("pref_key_enable_custom_feeds_features").commit()
    }

    /** J4: Following -> Custom feeds -> create: a title, two topics found by search, one excluded; the new feed shows only the other's items. */
    @Test
    fun createCustomFeedFromChosenSources() {
        val home = openCustomFeedsTab()
        home.findViewById<View>(R.id.toc_custom_feeds_create_fab).performClick()
        val builder = nextScreen(ComposeBridgeActivity::class.java)
        val screen = builder.get()
        // Sources stay locked until the feed has a title
        settle(screen)
        assertTrue(nodes(screen).none { it.texts().contains("SELECT") })
        type(screen, "LEDGER AND LAB")
        tap(screen, "SET")
        tap(screen, "SELECT")
        type(screen, "e")
        tap(screen, "#News")
        tap(screen, "#Science")
        tap(screen, "Done")
        tap(screen, "ADD")
        tap(screen, "ADD", index = 1)
        tap(screen, "#Science")
        tap(screen, "Done")
        tap(screen, "Save")
        tap(screen, "Finish")
        closed(builder)
        val board = store.boards.values.single { it.ownerUid == 1001L && it.title == "LEDGER AND LAB" }
        assertEquals(listOf("sstream/news", "sstream/science"), board.subsections)
        openFeedTile(home, "LEDGER AND LAB", "City council approves new riverside park", "fieldnotes.example")
    }

    /** J5: the tile menu's "Edit" opens the feed with its sources; back with a changed title asks first; a new title and one source less reach the server and the feed. */
    @Test
    fun editCustomFeed() {
        board("Morning mix", "sstream/news", "sstream/travel")
        val home = openCustomFeedsTab()
        val editor = openEditor(home, "Morning mix")
        val screen = editor.get()
        await { nodes(screen).any { it.texts().any { t -> t.startsWith("#News") } } }
        type(screen, "EVENING MIX")
        // Leaving with a change asks first; STAY keeps the screen
        screen.onBackPressedDispatcher.onBackPressed()
        tap(screen, "STAY")
        tap(screen, "EDIT", index = 1)
        tap(screen, "#Travel")
        screen.onBackPressedDispatcher.onBackPressed()
        tap(screen, "Finish")
        closed(editor)
        val board = store.boards.values.single { it.ownerUid == 1001L && it.title == "EVENING MIX" }
        assertEquals(listOf("sstream/news"), board.subsections)
        openFeedTile(home, "EVENING MIX", "City council approves new riverside park", "roamjournal.example")
    }

    /** J6: "show less" on an item of a custom feed offers its web site; picking it keeps the site out of the feed. A missing item opens nothing. */
    @Test
    fun tuneCustomFeedFromItem() {
        val board = board("Tech and news", "sstream/technology", "sstream/news")
        val home = openCustomFeedsTab()
        val feed = openFeedTile(home, "Tech and news", "City council approves new riverside park")
        val section = FlipboardManager.instance.user.getSectionById(board.remoteid)
        val item = section.items.first { it.sourceDomain == "dailyledger.example" }
        ItemOverflowMenu.showLessMenu(feed, item, section, null, "test")
        val tuning = nextScreen(ComposeBridgeActivity::class.java)
        tap(tuning.get(), "DAILYLEDGER.EXAMPLE")
        tap(tuning.get(), "Update")
        closed(tuning)
        assertTrue(store.feedItems(board.remoteid, 1001L)!!.none { it.get("sourceDomain")?.asString == "dailyledger.example" })
        assertTrue(store.feedItems(board.remoteid, 1001L)!!.isNotEmpty())
        val noItem = Intent(ComposeBridgeActivity.createIntent(feed, PresenterType.CustomFeedsTuning)).also { IntentExtras.putSection(it, section) }
        assertTrue(Robolectric.buildActivity(ComposeBridgeActivity::class.java, noItem).setup().get().isFinishing)
    }

    /** J7: web sites of the stories the reader opens come back, most visited first, as filter suggestions and in the filter search. */
    @Test
    fun visitedDomainsSuggestFilters() {
        board("Photo log", "sstream/photography")
        // Stories that earlier tests of the run opened were recorded in the same database.
        thread { WebDomainHistoryDatabase.instance.clearAllTables() }.join()
        try {
            readStory("sstream/photography", "photography-1")
            await { visited() == listOf("lensandlight.example") }
            readStory("sstream/technology", "technology-1")
            await { visited().size == 2 }
            readStory("sstream/technology", "technology-2")
            await { visited() == listOf("circuitweekly.example", "lensandlight.example") }
            val screen = openEditor(openCustomFeedsTab(), "Photo log").get()
            tap(screen, "ADD")
            tap(screen, "ADD", index = 1)
            await { nodes(screen).map { it.texts() }.flatten().filter { it.endsWith(".EXAMPLE") } == listOf("CIRCUITWEEKLY.EXAMPLE", "LENSANDLIGHT.EXAMPLE") }
            type(screen, "lens")
            await { nodes(screen).map { it.texts() }.flatten().filter { it.endsWith(".EXAMPLE") } == listOf("LENSANDLIGHT.EXAMPLE") }
        } finally {
            thread { WebDomainHistoryDatabase.instance.clearAllTables() }.join()
        }
    }

    /** B.md B60: with custom feeds off, the home carousel's create page opens the board sheet; a title is asked for, then a source found by search is picked and the board made. */
    @Test
    fun pickSourcesForNewBoard() {
        SettingsPreferences.getSettingsPrefs().edit().putBoolean("pref_key_enable_custom_feeds_features", false).commit()
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val home = next(HomeCarouselActivity::class.java)
        val pager = home.findViewById<HomeCarouselViewPager>(R.id.home_carousel_viewpager)
        pager.currentItem = (pager.adapter as HomeCarouselAdapter).createBoardIndex
        var create: View? = null
        await { create = views(pager).firstOrNull { it is TextView && it.text.toString() == home.getString(R.string.create_new_magazine) && it.isShown }; create != null }
        while (!create!!.hasOnClickListeners()) create = create!!.parent as View
        create!!.performClick()
        val sheet = next(CreateCustomMagazineActivity::class.java)
        val done = sheet.findViewById<View>(R.id.create_magazine_button)
        done.performClick()
        assertEquals(sheet.getString(R.string.name_your_magazine_error), sheet.findViewById<TextInputLayout>(R.id.create_magazine_title_input_layout).error)
        sheet.findViewById<EditText>(R.id.create_magazine_title_input).setText("Lab notes")
        done.performClick()
        sheet.findViewById<View>(R.id.bag_board_search_field).performClick()
        val input = sheet.findViewById<EditText>(R.id.search_view_input)
        input.setText("science")
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        var row: View? = null
        await { row = views(sheet.window.decorView).firstOrNull { it is TextView && it.text.toString() == "Science" && it.isShown }; row != null }
        while (!row!!.hasOnClickListeners()) row = row!!.parent as View
        row!!.performClick()
        await { views(sheet.findViewById(R.id.bag_board_sources_recyclerview)).any { it.id == R.id.bag_board_source_check && it.visibility == View.VISIBLE } }
        done.performClick()
        await { store.boards.values.any { it.ownerUid == 1001L && it.title == "Lab notes" } }
        assertEquals(listOf("sstream/science"), store.boards.values.single { it.title == "Lab notes" }.subsections)
        await { sheet.isFinishing }
    }

    /** Opens the section [sectionId] and taps its story [itemId], as the reader does. */
    private fun readStory(sectionId: String, itemId: String) =
        openSection(sectionId).flipTo { (it.tag as? FeedItem)?.id == itemId && it.hasOnClickListeners() }.performClick()

    private fun visited(): List<String> {
        var domains = emptyList<String>()
        thread { domains = runBlocking { WebdomainRepository().getDomainRecommendations(10) } }.join()
        return domains
    }

    /** A custom feed of Dana's at the server, taking [sources]. */
    private fun board(title: String, vararg sources: String): Board =
        Board(store.newId().toString(), 1001L, title, null).also { it.subsections += sources; store.boards[it.boardId] = it }

    /** The tile menu's "Edit <title>" on the Custom feeds tab: the feed builder, its screen. */
    private fun openEditor(home: HomeCarouselActivity, title: String): ActivityController<ComposeBridgeActivity> {
        val grid = home.findViewById<RecyclerView>(R.id.toc_custom_feeds_recyclerview)
        var row: View? = null
        await { row = views(grid).firstOrNull { it is TextView && it.text.toString() == title }; row != null }
        while (row!!.parent != grid) row = row!!.parent as View
        tap(row!!.findViewById(R.id.toc_grid_tile_options))
        val list = views(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView).filterIsInstance<AdapterView<*>>().first()
        val edit = home.getString(R.string.action_sheet_edit_section_format, title)
        list.performItemClick(null, (0 until list.count).first { (list.adapter.getItem(it) as MenuItem).title == edit }, 0)
        return nextScreen(ComposeBridgeActivity::class.java)
    }

    /** Taps the tile [title] of the Custom feeds tab: its feed opens and shows [shown], no item of the web site [hidden]. */
    private fun openFeedTile(home: HomeCarouselActivity, title: String, shown: String, hidden: String? = null): SectionActivity {
        val grid = home.findViewById<RecyclerView>(R.id.toc_custom_feeds_recyclerview)
        var tile: View? = null
        await { tile = views(grid).firstOrNull { it is TextView && it.text.toString() == title }; tile != null }
        while (!tile!!.hasOnClickListeners()) tile = tile!!.parent as View
        tile!!.performClick()
        val activity = next(SectionActivity::class.java)
        val feed = activity.window.decorView
        await { views(feed).any { it is TextView && it.text.toString() == shown } }
        assertTrue(store.items.values.filter { it.get("sourceDomain")?.asString == hidden }.none { item ->
            views(feed).any { it is TextView && it.text.toString() == item.get("title")?.asString } })
        return activity
    }

    private fun openCustomFeedsTab(): HomeCarouselActivity {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val home = next(HomeCarouselActivity::class.java)
        home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav).getChildAt(1).performClick()
        // The two tabs, by their titles
        val following = home.findViewById<TextView>(R.id.toc_title_following)
        val customFeeds = home.findViewById<TextView>(R.id.toc_title_custom_feeds)
        assertEquals("Following", following.text.toString())
        // Following opens selected: its title's colour and its drawn underline; Custom feeds' underline hidden
        val underline = home.findViewById<View>(R.id.toc_title_underline_following)
        val selected = following.currentTextColor
        assertTrue(selected != customFeeds.currentTextColor && underline.isShown && underline.background != null)
        assertFalse(home.findViewById<View>(R.id.toc_title_underline_custom_feeds).isShown)
        tapRow(home.window.decorView, "Custom feeds")
        assertEquals(selected, customFeeds.currentTextColor)
        return home
    }

    /** Waits for the screen to finish, then ends it as the system would (a spinner it shows would animate on for ever). */
    private fun closed(screen: ActivityController<ComposeBridgeActivity>) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!screen.get().isFinishing && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).runOneTask()
            Thread.sleep(1)
        }
        assertTrue(screen.get().isFinishing)
        screen.pause().stop().destroy()
    }

    /** Lets animations and page changes run their course. */
    private fun settle(activity: ComposeBridgeActivity) = repeat(60) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        nodes(activity)
    }

    /**
     * The merged Compose semantics nodes of [activity]'s window and of the dialogs shown over it, laid out first
     * (Compose lays out as it draws, which Robolectric doesn't do).
     */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(activity: ComposeBridgeActivity): List<SemanticsNode> {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        return (listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView })
            .flatMap { views(it) }.filterIsInstance<ViewRootForTest>().onEach { it.measureAndLayoutForTest() }.flatMap { all(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun SemanticsNode.texts(): List<String> = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    /** Taps the [index]th clickable node that shows [text], once the page has settled. */
    private fun tap(activity: ComposeBridgeActivity, text: String, index: Int = 0) {
        settle(activity)
        var node: SemanticsNode? = null
        await { node = nodes(activity).filter { SemanticsActions.OnClick in it.config && text in it.texts() }.getOrNull(index); node != null }
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Types [text] into the page's text field. */
    private fun type(activity: ComposeBridgeActivity, text: String) {
        settle(activity)
        var node: SemanticsNode? = null
        await { node = nodes(activity).firstOrNull { SemanticsActions.SetText in it.config }; node != null }
        node!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    }
}
