/*
 * Jira attachment entry; the JSON "content" field is read into jsonUrl.
 */
package flipboard.jira.model

import flipboard.json.JsonObject2
import com.google.gson.annotations.SerializedName

internal data class Attachment(
    val filename: String?,
    @SerializedName("content") val jsonUrl: String?
) : JsonObject2()
