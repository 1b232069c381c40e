/*
 * Lifecycle observer that overrides nothing, so every DefaultLifecycleObserver callback keeps its
 * empty default.
 */
package customfeed

import androidx.lifecycle.DefaultLifecycleObserver

class NoOpLifecycleObserver internal constructor() : DefaultLifecycleObserver
