/*
 * Draws an outlined text field whose text is styled from a MentionsString, with an optional error
 * message under it. The caller owns the value and receives edits through onValueChange, so the
 * composable keeps no text state of its own, and the visual transformation restyles the whole text
 * from the mention ranges on each pass.
 */
package app.mentions

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import app.feed.MentionsString
import com.flipboard.ui.core.R
import textfield.FLTextFieldDefaults
import ui.textview.FontFamilies.HeadingTextStyles

@Composable
fun TextFieldWithMentions(
    modifier: Modifier = Modifier,
    mentionsString: MentionsString,
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    lines: Int = 1,
    style: TextStyle = HeadingTextStyles.labelMedium,
    chipHighlightColor: Color = colorResource(R.color.text_primary),
    chipErrorHighlightColor: Color = colorResource(flipboard.core.R.color.brand_red),
    primaryTextColor: Color = colorResource(R.color.text_primary),
    isChipError: Boolean = false,
    chipValidationMessage: String? = null,
    enabled: Boolean = true,
    placeHolderTxt: String? = null,
    singleLine: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default
) {

    // The input text is ignored and styling comes from mentionRanges of mentionsString;
    // OffsetMapping.Identity passes cursor offsets through unchanged, so the styled string must
    // line up character for character with the field text.
    fun createTransformation(text: AnnotatedString): TransformedText = TransformedText(
        buildMentionsAnnotatedString(
            mentionRanges(mentionsString),
            style,
            chipHighlightColor,
            primaryTextColor,
            chipErrorHighlightColor
        ),
        OffsetMapping.Identity
    )

    Column(modifier = modifier) {
        // Rebuilt only when the mention model, style or one of the colors changes, so the field is
        // not handed a new transformation on every recomposition.
        val transformation = remember(
            mentionsString,
            style,
            chipHighlightColor,
            primaryTextColor,
            chipErrorHighlightColor
        ) {
            VisualTransformation { input -> createTransformation(input) }
        }
        val colors = FLTextFieldDefaults.colorsTertiaryTextField

        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            enabled = enabled,
            readOnly = false,
            textStyle = style,
	    label = null,
            placeholder = {
                placeHolderTxt?.let {
                    // When placeHolderTxt is null the placeholder slot draws nothing.
                    Text(text = placeHolderTxt, style = style)
                }
            },
	    leadingIcon = null,
	    trailingIcon = null,
            visualTransformation = transformation,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            maxLines = lines,
            colors = colors
        )

        // The message appears only when the error flag is set and a message is given.
        if (isChipError && chipValidationMessage != null) {
            Text(
                modifier = Modifier.padding(8.dp),
                text = chipValidationMessage,
                color = colorResource(flipboard.core.R.color.brand_red),
                style = MaterialTheme.typography.caption
            )
        }
    }
}
