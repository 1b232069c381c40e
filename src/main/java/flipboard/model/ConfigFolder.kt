package flipboard.model

/**
 * A folder (group) of the content guide, holding its sections.
 */
class ConfigFolder(
    val groupid: String = "",
    val title: String = "",
    val sections: List<ConfigSection> = emptyList()
) {
    fun isGroup(groupId: String): Boolean {
        return groupid == groupId
    }
}
