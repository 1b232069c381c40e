package dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.DialogFragment

/** A modal dialog whose content is drawn with Compose: subclasses draw it in [Content]. */
abstract class ComposeModalDialog : DialogFragment() {
    @Composable
    open fun Content() {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply { setContent { this@ComposeModalDialog.Content() } }
}
