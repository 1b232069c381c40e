package flipboard.jira

/**
 * Jira components an issue can be filed under, each with its project id and optional component id.
 */
internal enum class IssueComponent
constructor(
        val displayName: String,
        val projectId: String,
        val componentId: String?
) {
    // Every entry files into project 13570 except CONTENT, which uses another project and has no
    // component.
    CLIENT("Android client issue", "13570", "14752"),
    PLATFORM("General platform issue", "13570", "14748"),
    TOPIC("Topic issue", "13570", "14755"),
    AD("Bad Ad", "13570", "15202"),
    LOCALIZATION("Localization issue", "13570", "14931"),
    CONTENT("Content extraction issue", "10042", null),
    SUPPORT("Support issue", "13570", "14930")
}
