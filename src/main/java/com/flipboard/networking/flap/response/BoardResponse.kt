package com.flipboard.networking.flap.response

import com.flipboard.networking.flap.data.FlapResult
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import qd.BoardInfo

/**
 * Answer of the board calls; the boards come under "results".
 */
@Serializable
class BoardResponse : FlapResult() {
    @SerialName("results")
    var boards: List<Board> = emptyList()

    /**
     * One board of the answer; its JSON is the board object itself.
     */
    @Serializable
    @JvmInline
    value class Board(val boardInfo: BoardInfo)
}
