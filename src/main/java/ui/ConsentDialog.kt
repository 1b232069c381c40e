package ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import dialogs.ConsentDialogBase

/**
 * Shows the consent library's message view in a dialog (used on tablets; phones use a bottom
 * sheet).
 */
class ConsentDialog(private val messageView: View) : ConsentDialogBase() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        (messageView.parent as? ViewGroup)?.removeView(messageView)
        return messageView
    }
}
