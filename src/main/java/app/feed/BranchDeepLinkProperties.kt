/*
 * Converts BranchProperties into a deep-link value whose required fields are non-null, and returns
 * null when any of them is missing.
 */
package app.feed

import com.flipboard.data.models.BranchProperties

data class BranchDeepLinkProperties(
    val remoteId: String,
    val sectionTitle: String,
    val userFromSectionId: String,
    val userFromId: String,
    val userName: String,
    val userImageUrl: String?,
    val desktopUrl: String? = null,
){
    companion object {
        fun from(properties: BranchProperties): BranchDeepLinkProperties? = properties.fromBranchProperties()

        fun BranchProperties.fromBranchProperties(): BranchDeepLinkProperties? {
            // Each required field uses an elvis return, so a null remoteId, sectionTitle,
            // userFromSectionId, userFromId or userName makes the whole result null. desktopUrl is
            // never set here and keeps its null default.
            return BranchDeepLinkProperties(
                remoteId = remoteId ?: return null,
                sectionTitle = sectionTitle ?: return null,
                userFromSectionId = userFromSectionId ?: return null,
                userFromId = userFromId ?: return null,
                userName = userName ?: return null,
                userImageUrl = userImageUrl,
            )
        }
    }
}
