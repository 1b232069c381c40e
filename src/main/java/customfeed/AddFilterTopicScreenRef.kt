/*
 * Bound callable that forwards a FilterType to the view model's goToAddFilterTopicScreen, for use
 * wherever a (FilterType) -> Any? is expected.
 */
package customfeed

import kotlin.jvm.internal.FunctionReferenceImpl

internal class AddFilterTopicScreenRef(receiver: CustomFeedViewModel) : FunctionReferenceImpl(
    1,
    receiver,
    CustomFeedViewModel::class.java,
    "goToAddFilterTopicScreen",
    "goToAddFilterTopicScreen(Lcom/flipboard/customFeed/FilterType;)V",
    0
), (FilterType) -> Any? {
    override operator fun invoke(p0: FilterType) {
        (this.receiver as CustomFeedViewModel).goToAddFilterTopicScreen(p0)
    }
}
