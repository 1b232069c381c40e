/*
 * Clears the bound view model's search bar text when invoked with no arguments, calling the same
 * member as ClearSearchBarTextRef.
 */
package customfeed

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SearchBarClearRef(receiver: CustomFeedViewModel) : FunctionReferenceImpl(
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
