/*
 * One-argument function that sends each new search bar string to the view model's
 * onSearchBarTextChanged, the same target SearchBarTextChangedRef uses.
 */
package customfeed

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SearchBarTextChangedAltRef(receiver: CustomFeedViewModel) : FunctionReferenceImpl(
    1,
    receiver,
    CustomFeedViewModel::class.java,
    "onSearchBarTextChanged",
    "onSearchBarTextChanged(Ljava/lang/String;)V",
    0
), (String) -> Any? {
    override operator fun invoke(p0: String) {
        (this.receiver as CustomFeedViewModel).onSearchBarTextChanged(p0)
    }
}
