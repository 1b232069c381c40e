package app.bloom.sync

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class BloomSyncLifecycleObserver : DefaultLifecycleObserver {
    /**
     * Marks the helper inactive. U reverses this.
     */
    override fun L(owner: LifecycleOwner) {
        super.L(owner)
        LRAtsManagerHelper.setActive(false)
    }

    override fun U(owner: LifecycleOwner) {
        super.U(owner)
        LRAtsManagerHelper.setActive(true)
    }
}
