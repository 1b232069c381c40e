/*
 * Forwards each title string to the bound view model's onTitleChanged; invoke returns Unit through
 * the Any? function type.
 */
package customfeed

import kotlin.jvm.internal.FunctionReferenceImpl

internal class TitleChangedRef(receiver: CustomFeedViewModel) : FunctionReferenceImpl(
    1,
    receiver,
    CustomFeedViewModel::class.java,
    "onTitleChanged",
    "onTitleChanged(Ljava/lang/String;)V",
    0
), (String) -> Any? {
    override operator fun invoke(p0: String) {
        (this.receiver as CustomFeedViewModel).onTitleChanged(p0)
    }
}
