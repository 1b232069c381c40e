package flipboard.io

import flipboard.service.DatabaseCallback
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * The sections stored for the current user in the "sections" table, read by remote id.
 */
object SectionStore {

    /**
     * The current user's stored section with this remote id, read from its row; null when there is
     * no user yet or no row has that remote id.
     */
    @JvmStatic
    fun findSection(remoteId: String): Section? {
        val uid = FlipboardManager.instance?.user?.uid ?: return null
        var found: Section? = null
        FlipboardManager.instance.runInTableTransaction("sections", object : DatabaseCallback() {
            override fun execute() {
                query("SELECT descriptor,sectionId,title,service,image,tocItem,id,pos,remoteId,private,unreadRemoteId,metaData FROM sections WHERE uid = ? AND remoteId = ?",
                        uid, remoteId)
                if (cursor.moveToNext()) {
                    found = Section.fromDatabase(this)
                }
            }
        })
        return found
    }
}
