/*
 * Builds an education sheet by inflating the edu_sheet layout into this ConstraintLayout, styled
 * by default with Flipboard_EDUSheet, and exposes its title, description and two action buttons
 * for callers to fill.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.core.R

class EduSheetView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr, R.style.Flipboard_EDUSheet) {

  val titleTextView: TextView by bindView(R.id.edu_sheet_title)
  val descriptionTextView: TextView by bindView(R.id.edu_sheet_description)
  val actionButtonPrimary: IconButton by bindView(R.id.edu_sheet_action_primary)
  val actionButtonSecondary: IconButton by bindView(R.id.edu_sheet_action_secondary)

  init {
    // Attaches the layout's views as children, so the ids the bindView properties name exist
    // inside the sheet.
    val inflater = LayoutInflater.from(context)
    inflater.inflate(R.layout.edu_sheet, this)
  }
}
