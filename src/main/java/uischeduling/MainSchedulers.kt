package uischeduling

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Scheduler

/**
 * The scheduler of the main (UI) thread.
 */
object MainSchedulers {
    @JvmStatic
    fun mainThread(): Scheduler = AndroidSchedulers.mainThread()
}
