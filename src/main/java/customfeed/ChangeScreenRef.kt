/*
 * Adapts the view model's onChangeScreen into a (CustomFeedPage) -> Any? value, and each call
 * forwards the page unchanged to the bound receiver.
 */
package customfeed

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ChangeScreenRef(receiver: CustomFeedViewModel) : FunctionReferenceImpl(
    1,
    receiver,
    CustomFeedViewModel::class.java,
    "onChangeScreen",
    "onChangeScreen(Lcom/flipboard/customFeed/CustomFeedPage;)V",
    0
), (CustomFeedPage) -> Any? {
    override operator fun invoke(p0: CustomFeedPage) {
        (this.receiver as CustomFeedViewModel).onChangeScreen(p0)
    }
}
