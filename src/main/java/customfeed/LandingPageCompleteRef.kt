/*
 * Forwards a zero-argument call to the bound view model's onLandingPageComplete; the Unit result
 * is typed as Any?.
 */
package customfeed

import kotlin.jvm.internal.FunctionReferenceImpl

internal class LandingPageCompleteRef(receiver: CustomFeedViewModel) : FunctionReferenceImpl(
    0,
    receiver,
    CustomFeedViewModel::class.java,
    "onLandingPageComplete",
    "onLandingPageComplete()V",
    0
), () -> Any? {
    override operator fun invoke() {
        (this.receiver as CustomFeedViewModel).onLandingPageComplete()
    }
}
