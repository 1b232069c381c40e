package customfeed

import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search

import androidx.compose.runtime.Composable

import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

import flipboard.core.R

import ui.textview.FontFamilies

// Composable lambdas of the custom feed views, each created once and reused
object CustomFeedComposables {

    /**
     * Private, unlike the other three lambdas, so only code in this object can reach it.
     */
    private val feedActionLambda: @Composable () -> Unit
    val searchTitleIconLambda: @Composable () -> Unit
    val addMoreSearchTitleTextFieldLambda: @Composable () -> Unit
    val rssLinkFieldLambda: @Composable () -> Unit
    init {
        searchTitleIconLambda = {
            // Uses the same string resource as the text field below.
            Icon(
                Icons.Outlined.Search,
                stringResource(
                    R.string.add_more_search_title
                ),
                tint = colorResource(
                    com.flipboard.ui.core.R.color.text_primary
                )
            )
        }
        addMoreSearchTitleTextFieldLambda = {
            // Only two fields of the style are set, to 14.sp and 20.sp; the rest keep their
            // defaults.
            Text(
                stringResource(
                    R.string.add_more_search_title
                ),
                style = TextStyle(
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                )
            )
        }
        // Declared first but assigned third; the order does not matter since none of the lambdas
        // reference each other.
        feedActionLambda = {
            // Fixed to true with an empty action, so invoking the switch's callback has no
            // effect.
            FollowingOrRecommendedTextSwitch(
                true,
                {}
            )
        }
        rssLinkFieldLambda = {
            // The hint is a literal rather than a string resource, so it is not translated.
            Text(
                "enter RSS link here",
                color = colorResource(
                    com.flipboard.ui.core.R.color.text_secondary
                ),
                style = FontFamilies.HeadingTextStyles.titleLarge
            )
        }
    }

}
