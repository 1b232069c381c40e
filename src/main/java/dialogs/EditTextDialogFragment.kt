package dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.widget.EditText
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout

/**
 * A dialog asking for one line (or more) of text. The positive button does not close it on its
 * own: the listener decides, usually after checking [validityCheck].
 */
class EditTextDialogFragment : AppCompatDialogFragment() {

    private var title: CharSequence? = null
    @StringRes private var positiveRes = 0
    @StringRes private var negativeRes = 0
    private var listener: DialogListener? = null
    private var inputType = InputType.TYPE_CLASS_TEXT
    private var maxLength = 0
    private var showCharacterCount = false
    private var inputText: CharSequence? = null
    private var inputHint: CharSequence? = null
    private var inputValidator: ((String) -> Boolean)? = null
    private var editText: EditText? = null

    fun setTitle(title: CharSequence?) { this.title = title }

    fun setDialogCancelable(cancelable: Boolean) { isCancelable = cancelable }

    fun setPositiveButtonRes(@StringRes positiveRes: Int) { this.positiveRes = positiveRes }

    fun setNegativeButtonRes(@StringRes negativeRes: Int) { this.negativeRes = negativeRes }

    fun setListener(listener: DialogListener?) { this.listener = listener }

    fun setInputType(inputType: Int) {
        this.inputType = if (inputType and InputType.TYPE_MASK_CLASS != 0) inputType else InputType.TYPE_CLASS_TEXT or inputType
    }

    fun setMaxLength(maxLength: Int) { this.maxLength = maxLength }

    fun setShowCharacterCount(show: Boolean) { showCharacterCount = show }

    fun setInputText(text: CharSequence?) { inputText = text }

    fun setInputHint(hint: CharSequence?) { inputHint = hint }

    fun setInputValidator(validator: (String) -> Boolean) { inputValidator = validator }

    /** The text typed so far. */
    fun getInputText(): String = editText?.text?.toString() ?: inputText?.toString().orEmpty()

    /** Runs the validator on the typed text; with no validator every text is valid. */
    fun validityCheck(): () -> Boolean = { inputValidator?.invoke(getInputText()) ?: true }

    fun showDialog(activity: FragmentActivity, tag: String?) {
        show(activity.supportFragmentManager, tag)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val field = EditText(context).apply {
            inputType = this@EditTextDialogFragment.inputType
            setText(savedInstanceState?.getCharSequence(KEY_TEXT) ?: inputText)
            hint = inputHint
            if (maxLength > 0) filters = arrayOf(InputFilter.LengthFilter(maxLength))
        }
        editText = field
        val layout = TextInputLayout(context).apply {
            val padding = Math.round(24 * context.resources.displayMetrics.density)
            setPadding(padding, 0, padding, 0)
            isCounterEnabled = showCharacterCount && maxLength > 0
            if (isCounterEnabled) counterMaxLength = maxLength
            addView(field)
        }
        val builder = MaterialAlertDialogBuilder(context).setTitle(title).setView(layout)
        if (positiveRes != 0) builder.setPositiveButton(positiveRes, null)
        if (negativeRes != 0) builder.setNegativeButton(negativeRes) { _, _ -> listener?.onNegative(this) }
        val dialog = builder.create()
        dialog.setOnShowListener {
            // Replaces the button's own handler so a press does not close the dialog by itself.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener { listener?.onPositiveClicked(this) }
            listener?.onDialogShown(this)
        }
        return dialog
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        editText?.let { outState.putCharSequence(KEY_TEXT, it.text) }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onCancel(this)
    }

    private companion object {
        const val KEY_TEXT = "edit_text_dialog_text"
    }
}
