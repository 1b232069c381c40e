/*
 * Jira user with account id, display name and avatar URLs keyed by size, such as "48x48".
 */
package flipboard.jira.model

import flipboard.json.JsonObject2
import kotlin.collections.emptyMap

internal class User(val accountId: String,
              val displayName: String,
              val avatarUrls: Map<String, String> = emptyMap())
    : JsonObject2() {
    companion object {
        const val AVATAR_SIZE_PX = 48
        const val AVATAR_URL_KEY_48x48 = "48x48"
    }
}
