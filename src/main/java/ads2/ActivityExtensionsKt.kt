/*
 * Gives a View several equivalent ways to reach its hosting FlipboardActivity. Each resolves the
 * view's context through findActivityContext and casts the result, which throws if the activity is
 * not a FlipboardActivity.
 */
package ads2

import android.view.View
import flipboard.activities.FlipboardActivity
import text.findActivityContext

val View.activity: FlipboardActivity
    get() = this.context.findActivityContext() as FlipboardActivity

@JvmName("flipboardActivityOf")
fun View.getFlipboardActivity(): FlipboardActivity = activity

fun getFlipboardActivity(view: View): FlipboardActivity = view.activity

val View.flipboardActivity: FlipboardActivity
    @JvmName("flipboardActivityOfView") get() = activity
