/*
 * Zero-argument function object that calls clearSearchBarText on the view model it was built with;
 * the declared arity of 0 matches invoke.
 */
package customfeed

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ClearSearchBarTextRef(receiver: CustomFeedViewModel) : FunctionReferenceImpl(
    0,
    receiver,
    CustomFeedViewModel::class.java,
    "clearSearchBarText",
    "clearSearchBarText()V",
    0
), () -> Any? {
    override operator fun invoke() {
        (this.receiver as CustomFeedViewModel).clearSearchBarText()
    }
}
