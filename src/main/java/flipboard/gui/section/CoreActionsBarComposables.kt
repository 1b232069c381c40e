/*
 * Defines the fixed set of social actions and draws them as a horizontal bar of icon-and-count
 * buttons. CoreActionsBar reads one ActionState per slot from SocialActionStates, picks each
 * slot's CoreAction from the source's ServiceType, and hands both to CoreActionButton. Each button
 * derives its click handling, transparency, icon and count text from its CoreAction settings and
 * its ActionState. It forwards every click to the caller's onClick with the action and two flags.
 */
package flipboard.gui.section

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.flipboard.ui.core.R as CoreUiR
import flipboard.core.R
import flipboard.gui.section.CoreAction.CountVisibility
import ui.textDp
import util.formatCount

/**
 * Like and star both map to SocialAction.LIKE; isTintedWhenToggled = false lets the filled icon
 * keep its own colors once selected.
 */
val likeAction = CoreAction(
    action = SocialAction.LIKE,
    labelRes = R.string.like_button,
    iconRes = R.drawable.ic_blnc_heart,
    canToggle = true,
    toggledIconRes = R.drawable.ic_blnc_heart_filled,
    isTintedWhenToggled = false,
    isClickableWhenHidden = true,
)

/**
 * Shown instead of likeAction for Mastodon sources, and driven by the same likeState.
 */
val starAction = CoreAction(
    action = SocialAction.LIKE,
    labelRes = R.string.social_action_star,
    iconRes = R.drawable.ic_blnc_star,
    canToggle = true,
    toggledIconRes = R.drawable.ic_blnc_star_filled,
    isTintedWhenToggled = false,
    isClickableWhenHidden = true,
)

val commentAction = CoreAction(
    action = SocialAction.COMMENT,
    labelRes = R.string.write_a_caption_placeholder,
    iconRes = R.drawable.ic_blnc_comment,
)

val flipAction = CoreAction(
    action = SocialAction.FLIP,
    labelRes = R.string.action_sheet_flip_item_into_magazine,
    iconRes = R.drawable.ic_blnc_flip,
    isClickableWhenHidden = true,
)

/**
 * Share and both repost variants use ALWAYS_GONE, so CoreActionButton draws no count text beside
 * them.
 */
val shareAction = CoreAction(
    action = SocialAction.SHARE,
    labelRes = R.string.share_button,
    iconRes = R.drawable.ic_blnc_share,
    countVisibility = CountVisibility.ALWAYS_GONE,
)
val externalRepostAction = CoreAction(
    action = SocialAction.EXTERNAL_REPOST,
    labelRes = R.string.social_action_repost,
    iconRes = R.drawable.ic_boost,
    countVisibility = CountVisibility.ALWAYS_GONE,
)

val mastodonBoostAction = CoreAction(
    action = SocialAction.MASTODON_BOOST,
    labelRes = R.string.social_action_boost_on_mastodon,
    iconRes = R.drawable.ic_boost,
    countVisibility = CountVisibility.ALWAYS_GONE,
)

/**
 * Renders one action as a row holding an icon and an optional count; when onClick is null, taps do
 * nothing.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun CoreActionButton(
    coreAction: CoreAction,
    state: ActionState,
    onDark: Boolean,
    onClick: ((SocialAction, isCoreAction: Boolean, shouldEnable: Boolean) -> Unit)? = null,
) {
    val count = state.count
    // A zero count is hidden only for INVISIBLE_IF_ZERO actions; with any other visibility the
    // count text is still drawn.
    val invisibleIfEmpty = coreAction.countVisibility == CountVisibility.INVISIBLE_IF_ZERO && count == 0
    val clippedModifier = Modifier.clip(RoundedCornerShape(4.dp))
    // Chooses the click modifier: only actions marked isClickableWhenHidden that are visible and
    // not hidden for a zero count get long-press support, and every other case falls back to a
    // plain click.
    val clickable = coreAction.isClickableWhenHidden && state.isVisible && !invisibleIfEmpty
    // The button takes clicks while enabled or pressed, so a disabled button with isPressed set
    // still reacts.
    val pressed = state.isEnabled || state.isPressed
    val clickModifier = if (clickable) {
        // A long press reports true as the second argument
        clippedModifier.combinedClickable(
            enabled = pressed,
            onLongClick = {
                onClick?.invoke(coreAction.action, true, !state.isEnabled)
            },
        ) {
            // The third argument is the inverse of isEnabled: a tap on an enabled button reports
            // false, and one on a disabled but pressed button reports true.
            onClick?.invoke(coreAction.action, false, !state.isEnabled)
        }
    } else {
        clippedModifier.clickable(enabled = pressed) {
            onClick?.invoke(coreAction.action, false, !state.isEnabled)
        }
    }

    Row(
        modifier = clickModifier
            .alpha(if (state.isEnabled) 1f else 0.5f)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // isSelected is ignored for actions whose canToggle is false, so they always show their
        // plain icon.
        val isSelected = coreAction.canToggle && state.isSelected
        val color = if (onDark) R.color.white else CoreUiR.color.icon_primary
        val actionIcon = painterResource(if (isSelected) coreAction.toggledIconRes else coreAction.iconRes)
        val label = stringResource(coreAction.labelRes)
        Icon(
            painter = actionIcon,
            contentDescription = label,
            tint = if (isSelected && !coreAction.isTintedWhenToggled) Color.Unspecified else colorResource(color)
        )
        if (coreAction.countVisibility != CountVisibility.ALWAYS_GONE) {
            Text(
                text = count.formatCount(),
                modifier = Modifier
                    .size(48.dp)
                    .padding(start = 8.dp)
                    .alpha(if (invisibleIfEmpty) 0f else if (state.isEnabled) 1f else 0.5f),
                color = colorResource(color),
                fontSize = 12.textDp
            )
        }
    }
}

/**
 * Lays out four buttons: like or star, then comment, then flip, then a fourth slot chosen by the
 * source type.
 */
@Composable
fun CoreActionsBar(
    coreActionStates: SocialActionStates,
    hideDividers: Boolean = false,
    onDark: Boolean = false,
    onClick: ((SocialAction, isCoreAction: Boolean, shouldEnable: Boolean) -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        val isMastodon = coreActionStates.sourceType == ServiceType.MASTODON
        CoreActionButton(if (isMastodon) starAction else likeAction, coreActionStates.likeState, onDark, onClick)
        // Weighted spacers split the free width evenly between buttons; with hideDividers they are
        // skipped and SpaceBetween spreads the buttons instead.
        if (!hideDividers) Spacer(modifier = Modifier.weight(1f))
        CoreActionButton(commentAction, coreActionStates.commentState, onDark, onClick)
        if (!hideDividers) Spacer(modifier = Modifier.weight(1f))
        CoreActionButton(flipAction, coreActionStates.flipState, onDark, onClick)
        if (!hideDividers) Spacer(modifier = Modifier.weight(1f))
        // EXTERNAL shows repost, MASTODON shows boost, and FLIPBOARD falls to share; for example,
        // a MASTODON source gives star, comment, flip, boost.
        when (coreActionStates.sourceType) {
            ServiceType.EXTERNAL -> CoreActionButton(externalRepostAction, coreActionStates.externalRepostState, onDark, onClick)
            ServiceType.MASTODON -> CoreActionButton(mastodonBoostAction, coreActionStates.mastodonBoostState, onDark, onClick)
            else -> CoreActionButton(shareAction, coreActionStates.shareState, onDark, onClick)
        }
    }
}
