/*
 * Turns the view model's onRankingSelected into a (BoardRanking) -> Any? function; invoke casts
 * the stored receiver back and passes the ranking through.
 */
package customfeed

import qd.BoardRanking

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RankingSelectedRef(receiver: CustomFeedViewModel) : FunctionReferenceImpl(
    1,
    receiver,
    CustomFeedViewModel::class.java,
    "onRankingSelected",
    "onRankingSelected(Lcom/flipboard/networking/flap/data/BoardRanking;)V",
    0
), (BoardRanking) -> Any? {
    override operator fun invoke(p0: BoardRanking) {
        (this.receiver as CustomFeedViewModel).onRankingSelected(p0)
    }
}
