package auth

import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.AsyncSubject

/**
 * State of the first launch: how the app was reached (kept until the first-launch event is sent)
 * and the flip.it link from the Play Store install referrer.
 */
object AuthManager {

    /** How the launch that leads to the first-launch event came about; cleared once sent. */
    var launchMethod: String? = null
    var launchSectionId: String? = null
    var launchReferUrl: String? = null
    var launchUrl: String? = null

    /**
     * The long form of the flip.it link the install came through. It gets at most one value and
     * then completes (or fails), and hands that value to whoever subscribes later on.
     */
    @JvmField
    val flipItRedirect: AsyncSubject<LengthenURLResponse> = AsyncSubject.create()

    /** The install referral for the first-launch cover, as [flipItRedirect] delivers it. */
    val referralResponses: Observable<LengthenURLResponse>
        get() = flipItRedirect.hide()

    /** Whether a user state is loaded, so the first launch can go straight on to login. */
    fun isLoggedIn(): Boolean = FlipboardManager.instance.user.isLoggedIn
}
