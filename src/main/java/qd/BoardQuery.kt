package qd

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * How a query matches: any of the ids, none of them, or all of the grouped conditions.
 */
enum class FilterMatch {
    ANY,
    NONE,
    AND,
}

/**
 * What the ids of a condition name.
 */
enum class FilterScope {
    sections,
}

/**
 * A board's filter: either a condition over ids, or a group of queries joined by [match].
 */
sealed class BoardQuery {
    abstract val match: FilterMatch

    abstract fun toJson(): JsonElement

    data class Condition(override val match: FilterMatch, val scope: FilterScope, val ids: List<String>) : BoardQuery() {
        override fun toJson(): JsonElement = buildJsonObject {
            put("match", match.name)
            put("scope", scope.name)
            put("ids", buildJsonArray { ids.forEach { add(JsonPrimitive(it)) } })
        }
    }

    data class Group(override val match: FilterMatch, val queries: List<BoardQuery>) : BoardQuery() {
        override fun toJson(): JsonElement = buildJsonObject {
            put("match", match.name)
            put("group", buildJsonArray { queries.forEach { add(it.toJson()) } })
        }
    }

    companion object {
        fun condition(match: FilterMatch, scope: FilterScope, ids: List<String>): BoardQuery = Condition(match, scope, ids)

        fun group(match: FilterMatch, queries: List<BoardQuery>): BoardQuery = Group(match, queries)

        /**
         * Reads a query written by [toJson]; null when the JSON is not such a query.
         */
        fun fromJson(json: JsonElement?): BoardQuery? {
            val obj = json as? JsonObject ?: return null
            val match = obj["match"]?.jsonPrimitive?.content?.let { name -> FilterMatch.entries.firstOrNull { it.name == name } } ?: return null
            val group = obj["group"]
            if (group != null) {
                return Group(match, group.jsonArray.mapNotNull { fromJson(it) })
            }
            val scope = obj["scope"]?.jsonPrimitive?.content?.let { name -> FilterScope.entries.firstOrNull { it.name == name } } ?: FilterScope.sections
            val ids = obj["ids"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
            return Condition(match, scope, ids)
        }
    }
}
