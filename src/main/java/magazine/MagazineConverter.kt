package magazine

import com.flipboard.data.models.Magazine
import flipboard.io.MagazineTimestampStore

/**
 * Turns the user's magazines of the account model into the magazines the flip and notification
 * screens use.
 */
object MagazineConverter {

    /** Null for a magazine without a remote id or target, which those screens can't flip into. */
    fun toDataMagazine(magazine: flipboard.model.Magazine): Magazine? {
        val remoteId = magazine.remoteid ?: return null
        val target = magazine.magazineTarget ?: return null
        return Magazine(
            title = magazine.title ?: "",
            remoteId = remoteId,
            service = magazine.service ?: "",
            target = target,
            description = magazine.description ?: "",
            imageURL = magazine.imageURL,
            dateCreated = magazine.magazineDateCreated,
            lastVisited = MagazineTimestampStore.getLastTime(target),
            visibility = magazine.magazineVisibility?.toString() ?: "",
            category = magazine.magazineCategory,
            isDefault = magazine.magazineIsDefault,
            userId = magazine.author?.userid ?: "",
            exchange = magazine.exchange,
        )
    }
}
