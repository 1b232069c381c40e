/*
 * Field set of a Jira issue; attachments maps to the singular "attachment" key and is null unless
 * given.
 */
package flipboard.jira.model

import flipboard.json.JsonObject2
import com.google.gson.annotations.SerializedName

internal class IssueFields(
    val project: Field,
    val components: List<Field>?,
    val labels: List<String>?,
    val issuetype: Field,
    val reporter: Field,
    val summary: String,
    val description: String,
    @SerializedName("attachment") val attachments: List<Attachment>? = null
) : JsonObject2()
