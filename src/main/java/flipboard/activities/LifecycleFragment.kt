/*
 * Republishes this fragment's lifecycle callbacks as events on an RxJava stream, so subscribers
 * can tie work to the fragment's life. Each callback override pushes the matching event into one
 * BehaviorSubject. Attach, create, start and create-view are emitted after the super call; stop,
 * destroy-view, destroy and detach are emitted before it. The class also routes options-menu
 * clicks from a toolbar and marks intents it launches.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import com.trello.rxlifecycle4.android.FragmentEvent as FragmentLifecycleEvent
import rxutils.LifecycleEventSource
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.core.Observable

/**
 * A [Fragment] that implements [LifecycleEventSource].
 */
open class LifecycleFragment : Fragment(), LifecycleEventSource {
    /**
     * A BehaviorSubject replays the latest event to each new subscriber, so a late subscriber
     * still learns the current lifecycle state.
     */
    private val lifecycleSubject = BehaviorSubject.create<FragmentLifecycleEvent>()
    private var detached: Boolean = false

    private fun onMenuItemSelected(item: MenuItem): Boolean {
        return onOptionsItemSelected(item)
    }

    /**
     * Returns exactly the same value as flipboardActivity.
     */
    val hostActivity: FlipboardActivity?
        get() = flipboardActivity

    /**
     * Null when the fragment has no activity; the cast throws if the host is not a
     * FlipboardActivity.
     */
    val flipboardActivity: FlipboardActivity?
        get() = activity as FlipboardActivity?

    override fun lifecycle(): Observable<FragmentLifecycleEvent> {
        // hide() lets callers observe events but not emit them into the subject.
        return lifecycleSubject.hide()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        detached = false
        lifecycleSubject.onNext(FragmentLifecycleEvent.ATTACH)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleSubject.onNext(FragmentLifecycleEvent.CREATE)
    }

    override fun onDestroy() {
        lifecycleSubject.onNext(FragmentLifecycleEvent.DESTROY)
        super.onDestroy()
    }

    override fun onDestroyView() {
        lifecycleSubject.onNext(FragmentLifecycleEvent.DESTROY_VIEW)
        super.onDestroyView()
    }

    override fun onDetach() {
        detached = true
        lifecycleSubject.onNext(FragmentLifecycleEvent.DETACH)
        super.onDetach()
    }

    override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(FragmentLifecycleEvent.START)
    }

    override fun onStop() {
        lifecycleSubject.onNext(FragmentLifecycleEvent.STOP)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleSubject.onNext(FragmentLifecycleEvent.CREATE_VIEW)
        // Prefers a toolbar inside this fragment's own view and otherwise uses the activity's
        // toolbar2. Menu clicks go to onOptionsItemSelected; without either toolbar, nothing is
        // hooked up.
        if (hasOptionsMenu()) {
            val toolbar: FLToolbar?
            toolbar = view.findViewById(R.id.toolbar)
                    ?: flipboardActivity?.toolbar2
            toolbar?.addMenuItemClickListener { item -> onMenuItemSelected(item) }
        }
    }

    override fun startActivity(intent: Intent) {
        // The extra is added only when it is absent, so a value the caller already set, even
        // false, is kept.
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivity(intent)
    }
}
