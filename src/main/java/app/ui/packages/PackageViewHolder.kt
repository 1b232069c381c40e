/*
 * Base for package row holders; subclasses fill their views in bind.
 */
package app.ui.packages

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import flipboard.service.Section

abstract class PackageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    abstract fun bind(packageItem: BasePackageItem, section: Section)

}
