/*
 * Shows a Compose screen for tuning a custom feed, built from an intent that carries a section and
 * a feed item. The companion writes these extras when starting the bridge activity and reads them
 * back in fromIntent. renderContent collects the view model's state and filters and triggers one
 * load. It forwards filter changes, retry and done to the view model. It finishes the activity on
 * cancel, on back, or once the state becomes UpdateFeedComplete.
 */
package customfeed

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.DefaultLifecycleObserver
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.ComposePresenter
import com.flipboard.composeBridge.PresenterType
import flipboard.model.FeedItem
import flipboard.service.Section
import extras.IntentExtras

class CustomFeedTuningPresenter(
    private val activity: ComponentActivity,
    private val section: Section,
    private val item: FeedItem,
) : ComposePresenter {
    /**
     * Scoped to the activity through viewModels(), so the state outlives recompositions and
     * configuration changes.
     */
    private val viewModel: CustomFeedTuningViewModel by activity.viewModels()

    companion object {
        fun fromIntent(activity: ComponentActivity, intent: Intent): CustomFeedTuningPresenter? {
            // Yields null if either the item or the section extra is absent; the inner return
            // leaves fromIntent itself, not just the lambda.
            return IntentExtras.getItem(intent)?.let { item ->
                val section = IntentExtras.getSection(intent) ?: return null
                CustomFeedTuningPresenter(activity, section, item)
            }
        }

        private fun createIntent(context: Context, item: FeedItem, section: Section, navFrom: String) =
            ComposeBridgeActivity.createIntent(context, PresenterType.CustomFeedsTuning).apply {
                IntentExtras.putSection(this, section)
                IntentExtras.putItem(this, item)
                IntentExtras.putNavFrom(this, navFrom)
            }

        fun start(context: Context, item: FeedItem, section: Section, navFrom: String) {
            context.startActivity(createIntent(context, item, section, navFrom))
        }

        // Same as start.
        fun show(context: Context, item: FeedItem, section: Section, navFrom: String) = start(context, item, section, navFrom)
    }

    override fun getLifecycleObserver(): DefaultLifecycleObserver {
        // No observers for this presenter.
        return NoOpLifecycleObserver()
    }

    /**
     * DefaultLifecycleObserver callbacks all have empty default bodies, so this reacts to nothing.
     */
    class NoOpLifecycleObserver: DefaultLifecycleObserver

    @Composable
    override fun renderContent() {
        val state = viewModel.uiState.collectAsState()
        val selectedFilters = viewModel.filterSources.collectAsState()

        // Keyed on Unit, so loading runs once when the screen enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            viewModel.load(item, section)
        }

        TuneCustomFeedScreen(
            state = state.value,
            selectedFilters = selectedFilters.value,
            onFilterSelectionChanged = { filter, isSelected -> viewModel.setFilterSelected(filter, isSelected)},
            onRetry = {
                viewModel.load(item, section)
            },
            onCancel = { activity.finish() },
            updateFeed = {
                viewModel.onDoneClicked()
            }
        )

        val result = state.value
        if (result == TuneCustomFeedState.UpdateFeedComplete) {
            // Finishing runs as an effect rather than during composition, and only once while the
            // state stays complete.
            LaunchedEffect(Unit) {
                activity.finish()
            }
        }

        // Back closes the screen directly, the same as cancel.
        BackHandler {
            activity.finish()
        }
    }
}
