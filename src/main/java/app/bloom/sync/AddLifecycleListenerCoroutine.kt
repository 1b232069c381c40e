package app.bloom.sync

import androidx.lifecycle.ProcessLifecycleOwner

/**
 * Registers on the process-wide lifecycle, so it tracks the whole app rather than one screen.
 */
internal suspend fun addLifecycleListenerCoroutine() {
    ProcessLifecycleOwner.get().lifecycle.apply {
        // Remove first so the observer is never registered twice
        removeObserver(lifecycleObserver())
        addObserver(lifecycleObserver())
    }
}
