/*
 * Default hooks for screens shown by ComposeBridgeActivity: each returns nothing or does nothing
 * unless overridden. The two transition methods pick fade animations on tablets and bottom-slide
 * animations elsewhere, holding the other screen still with R.anim.stay.
 */
package com.flipboard.composeBridge

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.lifecycle.LifecycleObserver
import flipboard.core.R

interface ComposePresenter {
    /**
     * Delegates to lifecycleObserver, so a presenter may override either name; overriding this one
     * bypasses lifecycleObserver.
     */
    fun getLifecycleObserver(): LifecycleObserver? = lifecycleObserver()
    /** The name some presenters give [getLifecycleObserver]. */
    fun lifecycleObserver(): LifecycleObserver? = null
    @Composable
    fun renderContent() = ContentView()
    /** The name some presenters give [renderContent]. */
    @Composable
    fun ContentView() {}
    fun needsEdgeToEdge() = false
    fun overrideEnterTransition(activity: Activity, isTablet: Boolean) {
        val resEnter = if (isTablet) R.anim.fade_in else R.anim.slide_in_from_bottom
        activity.overridePendingTransition(
            resEnter,
            R.anim.stay
        )
    }

    fun overrideExitTransition(activity: Activity, isTablet: Boolean) {
        val resExit = if (isTablet) R.anim.fade_out else R.anim.slide_out_to_bottom
        activity.overridePendingTransition(
            R.anim.stay,
            resExit
        )
    }
}
