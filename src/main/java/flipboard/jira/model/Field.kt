package flipboard.jira.model

import flipboard.json.JsonObject2

/**
 * A reference to a Jira object (project, component, issue type, user) by its id.
 */
internal data class Field(val id: String) : JsonObject2()
