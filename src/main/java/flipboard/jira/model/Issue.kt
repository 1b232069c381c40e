package flipboard.jira.model

import flipboard.json.JsonObject2

/**
 * A Jira issue as it is created and read: its fields.
 */
internal class Issue(val fields: IssueFields) : JsonObject2()
