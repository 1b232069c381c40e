package textfield

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextFieldColors

import androidx.compose.runtime.Composable

import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import com.flipboard.ui.core.R

/**
 * A material text field in a column, with the error message below it. label and placeholder are
 * shown in the field's label and placeholder slots; value and onValueChanged are always required.
 */
@Composable
fun TextField(
    value: String,
    onValueChanged: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    singleLine: Boolean = true,
    maxLines: Int = 1,
    isError: Boolean = false,
    errorMessage: String? = null,
    enabled: Boolean = true,
    colors: TextFieldColors = FLTextFieldDefaults.colorsTertiary,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default
) {
    Column(modifier = modifier) {
        // label and placeholder are copied into the slot lambdas, which keep the values passed
        // here.
        androidx.compose.material.TextField(
            value = value,
            onValueChange = onValueChanged,
            enabled = enabled,
            label = if (label != null) { { PrefixText(label) } } else null,
            placeholder = { SuffixText(placeholder) },
            isError = isError,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            maxLines = maxLines,
            colors = colors
        )
        if (isError && errorMessage != null) {
            Text(
                errorMessage,
                Modifier.padding(start = 8.dp),
                colorResource(R.color.brand_red),
                style = MaterialTheme.typography.caption
            )
        }
    }
}

@Composable
private fun PrefixText(prefix: String?) {
    if (prefix != null) {
        Text(prefix, style = MaterialTheme.typography.caption)
    }
}

@Composable
private fun SuffixText(suffix: String?) {
    if (suffix != null) {
        Text(suffix, style = MaterialTheme.typography.caption)
    }
}
