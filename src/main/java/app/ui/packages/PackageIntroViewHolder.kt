/*
 * Shows a package's intro row: the title, plus the author name and description, each hidden when
 * empty. A tap on the author name opens the row's section link when one exists. The click handler
 * reads introItem, so it depends on bind having run first.
 */
package app.ui.packages

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import ads2.ActionHandler
import app.prefs.ViewUtils
import flipboard.core.R
import flipboard.service.Section

class PackageIntroViewHolder(parent: ViewGroup, actionHandler: ActionHandler) :
    PackageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_item_intro, parent, false)) {

    private val titleView: TextView = itemView.findViewById(R.id.package_item_intro_text)
    private val authorNameView: TextView = itemView.findViewById(R.id.package_item_intro_author_name)
    private val authorDescriptionView: TextView = itemView.findViewById(R.id.package_item_intro_author_description)

    private lateinit var introItem: IntroRow

    init {
        authorNameView.setOnClickListener {
            introItem.sectionLink?.let(actionHandler::openSubsection)
        }
    }

    override fun bind(packageItem: BasePackageItem, section: Section) {
        // The cast requires an IntroRow, so any other item type throws here.
        introItem = (packageItem as IntroRow)
        titleView.text = introItem.title
        ViewUtils.setTextOrGone(authorNameView, introItem.linkTitle)
        ViewUtils.setTextOrGone(authorDescriptionView, introItem.linkDescription)
    }
}
