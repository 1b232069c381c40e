/*
 * Binds onLandingPageExpandableSectionClick to one view model, so callers can pass a
 * LandingPageExpandableSections value to a plain function type that forwards it there.
 */
package customfeed

import kotlin.jvm.internal.FunctionReferenceImpl

internal class LandingPageSectionClickRef(receiver: CustomFeedViewModel) : FunctionReferenceImpl(
    1,
    receiver,
    CustomFeedViewModel::class.java,
    "onLandingPageExpandableSectionClick",
    "onLandingPageExpandableSectionClick(Lcom/flipboard/customFeed/LandingPageExpandableSections;)V",
    0
), (LandingPageExpandableSections) -> Any? {
    override operator fun invoke(p0: LandingPageExpandableSections) {
        (this.receiver as CustomFeedViewModel).onLandingPageExpandableSectionClick(p0)
    }
}
