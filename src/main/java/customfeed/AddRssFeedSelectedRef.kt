/*
 * Wraps a view model as a one-argument function that passes its string on to onAddRssFeedSelected
 * and returns Unit.
 */
package customfeed

import kotlin.jvm.internal.FunctionReferenceImpl

internal class AddRssFeedSelectedRef(receiver: CustomFeedViewModel) : FunctionReferenceImpl(
    1,
    receiver,
    CustomFeedViewModel::class.java,
    "onAddRssFeedSelected",
    "onAddRssFeedSelected(Ljava/lang/String;)V",
    0
), (String) -> Any? {
    override operator fun invoke(p0: String) {
        (this.receiver as CustomFeedViewModel).onAddRssFeedSelected(p0)
    }
}
