package holders

import activation.ActivationListener
import android.view.View
import android.view.ViewGroup

/**
 * Passes a page's or row's active state down to the views in it: the first view on each branch of
 * the tree that is an [ActivationListener] is told, and handles its own children.
 */
object FlipViewHolders {

    @JvmStatic
    fun setActive(view: View?, active: Boolean) {
        when (view) {
            is ActivationListener -> view.setActive(active)
            is ViewGroup -> for (i in 0 until view.childCount) setActive(view.getChildAt(i), active)
        }
    }

    @JvmStatic
    fun updateActive(view: View?, active: Boolean) = setActive(view, active)

    /** A view whose screen is shown or hidden becomes active or inactive with it. */
    @JvmStatic
    fun setVisible(view: View?, visible: Boolean) = setActive(view, visible)

    @JvmStatic
    fun setupView(view: View?, active: Boolean) = setActive(view, active)
}
