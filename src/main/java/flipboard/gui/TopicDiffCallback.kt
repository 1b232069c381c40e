package flipboard.gui

import androidx.recyclerview.widget.DiffUtil
import flipboard.model.TopicInfo

/**
 * Callback indicating the difference in model objects after an update.
 *
 *
 * TopicDiffCallback implements DiffUtil.ItemCallback, which allows RecyclerView to determine
 * what cells of a list have changed, and make only the necessary update to those cells.
 */
class TopicDiffCallback : DiffUtil.ItemCallback<TopicInfo>() {

    /**
     * Called when comparing two TopicInfo objects to see if their identity is the same.
     *
     * @param oldItem - old Item to get the identity
     * @param newItem - new Item to get the identity
     * @return true if the items have the same identity
     */
    override fun areItemsTheSame(oldItem: TopicInfo, newItem: TopicInfo): Boolean {
        // Compares by reference, so an equal but newly created TopicInfo counts as a different
        // item and DiffUtil removes and reinserts it instead of rebinding.
        return oldItem === newItem
    }

    /**
     * Called to check whether two TopicInfo items have the same data; used by DiffUtil
     * to decide whether two objects contain the same data or whether the contents should
     * be visually updated.
     */
    override fun areContentsTheSame(oldItem: TopicInfo, newItem: TopicInfo): Boolean {
        // DiffUtil calls this only for pairs that passed areItemsTheSame, which here means the
        // same instance.
        return oldItem == newItem
    }
}
