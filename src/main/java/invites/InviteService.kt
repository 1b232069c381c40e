package invites

import flipboard.model.Invite
import flipboard.model.invalidInvite

/**
 * The magazine contributor invites the feed delivered, kept by the id of the section they came
 * with. A section whose invite the server refused holds [invalidInvite], which carries the
 * failure message to show.
 */
class InviteService {
    private val invitesBySectionId = HashMap<String, Invite>()

    /** Keeps [invite] for the section, replacing an earlier one. */
    @Synchronized
    fun setInvite(sectionId: String?, invite: Invite) {
        if (sectionId != null) {
            invitesBySectionId[sectionId] = invite
        }
    }

    /** The invite kept for the section, or null when it has none. */
    @Synchronized
    fun getInvite(sectionId: String?): Invite? = sectionId?.let { invitesBySectionId[it] }

    /** Forgets the invite kept for the section, once it was accepted. */
    @Synchronized
    fun removeInvite(sectionId: String?) {
        if (sectionId != null) {
            invitesBySectionId.remove(sectionId)
        }
    }

    /** Drops every refused invite, once its failure has been shown. */
    @Synchronized
    fun clearInvalidInvites() {
        invitesBySectionId.values.removeAll { it === invalidInvite }
    }

    companion object {
        @JvmField
        val instance = InviteService()

        @JvmStatic
        fun getInstance(): InviteService = instance
    }
}
