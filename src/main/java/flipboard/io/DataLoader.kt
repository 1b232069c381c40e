package flipboard.io

import flipboard.service.AccountManager
import flipboard.service.FlipboardManager
import flipboard.service.UserData
import io.reactivex.rxjava3.core.Observable

/**
 * Loads the data of the user who just signed in from the server: the user info (profile,
 * services, magazines and statistics) goes into the current user.
 */
object DataLoader {
    /** Emits the current user once its info is loaded; fails when it could not be loaded. */
    fun load(): Observable<UserData> = Observable.create { emitter ->
        val user = FlipboardManager.instance.user
        user.refreshUserInfo(object : AccountManager.Callback<Any?> {
            override fun onSuccess(result: Any?) {
                emitter.onNext(user)
                emitter.onComplete()
            }

            override fun onError(errorReason: String?) {
                emitter.onError(IllegalStateException("user info not loaded: $errorReason"))
            }
        })
    }
}
