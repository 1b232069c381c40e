/*
 * Records a source domain in the web-domain repository, which it reaches through a Hilt entry
 * point. The write runs in a coroutine tied to the activity's lifecycle, and a null domain does
 * nothing.
 */
package customfeed

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.flipboard.customFeed.WebdomainRepository
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.launch

class WebdomainHelper {
    companion object {
        fun addEvent(activity: AppCompatActivity, sourceDomain: String?) {
            sourceDomain?.let { domain ->
                activity.lifecycleScope.launch {
                    // Because lifecycleScope cancels this coroutine when the activity is
                    // destroyed, the domain may go unrecorded.
                    val repo = EntryPointAccessors.fromApplication(activity.applicationContext, RepositoryProvider::class.java).getRepository()
                    repo.addDomain(domain)
                }
            }
        }
    }

    /**
     * Looked up via EntryPointAccessors to reach the repository without constructor injection.
     */
    interface RepositoryProvider {
        fun getRepository(): WebdomainRepository
    }
}
