package styling

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle

/** Formatted strings with their argument drawn in a color of its own. */
object HighlightedText {

    /** The string [resId] formatted with [formatArg], the argument drawn in [colorId]. */
    @Composable
    fun format(@ColorRes colorId: Int, @StringRes resId: Int, formatArg: String): AnnotatedString {
        val formatted = stringResource(resId, formatArg)
        val start = formatted.indexOf(formatArg)
        if (start < 0) {
            return AnnotatedString(formatted)
        }
        return AnnotatedString(
            text = formatted,
            spanStyles = listOf(AnnotatedString.Range(SpanStyle(color = colorResource(id = colorId)), start, start + formatArg.length))
        )
    }
}
