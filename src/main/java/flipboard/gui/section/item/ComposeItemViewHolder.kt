package flipboard.gui.section.item

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ui.packages.BasePackageItem
import app.ui.packages.PackageViewHolder
import app.ui.packages.StatusPackageItem
import flipboard.service.Section

/**
 * A status row drawn with Compose: the status text, at most 4 lines, above its author's name.
 */
class ComposeItemViewHolder(context: Context) : PackageViewHolder(ComposeView(context).apply {
    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}) {

    override fun bind(packageItem: BasePackageItem, section: Section) {
        val statusItem = (packageItem as StatusPackageItem).statusFeedItem
        val text = statusItem.text
        val author = statusItem.authorDisplayName
        (itemView as ComposeView).setContent {
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                Text(text = text, maxLines = 4, overflow = TextOverflow.Ellipsis)
                if (author != null) {
                    Text(text = author, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                }
            }
        }
    }
}
