package flipboard.notifications

import android.content.Context
import androidx.core.app.NotificationManagerCompat

object NotificationHelper {
    /** Removes the app's notification with this id, if it is still showing. */
    @JvmStatic
    fun cancel(context: Context, id: Int) {
        NotificationManagerCompat.from(context).cancel(id)
    }
}
