/*
 * Wraps an activity as a function that returns its ViewModelStore, read from the activity on each
 * call.
 */
package flipboard.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreGetter<A: ComponentActivity>(private val activity: A) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }

}
