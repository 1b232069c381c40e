package flipboard.service

/**
 * Brings the user's copy of the section [remoteId] up to date with the server: its section is
 * looked up (or created) in the user's data and its feed fetched.
 */
class SectionSyncRequest(private val user: UserData, private val remoteId: String) : Runnable {
    override fun run() {
        val section = user.getOrCreateSection(remoteId) ?: return
        FeedUpdater.refreshSection(section, wasAutoRefresh = true, isNgl = false)
    }
}
