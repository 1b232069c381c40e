/*
 * On animation end, removes itself from the animator, then, locked on the view, has the view's
 * adapter unbind it, resets the view and binds it again; skipped without an adapter.
 */
package flipboard.flip

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator

class AnimationEndListener(private val animator: ObjectAnimator, private val view: FlipView) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        animator.removeListener(this)
        val piece = view.flipAdapter
        if (piece != null) {
            synchronized(view) {
                piece.unbind(view)
                view.reset()
                piece.bind(view)
            }
        }
    }
}
