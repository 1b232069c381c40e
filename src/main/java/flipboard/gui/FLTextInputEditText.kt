/*
 * A text field that checks its text against a list of validators and swaps hints between itself
 * and its enclosing TextInputLayout as focus changes. Validators are added through chained
 * addValidator calls, and validate then reports the first failure on the layout.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class FLTextInputEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet?) : TextInputEditText(context, attrs) {
    /**
     * Checked in insertion order; the first validator that fails decides the error shown.
     */
    private val validators = mutableListOf<InputValidator>()

    /**
     * Returns this so calls can be chained.
     */
    fun addValidator(validator: InputValidator): FLTextInputEditText {
        validators.add(validator)
        return this
    }

    /**
     * Replaces any existing focus listener. When focused, the layout shows shortHint and the
     * field's own hint is a blank space. When unfocused, the field shows longHint and the layout
     * keeps shortHint only if text is present, else a blank space.
     */
    fun setHints(parentLayout: TextInputLayout, shortHint: String, longHint: String) {
        hint = longHint
        setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                parentLayout.hint = shortHint
                hint = " "
            } else {
                if (text.isNullOrBlank()) {
                    parentLayout.hint = " "
                } else {
                    parentLayout.hint = shortHint
                }
                hint = longHint
            }
        }
    }

    /**
     * Stops at the first failing validator and puts its errorMessage on the layout. If all pass,
     * or there are no validators, the error is cleared and true is returned; with a null layout
     * only the result is returned.
     */
    fun validate(parentLayout: TextInputLayout? = null): Boolean {
        val text = text.toString()
        for (it in validators) {
            if (!it.validate(text)) {
                parentLayout?.error = it.errorMessage
                return false
            }
        }
        parentLayout?.error = null
        return true
    }
}
