/*
 * Two-argument function that forwards a FilterSource and a Boolean, in that order, to the view
 * model's setFilterSelected.
 */
package customfeed

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetFilterSelectedRef(receiver: CustomFeedViewModel) : FunctionReferenceImpl(
    2,
    receiver,
    CustomFeedViewModel::class.java,
    "setFilterSelected",
    "setFilterSelected(Lcom/flipboard/customFeed/FilterSource;Z)V",
    0
), (FilterSource, Boolean) -> Any? {
    override operator fun invoke(p0: FilterSource, p1: Boolean) {
        (this.receiver as CustomFeedViewModel).setFilterSelected(p0, p1)
    }
}
