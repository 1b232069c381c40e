/*
 * Calls onSetFilterComplete on the view model given at construction each time this no-argument
 * function is invoked.
 */
package customfeed

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetFilterCompleteRef(receiver: CustomFeedViewModel) : FunctionReferenceImpl(
    0,
    receiver,
    CustomFeedViewModel::class.java,
    "onSetFilterComplete",
    "onSetFilterComplete()V",
    0
), () -> Any? {
    override operator fun invoke() {
        (this.receiver as CustomFeedViewModel).onSetFilterComplete()
    }
}
