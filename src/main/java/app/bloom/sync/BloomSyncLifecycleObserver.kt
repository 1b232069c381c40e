/*
 * Toggles LRAtsManagerHelper's active flag with the owner's lifecycle: true from onStart and false
 * from onStop, each after the default callback runs.
 */
package app.bloom.sync

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class BloomSyncLifecycleObserver : DefaultLifecycleObserver {
    /**
     * Marks the helper inactive. onStart reverses this.
     */
    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        LRAtsManagerHelper.setActive(false)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        LRAtsManagerHelper.setActive(true)
    }
}
