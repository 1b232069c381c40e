/*
 * Copies the launch fields from BranchProperties into a value object. Unlike the deep-link
 * conversion it never returns null, and remoteId and referringLink stay nullable.
 */
package app.feed

import com.flipboard.data.models.BranchProperties

data class BranchLaunchProperties(
    val remoteId: String?,
    val clickedBranchLink: Boolean,
    val referringLink: String?
) {
    companion object {
        fun from(properties: BranchProperties): BranchLaunchProperties = properties.fromBranchProperties()

        fun BranchProperties.fromBranchProperties(): BranchLaunchProperties {
            return BranchLaunchProperties(remoteId, clickedBranchLink, referringLink)
        }
    }
}
