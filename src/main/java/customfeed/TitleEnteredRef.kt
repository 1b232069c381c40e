/*
 * No-argument function that calls onTitleEntered on the bound view model.
 */
package customfeed

import kotlin.jvm.internal.FunctionReferenceImpl

internal class TitleEnteredRef(receiver: CustomFeedViewModel) : FunctionReferenceImpl(
    0,
    receiver,
    CustomFeedViewModel::class.java,
    "onTitleEntered",
    "onTitleEntered()V",
    0
), () -> Any? {
    override operator fun invoke() {
        (this.receiver as CustomFeedViewModel).onTitleEntered()
    }
}
