package qd

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The order of a board's items: personalized for the user, or newest first ("age").
 */
@Serializable
enum class BoardRanking {
    personalized,
    age,
}

/**
 * What a section of a board is to the board: a content source, or a filter.
 */
@Serializable
enum class SourceKind {
    source,
    filter,
}

/**
 * One section of a board as the server sends it.
 */
@Serializable
data class BoardSource(
    @SerialName("remoteid")
    val remoteId: String = "",
    val title: String? = null,
    val description: String? = null,
    val feedType: String? = null,
    val service: String? = null,
    val imageURL: String? = null,
    val kind: SourceKind = SourceKind.source,
)

/**
 * A user's board (custom feed) as the board calls return it.
 */
@Serializable
data class BoardInfo(
    val boardId: String = "",
    val version: Int = 0,
    @SerialName("remoteid")
    val remoteId: String = "",
    val title: String? = null,
    val description: String? = null,
    val ranking: BoardRanking = BoardRanking.personalized,
    @SerialName("subsections")
    val sources: List<BoardSource> = emptyList(),
    val filter: JsonElement? = null,
)
