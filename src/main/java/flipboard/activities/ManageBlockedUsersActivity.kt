package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.model.Author
import flipboard.service.FlipboardManager
import observers.EmptyConsumer
import text.observeOnMain
import text.subscribeOnIo

/**
 * The people the user blocked on Flipboard, each with a button that unblocks them.
 */
class ManageBlockedUsersActivity : FlipboardActivity() {

    private lateinit var emptyView: TextView
    private val adapter = BlockedUsersAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) return
        setContentView(R.layout.activity_manage_blocked_users)
        title = getString(R.string.blocked_people)
        emptyView = findViewById(R.id.manage_blocked_users_empty)
        val recyclerView = findViewById<RecyclerView>(R.id.manage_blocked_users_list)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        loadBlockedUsers()
    }

    private fun loadBlockedUsers() {
        FlipboardManager.instance.configProvider.apiService
            .getBlockedUsers(SERVICE)
            .subscribeOnIo().observeOnMain()
            .doOnNext { response ->
                if (response.success) {
                    showUsers(response.items.orEmpty())
                }
            }
            .subscribe(EmptyConsumer())
    }

    private fun showUsers(users: List<Author>) {
        adapter.users = users
        adapter.notifyDataSetChanged()
        emptyView.visibility = if (users.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun unblock(user: Author) {
        val userId = user.userid ?: return
        FlipboardManager.instance.configProvider.apiService
            .unblockUsers(listOf(userId), SERVICE)
            .subscribeOnIo().observeOnMain()
            .doOnNext { result ->
                if (result.success) {
                    showUsers(adapter.users.filter { it !== user })
                }
            }
            .subscribe(EmptyConsumer())
    }

    private inner class BlockedUsersAdapter : RecyclerView.Adapter<BlockedUserHolder>() {
        var users: List<Author> = emptyList()

        override fun getItemCount(): Int = users.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BlockedUserHolder =
            BlockedUserHolder(LayoutInflater.from(parent.context).inflate(R.layout.blocked_user_row, parent, false))

        override fun onBindViewHolder(holder: BlockedUserHolder, position: Int) {
            val user = users[position]
            val name = user.authorDisplayName ?: user.authorUsername.orEmpty()
            holder.nameView.text = name
            holder.unblockButton.text = getString(R.string.unblock_user_with_name, name)
            holder.unblockButton.setOnClickListener { unblock(user) }
        }
    }

    private class BlockedUserHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.blocked_user_name)
        val unblockButton: TextView = itemView.findViewById(R.id.blocked_user_unblock_button)
    }

    companion object {
        private const val SERVICE = "flipboard"
    }
}
