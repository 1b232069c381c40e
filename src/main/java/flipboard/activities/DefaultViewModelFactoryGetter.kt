/*
 * Wraps an activity as a function that returns its default ViewModelProvider.Factory each time it
 * is invoked.
 */
package flipboard.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultViewModelFactoryGetter<A : ComponentActivity>(private val activity: A) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
