/*
 * Hosts several Compose screens in one activity: the intent carries a PresenterType, onCreate
 * turns it into a ComposePresenter through that type's factory, and the presenter then supplies
 * the lifecycle observer, enter transition, content and keyboard insets. The presenter sits in a
 * lateinit field that onDestroy and finish read. Both check that it is initialized first, because
 * a factory may return null and the activity then finishes without one.
 */
package com.flipboard.composeBridge

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import commentary.CommentaryPresenter
import app.gallenex.GalleNexPresenter
import customfeed.CustomFeedPresenter
import customfeed.CustomFeedTuningPresenter
import com.flipboard.flip.ItemFlipPresenter
import flipboard.service.FlipboardManager
import javax.inject.Inject
import util.insetForKeyboard

open class ComposeBridgeActivity : ComposeBridgeInjectBase() {
    companion object {
        fun createIntent(
            context: Context,
            presenterType: PresenterType
        ) = Intent(context, ComposeBridgeActivity::class.java).apply {
            presenterTypeExtra = presenterType
        }

        // The presenter type travels in the intent as the enum ordinal.
        private var Intent.presenterTypeExtra: PresenterType
            get() = requireNotNull(PresenterType.entries.getOrNull(getIntExtra("extra_presenter_type", -1)))
            set(value) {
                // Storing the ordinal ties the extra to the enum's declaration order, so
                // reordering PresenterType changes which screen an existing intent opens. A
                // missing extra reads as -1, getOrNull gives null and requireNotNull throws.
                putExtra("extra_presenter_type", value.ordinal)
            }
    }

    @Inject
    lateinit var flipboardManager: FlipboardManager

    private lateinit var presenter: ComposePresenter
    private lateinit var presenterType: PresenterType

    /**
     * Open so that a subclass can choose the screen another way than from the extra.
     */
    protected open fun getPresenterTypeFromIntent(intent: Intent): PresenterType = intent.presenterTypeExtra

    override fun getComposeBridgeTag() : String {
        // For example, CustomFeedsTuning gives the tag "compose_bridge_customfeedstuning".
        val name = presenterType.name.lowercase()
        return "compose_bridge_$name"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val presenterType = getPresenterTypeFromIntent(intent)
        // Kept in a field because getComposeBridgeTag reads it.
        this.presenterType = presenterType
        when (presenterType) {
            PresenterType.Commentary -> CommentaryPresenter.create(this, intent)
            PresenterType.CustomFeeds -> CustomFeedPresenter.createFromIntent(this, intent)
            PresenterType.CustomFeedsTuning -> CustomFeedTuningPresenter.fromIntent(this, intent)
            PresenterType.MagazineCreateOrEdit -> GalleNexPresenter.createPresenter(this, intent)
            PresenterType.ItemFlip -> ItemFlipPresenter.fromIntent(this, intent)
        }?.apply {
            // The steps below run only for a non-null presenter; a null from the factory falls
            // through to run and finishes the activity.
            presenter = this
            getLifecycleObserver()?.let { lifecycle.addObserver(it) }
            overrideEnterTransition(this@ComposeBridgeActivity, flipboardManager.isTablet())
            setContent {
                renderContent()
            }
            // Only presenters that opt in get insetForKeyboard applied to the content view.
            if (needsEdgeToEdge()) {
                this@ComposeBridgeActivity.insetForKeyboard(contentView)
            }
        } ?: run {
            finish()
        }
    }

    override fun onDestroy() {
        if (::presenter.isInitialized) {
            presenter.let {
                // Asks the presenter for its observer again and removes it from the lifecycle;
                // when it returns null, the let block is left without removing anything.
                lifecycle.removeObserver(it.getLifecycleObserver() ?: return@let)
            }
        }
        super.onDestroy()
    }

    override fun finish() {
        super.finish()
        // No presenter is set when onCreate could not create one.
        if (::presenter.isInitialized) {
            // Runs after super.finish so that the presenter's exit animation is the one applied to
            // this finish.
            presenter.overrideExitTransition(this, flipboardManager.isTablet())
        }
    }
}
