/*
 * Issue types, each pairing a display label with a string id.
 */
package flipboard.jira

internal enum class IssueType
constructor(val displayName: String, val id: String) {
    BUG("Bug", "1"),
    FEATURE("Feature", "2"),
    TASK("Task", "3")
}
