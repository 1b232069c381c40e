/*
 * Hosts the view-history screen, with a ViewHistoryPresenter doing the work. start passes the
 * caller's nav source in an extra. onCreate builds the presenter from the history section, the
 * view model and that source, and the lifecycle methods forward active state and destruction to
 * it.
 */
package flipboard.history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import flipboard.activities.FlipboardActivity
import app.history.ViewHistoryViewModel

class ViewHistoryActivity : FlipboardActivity() {
    companion object {
        fun start(context: Context, navFrom: String) {
            val intent = Intent(context, ViewHistoryActivity::class.java)
            intent.putExtra("flipboard_nav_from", navFrom)
            context.startActivity(intent)
        }
    }

    private lateinit var viewHistoryPresenter: ViewHistoryPresenter

    /**
     * Created on first access and scoped to this activity through ViewModelProvider.
     */
    private val lazyViewModel: ViewHistoryViewModel by lazy { ViewModelProvider(this)[ViewHistoryViewModel::class.java] }
    private val viewModel: ViewHistoryViewModel
        get() {
            return lazyViewModel
        }

    override fun createViewModel(): ViewHistoryViewModel {
        return viewModel
    }

    override fun getScreenName(): String {
        return "view_history"
    }

    /**
     * While the presenter reports search as visible, back never reaches super, so the activity is
     * not finished by it.
     */
    override fun onBackPressed() {
        if (!viewHistoryPresenter.isSearchVisible()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra falls back to "unknown".
        val navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"

        viewHistoryPresenter = ViewHistoryPresenter(this, ViewHistoryHelper.getViewHistorySection(this), viewModel, navFrom)
        setContentView(viewHistoryPresenter.rootView)

        viewHistoryPresenter.onCreate(savedInstanceState)
        // The presenter is marked active right after creation; onResume then reports active again.
        viewHistoryPresenter.onActiveChanged(true, true)
    }

    override fun onDestroy() {
        super.onDestroy()

        viewHistoryPresenter.onDestroy()
    }

    override fun onPause() {
        super.onPause()

        viewHistoryPresenter.onActiveChanged(false, true)
    }

    override fun onResume() {
        super.onResume()

        viewHistoryPresenter.onActiveChanged(true, true)
    }
}
