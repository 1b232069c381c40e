/*
 * Shows the user's muted source domains and authors in one list and lets each row be toggled
 * between muted and unmuted. onCreate reads the user state and builds the adapter, whose init
 * block turns the muted domains and authors into items and submits domains first, then authors. A
 * toggle flips the flag on the item object itself, which is the same instance held in the
 * adapter's per-kind lists, so the list is never resubmitted. When the activity is finishing,
 * onPause passes every unchecked author and domain to the unmute calls, and an empty list shows
 * the empty-state view.
 */
package flipboard.activities

import flipboard.service.FlipboardManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.PopoverWindow
import flipboard.gui.section.AttributionBadgeView
import flipboard.model.UserState
import app.prefs.ViewUtils
import ads2.TextLinkifier

class MuteActivity : FlipboardActivity() {

    private lateinit var state: UserState.State
    private lateinit var muteAdapter: MuteAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skips all setup when the activity is already finishing after the base onCreate.
        if (isFinishing) return
        state = FlipboardManager.getInstance().getUser().state
        setContentView(R.layout.activity_mute)
        toolbar.setTitle(getText(R.string.settings_muted_authors_title))
        val emptyView: View = bindEmptyView()
        // Stays hidden until the adapter's first list commit reports whether the list is empty.
        emptyView.visibility = View.GONE
        // The callback gets true for an empty list, which shows the empty view; the adapter
        // submits its list while being constructed, so this fires straight away.
        muteAdapter = MuteAdapter { enabled -> applyVisibility(emptyView, enabled) }
        val recyclerView = findViewById<RecyclerView>(R.id.mute_list)
        recyclerView.adapter = muteAdapter
    }

    private fun bindEmptyView(): View {
        val emptyTitle = findViewById<TextView>(R.id.mute_list_empty_title)
        emptyTitle.setText(R.string.mute_list_empty_title)

        val emptyMessage: TextView = findViewById(R.id.mute_list_empty_message)
        val iconView = ViewUtils.getDrawable(this, R.drawable.ic_more_vert)
        // Tints the ic_more_vert drawable with the theme's textPrimary colour before it is handed
        // to the message text along with the '⋮' character.
        val tintedIcon = ViewUtils.tintDrawable(iconView, ViewUtils.getThemeColor(this, R.attr.textPrimary))
        TextLinkifier.setTextWithIcon(
            emptyMessage,
            getString(R.string.mute_list_empty_message),
            tintedIcon,
            '⋮'
        )
        findViewById<View>(R.id.mute_list_empty_info).setOnClickListener { view ->
            showEmptyTooltip(this, view)
        }

        // Returns the root container so the whole empty state is shown or hidden as one view.
        return findViewById<View>(R.id.mute_list_empty_root)
    }

    override fun onPause() {
        super.onPause()
        // Saves only when leaving for good, not on a pause where another activity merely covers
        // this one.
        if (isFinishing) {
            saveMutedChanges()
        }
    }

    /**
     * Collects unchecked items per kind and makes at most one unmute call per kind; takeIf skips a
     * kind with nothing unchecked. For example, three muted authors with one toggled off give a
     * one-element list to unmuteAuthors.
     */
    private fun saveMutedChanges() {
        // Items toggled off in the list are the ones the user unmuted
        muteAdapter.mutedAuthorItems
            .filterNot { it.isChecked }
            .map { it.author }
            .takeIf { it.isNotEmpty() }
            ?.also { FlipboardManager.getInstance().unmuteAuthors(it) }

        // Domains are unmuted by their name string, the only value a domain item holds.
        muteAdapter.mutedDomainItems
            .filterNot { it.isChecked }
            .map { it.getName() }
            .takeIf { it.isNotEmpty() }
            ?.also { FlipboardManager.getInstance().unmuteSourceDomains(it) }
        // RESULT_OK is set whether or not anything was unmuted.
        setResult(RESULT_OK)
    }

    override fun getScreenName(): String = "mute"

    /**
     * checked starts true, meaning the entry is still muted; name and checked are what the
     * DiffUtil callback compares.
     */
    private abstract class MuteItem(private val name: String, val service: String? = null, private var checked: Boolean = true) {
        val isChecked: Boolean get() = checked
        fun getName(): String = name

        fun setChecked(checked: Boolean) {
            this.checked = checked
        }

    }

    /**
     * Shows the display name, else the username, else an empty string, and keeps the service name
     * to choose the avatar icon.
     */
    private inner class MutedAuthorItem(val author: UserState.MutedAuthor) : MuteItem(
        author.authorDisplayName ?: author.authorUsername ?: "",
        author.serviceName
    )

    private inner class MutedDomainItem(name: String) : MuteItem(name)

    /**
     * Items count as the same when their names match, even if one is a domain and the other an
     * author; contents match when the checked flags do.
     */
    private inner class MuteAdapter(private val onListUpdated: (Boolean) -> Unit): ListAdapter<MuteItem, MuteViewHolder>(object : DiffUtil.ItemCallback<MuteItem>() {
        override fun areItemsTheSame(oldItem: MuteItem, newItem: MuteItem): Boolean {
            return oldItem.getName() == newItem.getName()
        }

        override fun areContentsTheSame(oldItem: MuteItem, newItem: MuteItem): Boolean {
            return oldItem.isChecked == newItem.isChecked
        }
    }) {
        // Declared above init so both lists exist before init fills them; they hold the same
        // objects as the submitted list, so row toggles reach saveMutedChanges.
        val mutedAuthorItems = mutableListOf<MutedAuthorItem>()

        val mutedDomainItems = mutableListOf<MutedDomainItem>()

        override fun onCurrentListChanged(previousList: MutableList<MuteItem>, currentList: MutableList<MuteItem>) {
            super.onCurrentListChanged(previousList, currentList)
            // Runs after every commit, including the first one made from init.
            onListUpdated(currentList.isEmpty())
        }

        init {
            state.data?.mutedSourceDomains?.let { domains ->
                mutedDomainItems.addAll(domains.map { MutedDomainItem(it) })
            }
            state.data?.mutedAuthors?.let { authors ->
                mutedAuthorItems.addAll(authors.map { MutedAuthorItem(it) })
            }
            submitList(mutedDomainItems + mutedAuthorItems)
        }

        override fun onBindViewHolder(holder: MuteViewHolder, position: Int) {
            val item = getItem(position)
            // Each branch sets the avatar container's visibility and the click listener, because a
            // recycled holder keeps whatever the previous item left.
            if (item is MutedAuthorItem) {
                with(holder) {
                    avatarContainer.visibility = View.VISIBLE
                    // The service value "activity" selects the fediverse icon tinted with
                    // textPrimary; any other value, null included, gets the logo with its tint
                    // cleared so a recycled view drops an earlier tint.
                    if (item.service == "activity") {
                        avatarView.setImageResource(R.drawable.ic_service_fediverse)
                        ViewUtils.setImageTint(avatarView, ViewUtils.getThemeColor(this@MuteActivity, R.attr.textPrimary))
                    } else {
                        avatarView.setImageResource(R.drawable.ic_logo)
                        ViewUtils.setImageTint(avatarView, null)
                    }
                    nameView.text = item.getName()
                    updateMuteState(item.isChecked)
                    muteButton.setOnClickListener { toggleAuthor(item, holder, it) }
                }
            } else if (item is MutedDomainItem) {
                with(holder) {
                    avatarContainer.visibility = View.GONE
                    nameView.text = item.getName()
                    updateMuteState(item.isChecked)

                    muteButton.setOnClickListener { toggleDomain(item, holder, it) }
                }
            }
        }

        private fun toggleAuthor(item: MuteItem, holder: MuteViewHolder, view: View) {
            (item as MutedAuthorItem).let {
                // Changes only this item and its holder; since the list is not resubmitted,
                // DiffUtil never sees the toggle.
                it.setChecked(!it.isChecked)
                holder.updateMuteState(it.isChecked)
            }
        }

        private fun toggleDomain(item: MuteItem, holder: MuteViewHolder, view: View) {
            (item as MutedDomainItem).let {
                it.setChecked(!it.isChecked)
                holder.updateMuteState(it.isChecked)
            }
        }

        // Inflated without attaching to parent, as RecyclerView attaches rows itself.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MuteViewHolder = MuteViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.mute_list_row,parent,false))

    }
    private inner class MuteViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        val avatarContainer: View = root.findViewById(R.id.mute_list_item_avatar_container)
        val avatarView: ImageView = root.findViewById(R.id.mute_list_item_avatar)
        /**
         * Private to the holder and only hidden in init, so no row shows a badge.
         */
        private val avatarBadge: AttributionBadgeView = root.findViewById(R.id.mute_list_item_avatar_badge)
        val nameView: TextView = root.findViewById(R.id.mute_list_item_name)
        val muteButton: Button = root.findViewById(R.id.mute_list_item_mute)

        init {
            avatarBadge.visibility = View.GONE
        }

        /**
         * muted true shows the unmute label with the button unselected; false selects the button
         * and shows the hide-confirm label, so the row can be muted again before leaving.
         */
        fun updateMuteState(muted: Boolean) {
            muteButton.isSelected = !muted
            if (muted) {
                muteButton.setText(R.string.unmute)
            } else {
                muteButton.setText(R.string.hide_confirm_button)
            }
        }
    }

    companion object {
        private fun applyVisibility(view: View, enabled: Boolean) {
            // enabled true, meaning an empty list, makes the view visible; otherwise it is removed
            // from layout.
            view.visibility = if (enabled) View.VISIBLE else View.GONE
        }

        private fun showEmptyTooltip(activity: MuteActivity, anchor: View) {
            // Anchored vertically to the tapped info view; closeOnTap is true by the time show
            // runs.
            PopoverWindow(
                activity,
                anchor,
                PopoverWindow.Orientation.VERTICAL,
                messageRes = R.string.mute_list_empty_tooltip,
                closeOnTap = false
            ).also {
                it.closeOnTap = true
            }.show()
        }
    }
}
