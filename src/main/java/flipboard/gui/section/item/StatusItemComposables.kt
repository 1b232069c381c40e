/*
 * Supplies fixed string-resource texts as composable lambdas for status item menus and dialogs.
 * Each public property is a lambda that calls one private composable, which renders a single Text
 * from a string resource. Button properties forward their RowScope receiver as an explicit
 * argument.
 */
package flipboard.gui.section.item

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import flipboard.core.R
import ui.textview.FontFamilies.HeadingTextStyles

/**
 * Nine fixed-text pieces, each a property wrapping one private function. Button properties take a
 * RowScope receiver and message properties take none.
 */
internal object StatusItemComposables {

    /**
     * this is the RowScope receiver, so these lambdas can only be invoked where a RowScope is
     * available.
     */
    val copyMenuItem: @Composable RowScope.() -> Unit = {
        copyButton(this)
    }

    val flagMenuItem: @Composable RowScope.() -> Unit = {
        flagInappropriateButton(this)
    }

    val blockMenuItem: @Composable RowScope.() -> Unit = {
        blockUserConfirmButton(this)
    }

    val hideMenuItem: @Composable RowScope.() -> Unit = {
        hideConfirmButton(this)
    }

    val otherActionMenuItem: @Composable RowScope.() -> Unit = {
        moreButton(this)
    }

    /**
     * Message lambdas have no scope parameter.
     */
    val flagDialogTitle: @Composable () -> Unit = {
        areYouSureContent()
    }

    val flagDialogText: @Composable () -> Unit = {
        reportAuthorContent()
    }

    val blockDialogText: @Composable () -> Unit = {
        blockUserContent()
    }

    /**
     * Renders the show_less_mute_user string in the default style, like the other message lambdas.
     */
    val hideDialogTitle: @Composable () -> Unit = {
        showLessMuteUserContent()
    }

    @Composable
    private fun areYouSureContent() {
        // Every message call here passes no style where the button calls pass
        // HeadingTextStyles.titleSmall.
        Text(stringResource(R.string.are_you_sure))
    }

    @Composable
    private fun hideConfirmButton(
        scope: RowScope
    ) {
        // stringResource resolves against the current configuration, so the text follows locale
        // changes when it recomposes.
        Text(stringResource(R.string.hide_confirm_button), style = HeadingTextStyles.titleSmall)
    }

    /**
     * Same call shape as hideConfirmButton, with R.string.flag_inappropriate.
     */
    @Composable
    private fun flagInappropriateButton(
        scope: RowScope
    ) {
        Text(stringResource(R.string.flag_inappropriate), style = HeadingTextStyles.titleSmall)
    }

    @Composable
    private fun moreButton(
        scope: RowScope
    ) {
        Text(stringResource(R.string.more_button), style = HeadingTextStyles.titleSmall)
    }

    @Composable
    private fun blockUserConfirmButton(
        scope: RowScope
    ) {
        Text(stringResource(R.string.block_user_confirm_button), style = HeadingTextStyles.titleSmall)
    }

    @Composable
    private fun copyButton(
        scope: RowScope
    ) {
        Text(stringResource(R.string.copy_button), style = HeadingTextStyles.titleSmall)
    }

    @Composable
    private fun reportAuthorContent() {
        // Same plain Text shape as areYouSureContent with only the resource changed, so a style
        // change for messages has to be made in each of the four message functions.
        Text(stringResource(R.string.report_author_alert_message))
    }

    @Composable
    private fun blockUserContent() {
        Text(stringResource(R.string.block_user_alert_message))
    }

    @Composable
    private fun showLessMuteUserContent() {
        Text(stringResource(R.string.show_less_mute_user))
    }


}
