package fragments

import androidx.fragment.app.DialogFragment

/**
 * Base of the app's simple fragments. They can sit in a screen's layout or be shown as a dialog
 * (as the tablet's search and notifications panels are).
 */
open class BaseFragment : DialogFragment()
