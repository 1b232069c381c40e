/*
 * Runs the onboarding topic picker. It fetches recommended boards, shows them as rows of up to
 * four tappable topic tags in a RecyclerView, and lets the user continue once at least three are
 * selected, or log in instead. The selected topics and the ids of topics bound on screen live in
 * TopicPickerViewModel; the click listener, the row holders, updateContinueButton and the exit
 * event all read or write them. A load runs through loadTopics and loadRecommendedBoards, then
 * reaches either the doOnNext handler, which puts any Branch referral topic first and already
 * selected, or RecommendedBoardsErrorHandler, which hides the list and offers a retry.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.feed.BranchDeepLinkProperties
import app.prefs.ViewUtils
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import com.flipboard.branch.BranchProvider
import flipboard.core.R
import flipboard.gui.IconButton
import flipboard.gui.TopicTagView
import flipboard.gui.bindActivityView
import flipboard.gui.lazyContextDimen
import flipboard.gui.section.AttributionTextFormatter
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import ads.reporting.TopicPickerRows as TopicList
import ads.reporting.TopicRowView
import auth.AuthManager
import observers.EmptyConsumer
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import ads2.logNonFatal
import text.observeOnMain
import text.subscribeOnIo

open class TopicPickerActivity : TopicPickerInjectBase() {
    private val loginButton by bindActivityView<View>(R.id.topic_picker_login_button)
    private val continueButton by bindActivityView<IconButton>(R.id.topic_picker_continue_button)
    private val legalInfoTextView by bindActivityView<TextView>(R.id.topic_picker_tos_and_privacy_policy)
    private val retryButton by bindActivityView<View>(R.id.topic_picker_retry_button)
    private val brandRedColor by lazyContextDimen(R.color.brand_red)
    private val brandRed50Color by lazyContextDimen(R.color.brand_red_50)
    /**
     * This is set only after a non-empty topic list has been shown; until then, onStart starts a
     * new load.
     */
    private var topicsLoaded = false
    /**
     * Holds the running fetch, so that a new load or onStop can cancel it.
     */
    private var topicsDisposable: Disposable? = null

    protected val viewModel by lazy {
        ViewModelProvider(this).get(TopicPickerViewModel::class.java)
    }

    protected open val navFrom = "firstlaunch"
    /**
     * The category is chosen once on first use, so the enter and exit events from one activity
     * report the same category.
     */
    private val eventCategory by lazy {
        if (viewModel.isFirstLaunch) {
            UsageEvent.EventCategory.branch_firstlaunch
        } else {
            UsageEvent.EventCategory.firstlaunch
        }
    }

    override fun createViewModel(): TopicPickerViewModel {
        return viewModel
    }

    override fun getScreenName(): String {
        return "topic_picker"
    }

    private lateinit var topicPickerAdapter: TopicPickerAdapter
    private val topicClickListener = View.OnClickListener { v ->
        // This click listener really handles clicks on the topic tag views contained in the
        // rows of the recycler view created by the adapter below.
        val topic = v.tag as TopicInfo
        // The view's selected flag and the map change together; when rows are rebound, bindRow
        // restores the flag from the map.
        if (v.isSelected) {
            v.isSelected = false
            viewModel.selectedTopics.remove(topic.remoteid)
        } else {
            v.isSelected = true
            viewModel.selectedTopics[topic.remoteid] = topic
        }
        updateContinueButton()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the user is already logged in, AuthManager.completeLogin runs with this screen's
        // navFrom before the picker is set up.
        if (AuthManager.isLoggedIn()) {
            AuthManager.completeLogin(this, navFrom)
        }

        swipeEnabled = false
        setContentView(R.layout.topic_picker)
        topicPickerAdapter = TopicPickerAdapter()

        findViewById<RecyclerView>(R.id.topic_picker_list).apply {
            layoutManager = LinearLayoutManager(this@TopicPickerActivity, LinearLayoutManager.VERTICAL, false)
            adapter = topicPickerAdapter
        }

        // Sets the button's prompt and enabled state before any tap, because the view model may
        // already hold selections from an earlier instance of the activity.
        updateContinueButton()
        continueButton.setOnClickListener {
            trackExit(isLogin = false)
            finishOnboarding()
        }

        loginButton.setOnClickListener {
            trackExit(isLogin = true)
            // Opens a login-only flow. On success it calls launchMain as a login, which skips
            // finishOnboarding and the saving of selected topics done there.
            AccountLoginActivity.startForResult(
                this,
                navFrom,
                isLoginOnly = true,
                requestCode = 24242
            ) { loginResult ->
                if (loginResult.isSuccess) {
                    launchMain(true)
                }
            }
        }

        AttributionTextFormatter.formatInto(legalInfoTextView, navFrom)

        val event = UsageEvent.create(UsageEvent.EventAction.enter, eventCategory)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start until the topics have loaded, so returning to the screen retries an
        // unfinished fetch.
        if (!topicsLoaded) {
            loadTopics(topicPickerAdapter, false)
        }
    }

    override fun onStop() {
        // Cancels an unfinished fetch; because topicsLoaded is still false, the next onStart
        // starts the load again.
        topicsDisposable?.dispose()
        super.onStop()
    }

    private fun trackExit(isLogin: Boolean) {
        val method = if (isLogin) {
            UsageEvent.MethodEventData.existing_user
        } else {
            UsageEvent.MethodEventData.unknown
        }
        val event = UsageEvent.create(UsageEvent.EventAction.exit, eventCategory)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
        event.set(UsageEvent.CommonEventData.method, method)
        // number_items is the count of distinct topics bound on screen so far, and tap_count is
        // the number of topics currently selected, not the number of taps.
        event.set(UsageEvent.CommonEventData.number_items, viewModel.shownTopicIds.size)
        event.set(UsageEvent.CommonEventData.tap_count, viewModel.selectedTopics.size)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.success, 1)
        event.submit()
    }

    /**
     * Records the first launch, then starts LaunchActivity in a fresh task; CLEAR_TASK together
     * with NEW_TASK removes this activity and everything below it from the back stack.
     */
    protected open fun launchMain(isLogin: Boolean) {
        recordFirstLaunch(isLogin)
        val intent = LaunchActivity.createIntent(this, navFrom)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("from_first_launch", true)
        startActivity(intent)
    }

    /**
     * Subclasses can override this to supply other topics. Here the network call runs on the IO
     * scheduler, results come back on the main thread, and each response is reduced to its
     * editorial results.
     */
    protected open fun loadRecommendedBoards(): Observable<List<TopicInfo>> {
        return FlipboardManager.instance.configProvider.apiService.recommendedBoards
            .subscribeOnIo()
            .observeOnMain()
            .map(EditorialResultsMapper)
    }
    private object EditorialResultsMapper : Function<RecommendedBoards, List<TopicInfo>> {
        override fun apply(boards: RecommendedBoards): List<TopicInfo> = extractEditorialResults(boards)

        private fun extractEditorialResults(boards: RecommendedBoards): List<TopicInfo> {
            // A null editorial list becomes an empty one, which loadTopics then treats as a failed
            // load.
            return boards.editorialResults ?: emptyList()
        }
    }

    /**
     * Error path for loadTopics: it hides all rows, shows a toast, logs a non-fatal error whose
     * message says whether this was a retry, and shows the retry button, which reloads with
     * wasRetry set to true.
     */
    private class RecommendedBoardsErrorHandler(
        private val adapter: TopicPickerAdapter,
        private val activity: TopicPickerActivity,
        private val wasRetry: Boolean
    ) : Consumer<Throwable> {
        override fun accept(t: Throwable) = showLoadError(t)

        private fun showLoadError(error: Throwable) {
            adapter.hideAll()
            ViewUtils.showToast(activity, R.string.please_try_again_later)
            val advice = if (wasRetry) {
                "No topics to display in multi-topic picker after retry"
            } else {
                "No topics to display in multi-topic picker"
            }
            IllegalStateException(advice, error).logNonFatal()
            activity.retryButton.setVisibility(View.VISIBLE)
            activity.retryButton.setOnClickListener {
                activity.loadTopics(adapter, true)
            }
        }
    }

    /**
     * Puts the screen into its loading state and replaces any running fetch. A non-empty result is
     * shown and sets topicsLoaded; an empty one throws inside doOnNext, so it reaches the same
     * error handler as a network failure.
     */
    private fun loadTopics(adapter: TopicPickerAdapter, wasRetry: Boolean) {
        retryButton.setVisibility(View.GONE)
        adapter.showLoading()
        topicsDisposable?.dispose()
        topicsDisposable = loadRecommendedBoards()
            .observeOnMain()
            .doOnNext(object : Consumer<List<TopicInfo>> {
                override fun accept(recommendedBoards: List<TopicInfo>) {
                    if (recommendedBoards.isEmpty().not()) {
                        recommendedBoards.toMutableList().let { mainListTopics ->
                            viewModel.getBranchTopic(this@TopicPickerActivity)?.also { branchTopic ->
                                viewModel.selectedTopics.put(branchTopic.remoteid, branchTopic)
                                mainListTopics.removeIf { it.remoteid == branchTopic.remoteid }
                                mainListTopics.add(0, branchTopic)
                            }
                            adapter.setTopics(mainListTopics)
                            adapter.showTopics()
                            topicsLoaded = true
                            // Leaves accept so that the throw below runs only for an empty list.
                            return
                        }
                    }
                    throw IllegalArgumentException("No results for editorial boards in multi-topic picker")
                }
            }).doOnError(RecommendedBoardsErrorHandler(adapter, this, wasRetry))
            .subscribeWith(EmptyConsumer<List<TopicInfo>>())
    }

    protected open fun finishOnboarding() {
        // Saves the selected topics in HashMap iteration order, not in the order they were tapped.
        AuthManager.setSelectedTopics(viewModel.selectedTopics.values.toList())
        // A branch link that names a user section leads to the recommended-follow screen first
        if (viewModel.getBranchData(this)?.userFromSectionId != null) {
            RecommendedFollowActivity.start(this)
            return
        } else {
            AuthManager.finishFirstLaunch(this, navFrom)
        }
    }

    protected fun recordFirstLaunch(isLogin: Boolean) {
        AuthManager.recordFirstLaunch(isLogin, navFrom)
    }

    private fun updateContinueButton() {
        with(continueButton) {
            // With MIN_TOPICS at 3, no selection asks for at least 3, one selection asks for 2
            // more, and three or more enable the button in full brand red.
            if (viewModel.selectedTopics.size < MIN_TOPICS) {
                if (viewModel.selectedTopics.isEmpty()) {
                    setText(getString(R.string.choose_at_least_n_to_continue, MIN_TOPICS))
                } else {
                    setText(getString(R.string.choose_n_more_to_continue, MIN_TOPICS - viewModel.selectedTopics.size))
                }
                setBackgroundTintColor(brandRed50Color)
                isEnabled = false
            } else {
                setText(R.string.continue_button)
                isEnabled = true
                setBackgroundTintColor(brandRedColor)
            }
        }
    }

    /**
     * Draws its rows from the TopicList row builder. Each state change calls notifyDataSetChanged,
     * so the whole list is read again from getDisplayedRows.
     */
    inner class TopicPickerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val rowBuilder = TopicList(this@TopicPickerActivity, COLUMN_COUNT)

        override fun getItemViewType(position: Int) = rowBuilder.getDisplayedRows()[position].type

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // View type 1 is the loading row
            return if (viewType == 1) {
                LoadingViewHolder(parent)
            } else {
                TopicRowViewHolder(COLUMN_COUNT)
            }
        }

        override fun getItemCount(): Int {
            return rowBuilder.getDisplayedRows().size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is TopicRowViewHolder) {
                // Only topic rows are bound; the loading row has nothing to fill in.
                holder.bindRow(rowBuilder.getDisplayedRows()[position] as TopicList.TopicListItem.TopicRow)
            }
        }

        fun setTopics(mainListTopics: List<TopicInfo>) {
            // This does not notify the adapter itself; loadTopics calls showTopics right after it
            // to redraw the list.
            rowBuilder.addTopics(mainListTopics)
        }

        fun hideAll() {
            rowBuilder.state = TopicList.ContentState.HIDE_ALL
            notifyDataSetChanged()
        }

        fun showLoading() {
            rowBuilder.state = TopicList.ContentState.LOADING
            notifyDataSetChanged()
        }

        fun showTopics() {
            rowBuilder.state = TopicList.ContentState.TOPICS_LIST
            notifyDataSetChanged()
        }
    }

    private class LoadingViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.user_list_row_loading, parent, false)
    )

    /**
     * Each row view holds a fixed set of tag views sized by maxTopicsPerRow. The shared click
     * listener is attached once, when the holder is created, not on every bind.
     */
    private inner class TopicRowViewHolder(maxTopicsPerRow: Int) : RecyclerView.ViewHolder(TopicRowView(this@TopicPickerActivity, maxTopicsPerRow)) {
        private val tagViews: List<TopicTagView> = (itemView as TopicRowView).topicTagViews
        init {
            tagViews.forEach {
                it.setOnClickListener(topicClickListener)
                it.touchScalingEnabled = true
            }
        }

        fun bindRow(topicRow: TopicList.TopicListItem.TopicRow) {
            val topics = topicRow.topics
            // Tags beyond the row's topic count are cleared and hidden, so a last row with two
            // topics shows two of its four tags. Showing a topic adds its id to shownTopicIds, and
            // the set ignores repeats when rows are rebound.
            tagViews.forEachIndexed { idx, tagView ->
                if (idx < topics.size) {
                    val topic = topics[idx]
                    viewModel.shownTopicIds.add(topic.remoteid)
                    tagView.tag = topic
                    tagView.setTopicText(topic.title)
                    tagView.isSelected = viewModel.selectedTopics.containsKey(topic.remoteid)
                    tagView.visibility = View.VISIBLE
                } else {
                    tagView.setText(null)
                    tagView.visibility = View.GONE
                }
            }
        }
    }

    /**
     * As a ViewModel it survives configuration changes, so selections and shown ids persist while
     * the activity is recreated.
     */
    class TopicPickerViewModel(private val branchProvider: BranchProvider) : ReaderStateViewModel() {
        val selectedTopics = HashMap<String, TopicInfo>()
        val shownTopicIds = HashSet<String>()

        val isFirstLaunch get() = branchProvider.isOpenedFirstLaunchViaBranch()

        fun getBranchData(context: Context): BranchDeepLinkProperties? {
            return branchProvider.getReferringParams(context)
        }

        /**
         * Builds a topic from the Branch referral's remoteId and sectionTitle, or returns null
         * when there is no referral data.
         */
        fun getBranchTopic(context: Context): TopicInfo? {
            getBranchData(context)?.let { branchProps ->

                return TopicInfo(
                    branchProps.remoteId,
                    branchProps.sectionTitle,
                    true
                )
            }

            return null
        }
    }

    companion object Launcher {
        /**
         * Minimum number of selected topics needed to enable Continue.
         */
        private const val MIN_TOPICS = 3
        /**
         * Number of topic tags per row.
         */
        private const val COLUMN_COUNT = 4

        fun start(context: Context) {
            val intent = Intent(context, TopicPickerActivity::class.java)
            context.startActivity(intent)
        }
    }
}
