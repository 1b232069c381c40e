package commentary

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size

import androidx.compose.foundation.lazy.LazyItemScope

import androidx.compose.material.Icon
import androidx.compose.material.Text

import androidx.compose.runtime.Composable

import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.flipboard.ui.core.R

import ui.textview.FontFamilies.FooterTextStyles
import ui.textview.FontFamilies.HeadingTextStyles

/**
 * Each val is built once, when this object is first touched, and is reused after that. Each val
 * wraps a content function below.
 */
object CommentaryPresenterComposables {
    /**
     * Item lambdas take a LazyItemScope as well. None of their content functions reads scope.
     */
    val spacerItem: @Composable LazyItemScope.() -> Unit = {
        spacerItemContent(this)
    }

    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        loadingItemContent(this)
    }

    val dividerItem: @Composable LazyItemScope.() -> Unit = {
        dividerItemContent(this)
    }

    val fediverseHeaderItem: @Composable LazyItemScope.() -> Unit = {
        fediverseHeaderItemContent(this)
    }

    val largeSpacerItem: @Composable LazyItemScope.() -> Unit = {
        largeSpacerItemContent(this)
    }

    val indicatorItem: @Composable LazyItemScope.() -> Unit = {
        indicatorItemContent(this)
    }

    val replyPlaceholderItem: @Composable LazyItemScope.() -> Unit = {
        replyPlaceholderItemContent(this)
    }

    /**
     * From here on the lambdas take no scope.
     */
    val commentIconLambda: @Composable () -> Unit = {
        commentIconContent()
    }

    val confirmTextLambda: @Composable () -> Unit = {
        confirmTextContent()
    }

    val removeAlertMessageLambda: @Composable () -> Unit = {
        removeAlertMessageContent()
    }

    val toxicTitleLambda: @Composable () -> Unit = {
        toxicTitleContent()
    }

    val blockConfirmLambda: @Composable () -> Unit = {
        blockConfirmContent()
    }

    val blockMessageLambda: @Composable () -> Unit = {
        blockMessageContent()
    }

    val reportConfirmLambda: @Composable () -> Unit = {
        reportConfirmContent()
    }

    val reportMessageLambda: @Composable () -> Unit = {
        reportMessageContent()
    }

    @Composable
    private fun spacerItemContent(
        scope: LazyItemScope
    ) {
        Spacer(Modifier.size(12.dp))
    }

    @Composable
    private fun loadingItemContent(
        scope: LazyItemScope
    ) {
        // The same padding(top = 32.dp) appears in replyPlaceholderItemContent, so both items get
        // the same offset before their text.
        val modifier = Modifier.padding(top = 32.dp)
        Text(stringResource(flipboard.core.R.string.loading), modifier, colorResource(R.color.text_primary_reverse),
            style = FooterTextStyles.footer)
    }

    @Composable
    private fun dividerItemContent(
        scope: LazyItemScope
    ) {
        // The calls chain, so fillMaxWidth applies first, then padding with 12 and 16, then
        // height 1, then the colour. Reordering them changes the result, since each call wraps
        // the one before it.
        Spacer(Modifier.fillMaxWidth().padding(12.dp, 16.dp).height(1.dp)
                .background(colorResource(R.color.surface_primary_reverse)))
    }

    @Composable
    private fun fediverseHeaderItemContent(
        scope: LazyItemScope
    ) {
        CommentaryGroupHeader(stringResource(flipboard.core.R.string.comments_header_fediverse))
    }

    @Composable
    private fun largeSpacerItemContent(
        scope: LazyItemScope
    ) {
        Spacer(Modifier.height(48.dp))
    }

    @Composable
    private fun indicatorItemContent(
        scope: LazyItemScope
    ) {
        // The count passed is always 0, so this item never reflects real data.
        CommentCount(0)
    }

    @Composable
    private fun replyPlaceholderItemContent(
        scope: LazyItemScope
    ) {
        // A full-width box with the default TopStart content alignment
        Box(Modifier.fillMaxWidth()) {
            // The text uses Alignment.Center, while the box keeps TopStart. These are two
            // separate alignment values, not one shared setting.
            val modifier = Modifier.padding(top = 32.dp).align(Alignment.Center)
            Text(stringResource(flipboard.core.R.string.type_your_reply_initial), modifier, colorResource(R.color.text_primary_reverse),
                style = HeadingTextStyles.labelMedium)
        }
    }

    @Composable
    private fun commentIconContent() {
        Icon(painterResource(flipboard.core.R.drawable.ic_blnc_comment), "", tint = Color.White)
    }

    @Composable
    private fun confirmTextContent() {
        // confirmTextContent, blockConfirmContent and reportConfirmContent all show the same
        // are_you_sure string with identical arguments. They are separate functions, so a change
        // to one does not reach the others.
        Text(stringResource(flipboard.core.R.string.are_you_sure))
    }

    @Composable
    private fun removeAlertMessageContent() {
        // Only the string resource differs between this call and the other alert message
        // calls. Every other argument is identical.
        Text(stringResource(flipboard.core.R.string.remove_comment_alert_message))
    }

    @Composable
    private fun toxicTitleContent() {
        Text(stringResource(flipboard.core.R.string.toxic_comment_confirmation_title))
    }

    @Composable
    private fun blockConfirmContent() {
        Text(stringResource(flipboard.core.R.string.are_you_sure))
    }

    @Composable
    private fun blockMessageContent() {
        Text(stringResource(flipboard.core.R.string.block_user_alert_message))
    }

    @Composable
    private fun reportConfirmContent() {
        Text(stringResource(flipboard.core.R.string.are_you_sure))
    }

    @Composable
    private fun reportMessageContent() {
        Text(stringResource(flipboard.core.R.string.report_author_alert_message))
    }
}
