package scheduling

import io.reactivex.rxjava3.core.Scheduler

/**
 * The scheduler for work that must stay off the main thread, such as network and disk requests.
 */
object Schedulers {
    @JvmStatic
    fun background(): Scheduler = io.reactivex.rxjava3.schedulers.Schedulers.io()
}
