package flipboard.jira.model

import flipboard.json.JsonObject2

/**
 * Jira's answer to a created issue: its id and its key (such as "FL-123").
 */
internal class IssueResponse(val id: String?, val key: String) : JsonObject2()
