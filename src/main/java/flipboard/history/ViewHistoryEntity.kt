/*
 * Defines the view_history row and turns a viewed FeedItem into one. equals and hashCode cover all
 * seven stored fields, and the DiffUtil callback relies on them to tell whether a reloaded row
 * changed. fromFeedItem keeps only section, video and gallery items and stamps each with the
 * current time in whole seconds.
 */
package flipboard.history

import androidx.recyclerview.widget.DiffUtil
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import app.feed.AbstractVideoItem
import app.feed.ValidItem
import app.feed.GalleryItem
import app.feed.SectionItem
import flipboard.model.FeedItem
import flipboard.model.toValidItem

/**
 * ViewHistoryDatabase_Impl creates and validates indices with these same names and columns. The
 * time_viewed index serves the DAO's time filter and ordering.
 */
@Entity(tableName = "view_history", indices = [
    Index(value = ["time_viewed"], name = "date_index"),
    Index(value = ["item_type"], name = "type_index"),
])
class ViewHistoryEntity(
    @PrimaryKey
    @ColumnInfo(name = "id") val id: String,
    @ColumnInfo(name = "time_viewed") val timeViewedSeconds: Long,
    @ColumnInfo(name = "valid_item") val validItem: ValidItem<FeedItem>,
    @ColumnInfo(name = "title") val title: String?,
    @ColumnInfo(name = "publisher_name") val publisherName: String?,
    @ColumnInfo(name = "domain_name") val domainName: String?,
    @ColumnInfo(name = "item_type") val type: String
) {
    /**
     * Two rows are equal only if every field matches. The validItem comparison depends on
     * ValidItem's own equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ViewHistoryEntity) {
            return false
        }
        if (id != other.id) return false
        if (timeViewedSeconds != other.timeViewedSeconds) return false
        if (validItem != other.validItem) return false
        if (title != other.title) return false
        if (publisherName != other.publisherName) return false
        if (domainName != other.domainName) return false
        if (type != other.type) return false
        return true
    }

    /**
     * Combines the same seven fields as equals, using multiplier 31, with a null field adding 0,
     * so equal entities hash alike.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + timeViewedSeconds.hashCode()
        result = 31 * result + validItem.hashCode()
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (publisherName?.hashCode() ?: 0)
        result = 31 * result + (domainName?.hashCode() ?: 0)
        result = 31 * result + type.hashCode()
        return result
    }

    override fun toString(): String {
        return "ViewHistoryEntity(id=$id, timeViewedSeconds=$timeViewedSeconds, validItem=$validItem, title=$title, publisherName=$publisherName, domainName=$domainName, type=$type)"
    }

    companion object {
        val ITEM_CALLBACK = object : DiffUtil.ItemCallback<ViewHistoryEntity>() {
            // Rows with an equal id count as the same item, even when reloaded as new objects.
            override fun areItemsTheSame(oldItem: ViewHistoryEntity, newItem: ViewHistoryEntity) = oldItem.id == newItem.id

            // Contents match only when all fields are equal, so a newer time_viewed for the same
            // id makes DiffUtil treat the item as changed.
            override fun areContentsTheSame(
                oldItem: ViewHistoryEntity,
                newItem: ViewHistoryEntity
            ) = oldItem == newItem
        }

        /**
         * Returns null when toValidItem gives null or when the item is not a SectionItem,
         * AbstractVideoItem or GalleryItem. The id comes from the valid item, so viewing the same
         * item again yields the same primary key and the DAO insert replaces the old row. Integer
         * division drops the milliseconds; for example, 12_345 ms becomes 12 seconds.
         */
        fun fromFeedItem(feedItem: FeedItem): ViewHistoryEntity? {
            return feedItem.toValidItem(false)?.let {
                when (it) {
                    is SectionItem,
                    is AbstractVideoItem,
                    is GalleryItem -> it
                    else -> null
                }
            }?.let {
                ViewHistoryEntity(
                    id = it.id,
                    timeViewedSeconds = System.currentTimeMillis()/1000,
                    validItem = it,
                    title = ViewHistoryHelper.getValidItemId(it),
                    publisherName = ViewHistoryHelper.getValidItemLink(it),
                    domainName = it.sourceDomain,
                    type = it.type
                )
            }
        }

        /**
         * Returns the single shared ITEM_CALLBACK object rather than a new callback per call.
         */
        fun getItemCallback() = ITEM_CALLBACK
    }
}
