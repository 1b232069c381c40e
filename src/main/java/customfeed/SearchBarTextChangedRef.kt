/*
 * Passes search bar text to the bound view model's onSearchBarTextChanged; the declared arity of 1
 * matches invoke's single parameter.
 */
package customfeed

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SearchBarTextChangedRef(receiver: CustomFeedViewModel) : FunctionReferenceImpl(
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
