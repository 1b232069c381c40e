/*
 * Builds the Compose screen of a magazine info sheet and the fragment that hosts it.
 * `MagazineInfoDialog` resolves a `Section` from its arguments in `onCreate` and hands it to
 * `MagazineInfoViewModel`. `Content` then collects the view model's flows and passes plain values
 * and callbacks down to the private composables, which hold no state of their own. The two
 * confirmation dialogs are driven by `viewModel.contributorToRemove` and the fragment's
 * `deleteRequested` flag. Confirmed actions go back to the view model, to section helpers, or to
 * `deleteMagazine`, which calls the shared storage.
 */
package flipboard.gui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.outlined.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import avatar.Avatar

import buttons.ButtonXO
import buttons.IconButtonXO
import buttons.ResourceIconButtonXO

import coil.compose.AsyncImage

import com.flipboard.data.models.Commentary

import android.os.Bundle
import app.prefs.ViewUtils
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.TextButton
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.fragment.app.viewModels
import ads.reporting.MagazineHelper
import app.settings.FeatureSettingsFragment
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.section.acceptInvite
import flipboard.gui.section.tryRemoveSelfFromContributors
import flipboard.service.FlapApi
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.gui.MagazineInfoViewModel.ContributorAction
import flipboard.gui.MagazineInfoViewModel.FollowAction
import flipboard.gui.section.formatContributorString
import flipboard.model.Author

import theme.AppTypography

// region Composable functions

@Composable
private fun InfoHeader(
  magazineTitle: String,
  author: Author?,
  isVerifiedAuthor: Boolean,
  magazineContributors: List<Commentary>,
  magazineDescriptionCommentary: Commentary?,
  magazineCoverImage: String?
) {
  // The names come from `generateContributorsDisplayString` and are computed on every
  // recomposition of the header.
  val contributorsDisplayString = generateContributorsDisplayString(
    author = author,
    isVerifiedAuthor = isVerifiedAuthor,
    magazineContributors = magazineContributors,
    magazineDescriptionCommentary = magazineDescriptionCommentary
  )

  // The horizontal padding is zero because the 16dp side gaps come from the `Spacer`s at the start
  // and end of the row.
  Row(
    modifier = Modifier
      .background(color = colorResource(R.color.magazine_info_header_background))
      .fillMaxWidth()
      .padding(horizontal = 0.dp, vertical = 16.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    Spacer(modifier = Modifier.width(16.dp))

    // Magazine Thumbnail
    MagazineThumbnail(
      magazineTitle = magazineTitle,
      magazineCoverImage = magazineCoverImage
    )

    Spacer(modifier = Modifier.width(12.dp))

    // `weight(1f)` gives the text column all width left after the thumbnail and spacers, so long
    // text ellipsizes instead of pushing out the trailing 16dp spacer.
    Column(
      modifier = Modifier
        .wrapContentHeight()
        .weight(1f)
    ) {
      // The title is uppercased and kept to one line; up to three lines are left for the
      // contributor names below.
      Text(
        text = magazineTitle.uppercase(),
        color = colorResource(R.color.white),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = AppTypography.Headline.small
      )

      // Contributors
      Text(
        text = contributorsDisplayString,
        color = colorResource(R.color.white),
        overflow = TextOverflow.Ellipsis,
        maxLines = 3,
        style = AppTypography.Label.medium
      )
    }

    Spacer(modifier = Modifier.width(16.dp))
  }
}

/**
 * Builds the contributor line of the header from the author, the current contributor and the full
 * contributor list, and hands the names to `formatContributorString`.
 */
@Composable
internal fun generateContributorsDisplayString(
  author: Author?,
  isVerifiedAuthor: Boolean,
  magazineContributors: List<Commentary>,
  magazineDescriptionCommentary: Commentary?
): String {
  // The string resource text is wrapped in parentheses and appended to whichever name is marked as
  // the signed-in user.
  val contributorsText = stringResource(R.string.magazine_info_contributors_you_append).let { "($it)" }
  // This is null when there is no current contributor or when `getDisplayName` returns null.
  val descriptionContributorDisplayName = magazineDescriptionCommentary?.getDisplayName()?.let { name ->
    "$name $contributorsText"
  }
  val allContributors = mutableListOf<String>()
  // A verified author is marked through the author entry instead, so the current contributor's
  // marked name is added only for non-authors. This keeps the marker from appearing twice.
  if (descriptionContributorDisplayName != null && !isVerifiedAuthor) {
    allContributors.add(descriptionContributorDisplayName)
  }
  // Take author Ann and contributors [Bob, Cy], with Bob as the current contributor. When
  // verified, the list becomes ["Ann (marker)", "Cy"]. When not verified, it becomes ["Bob
  // (marker)", "Ann", "Cy"].
  author?.authorDisplayName?.let {
    allContributors.add(
      if (isVerifiedAuthor) {
        "$it $contributorsText"
      } else {
        it
      }
    )
  }
  // `minus` drops the first element equal to the current contributor, since that name was already
  // handled above. A null current contributor removes nothing. Contributors without a display name
  // are skipped.
  allContributors.addAll(
    magazineContributors.minus(magazineDescriptionCommentary)
      .mapNotNull { it?.getDisplayName() }
  )
  // The list is passed on with the argument 3. A null result from `formatContributorString` turns
  // into an empty string.
  return allContributors.toList()
    .formatContributorString(3)
    .orEmpty()
}

@Composable
private fun InfoDescription(
  description: String
) {
  // The text has only top padding; the caller supplies the horizontal 16dp.
  Text(
    text = description,
    modifier = Modifier.padding(top = 24.dp),
    color = colorResource(com.flipboard.ui.core.R.color.text_secondary),
    style = AppTypography.Body.medium
  )
}

@Composable
private fun MagazineThumbnail(
  magazineTitle: String,
  magazineCoverImage: String?
) {
  // The same 8dp rounded shape is used to clip the image and to draw the placeholder's border,
  // background and clip, so both variants look alike.
  val shape = RoundedCornerShape(size = 8.dp)
  // Both the image and the placeholder use the fixed 56×69dp size.
  val thumbnailModifier = Modifier
    .width(56.dp)
    .height(69.dp)

  // A null or empty URL falls through to the placeholder box instead of starting an image load.
  if (magazineCoverImage.isNullOrEmpty().not()) {
    // `ContentScale.Crop` fills the whole 56×69 frame and cuts off whatever overflows.
    AsyncImage(
      model = magazineCoverImage,
      contentDescription = magazineTitle,
      modifier = thumbnailModifier.clip(shape),
      alignment = Alignment.Center,
      contentScale = ContentScale.Crop
    )
  } else {
    Box(
      modifier = thumbnailModifier
        .border(
          border = BorderStroke(
            width = 2.dp,
            color = colorResource(R.color.translucent_black_12)
          ),
          shape = shape
        ).background(
          color = colorResource(com.flipboard.ui.core.R.color.surface_primary_reverse),
          shape = shape
        ).clip(shape),
      contentAlignment = Alignment.Center
    ) {
      // The logo is aligned bottom-start with 10dp padding. This overrides the box's centered
      // content alignment.
      Icon(
        painter = painterResource(R.drawable.ic_flip_logo_small),
        contentDescription = "",
        modifier = Modifier
          .align(Alignment.BottomStart)
          .padding(10.dp),
        tint = Color.White
      )
    }
  }
}

@Composable
private fun NotificationsSection(
  isEnabled: Boolean,
  onCheckedChange: (Boolean) -> Unit
) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 24.dp),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.Start
  ) {
    Text(
      text = stringResource(R.string.magazine_info_notifications).uppercase(),
      color = colorResource(com.flipboard.ui.core.R.color.text_tertiary),
      style = TextStyle(
        fontWeight = FontWeight.Bold,
        fontFamily = AppTypography.fontFamily,
        fontSize = 12.sp,
        letterSpacing = 0.4.sp,
        lineHeight = 18.sp
      )
    )

    Spacer(modifier = Modifier.height(22.dp))

    // Tapping anywhere in the row reports the negated current value. The `Switch` reports its own
    // new value through the same callback. The caller owns the state, so nothing changes on screen
    // until it feeds back a new `isEnabled`.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .clickable(
          onClick = { onCheckedChange(!isEnabled) }
        ),
      verticalAlignment = Alignment.CenterVertically
    ) {
      Icon(
        imageVector = Icons.Filled.Notifications,
        contentDescription = stringResource(R.string.magazine_info_content_updates),
        modifier = Modifier.size(14.dp),
        tint = colorResource(com.flipboard.ui.core.R.color.icon_primary)
      )

      Spacer(modifier = Modifier.width(16.dp))

      Text(
        text = stringResource(R.string.magazine_info_content_updates),
        modifier = Modifier
          .wrapContentHeight()
          .weight(1f),
        color = colorResource(com.flipboard.ui.core.R.color.text_primary),
        style = AppTypography.Body.large
      )

      // The thumb colors are overridden for both states; track colors stay at the `SwitchDefaults`
      // values.
      Switch(
        checked = isEnabled,
        onCheckedChange = onCheckedChange,
        colors =
          SwitchDefaults.colors(
            checkedThumbColor = colorResource(R.color.brand_red),
            uncheckedThumbColor = colorResource(com.flipboard.ui.core.R.color.divider_tertiary)
          )
      )
    }

    Spacer(modifier = Modifier.height(16.dp))

    Divider(
      color = colorResource(R.color.gray45)
    )

    Spacer(modifier = Modifier.height(16.dp))

    Text(
      text = stringResource(R.string.magazine_info_turn_on_updates_explanation),
      color = colorResource(com.flipboard.ui.core.R.color.text_tertiary),
      style = AppTypography.Body.small
    )
  }
}

@Composable
private fun OwnerActions(
  onEditClick: () -> Unit,
  onDeleteClick: () -> Unit
) {
  Column(
    modifier =
      Modifier
        .fillMaxWidth()
        .padding(top = 24.dp),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    // Both buttons only forward clicks. The delete confirmation is shown by the caller.
    ButtonXO(
      onClick = onEditClick,
      text = stringResource(R.string.magazine_info_edit_magazine_details),
      textColor = colorResource(R.color.text_black),
    )

    // The label reuses the delete alert title string and is drawn in the brand red.
    ButtonXO(
      onClick = onDeleteClick,
      text = stringResource(R.string.delete_section_alert_title),
      textColor = colorResource(R.color.brand_red),
    )
  }
}

@Composable
private fun TopBar(
  action: FollowAction,
  onCloseClicked: () -> Unit,
  onActionClicked: () -> Unit
) {
  // The bar shares the header's background color, so the top bar and the header read as one block.
  Row(
    modifier = Modifier
      .background(color = colorResource(R.color.magazine_info_header_background))
      .fillMaxWidth()
      .padding(horizontal = 0.dp, vertical = 12.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // The close button comes first; the `weight(1f)` spacer pushes the action button to the far
    // end.
    IconButtonXO(
      imageVector = Icons.Outlined.Close,
      onClick = { onCloseClicked() },
      tint = colorResource(com.flipboard.ui.core.R.color.text_primary)
    )

    Spacer(Modifier.weight(1f))

    ActionButton(action = action, onActionClicked = onActionClicked)

    Spacer(modifier = Modifier.width(16.dp))
  }
}

// endregion

// region Contributors Composable

@Composable
private fun ActionButton(
  action: FollowAction,
  onActionClicked: (() -> Unit)
) {
  // `Owner`, `Follow` and `Unfollow` get labels. Any other action gets an empty string, but the
  // button is hidden for `None` below.
  val text =
    when (action) {
      FollowAction.Owner -> stringResource(R.string.magazine_info_owner)
      FollowAction.Follow -> stringResource(R.string.social_button_follow)
      FollowAction.Unfollow -> stringResource(R.string.unfollow_button)
      else -> ""
    }
  // `Follow` is drawn as gray text on a white fill. `Unfollow` uses white text and a white border
  // on a transparent fill. `Owner` uses white text on the owner blue fill.
  val contentColor =
    when (action) {
      FollowAction.Follow -> colorResource(R.color.gray)
      else -> colorResource(R.color.white)
    }
  val containerColor =
    when (action) {
      FollowAction.Owner ->
        colorResource(R.color.magazine_info_owner_blue)

      FollowAction.Follow ->
        colorResource(R.color.white)

      else ->
        Color.Transparent
    }
  val border = BorderStroke(
    width = 1.dp,
    color = when (action) {
      FollowAction.Owner -> colorResource(R.color.magazine_info_owner_blue)
      FollowAction.Follow -> colorResource(R.color.white)
      else -> colorResource(R.color.white)
    }
  )

  // Switching to or from `FollowAction.None` animates the button in or out instead of removing it
  // at once.
  AnimatedVisibility(
    visible = action != FollowAction.None
  ) {
    // Only follow and unfollow react to clicks
    Box(
      modifier = Modifier
        .clickable(
          enabled = action == FollowAction.Follow || action == FollowAction.Unfollow,
          role = Role.Button,
          onClick = onActionClicked
        )
        .background(color = containerColor, shape = RoundedCornerShape(8.dp))
        .border(border = border, shape = RoundedCornerShape(8.dp)),
      contentAlignment = Alignment.Center
    ) {
      Text(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
        text = text.uppercase(),
        color = contentColor,
        style = TextStyle(
          fontSize = 10.sp,
          fontWeight = FontWeight.Bold,
          fontFamily = AppTypography.fontFamily,
          textAlign = TextAlign.Center
        )
      )
    }
  }
}

@Composable
private fun ContributorHeader(
  followAction: FollowAction,
  action: ContributorAction,
  isOwner: Boolean,
  isLoggedInOwnerOfMag: Boolean,
  onAction: (() -> Unit),
  onClickManageContributors: (() -> Unit)
) {
  // Red is used only for `Leave`. The same color is reused for the manage button below.
  val statuses =
    when (action) {
      ContributorAction.Leave -> R.color.brand_red
      else -> R.color.text_black
    }
  // `InviteOthers`, `Leave` and `Verify` map to their button labels. Every other action gets an
  // empty label, which is hidden when the action is `None`.
  val actionText =
    when (action) {
      ContributorAction.Leave -> {
        stringResource(R.string.magazine_info_leave_contributors)
      }

      ContributorAction.InviteOthers -> {
        stringResource(R.string.invite_contributors_short_button)
      }

      ContributorAction.Verify -> {
        stringResource(R.string.accept_invite_magazine_cover_button)
      }

      else -> ""
    }

  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 24.dp),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.Start
  ) {
    Text(
      text = stringResource(R.string.contributors_header)
        .uppercase(),
      color = colorResource(com.flipboard.ui.core.R.color.text_tertiary),
      style = TextStyle(
        fontWeight = FontWeight.Bold,
        fontFamily = AppTypography.fontFamily,
        fontSize = 12.sp,
        letterSpacing = 0.4.sp,
        lineHeight = 18.sp
      )
    )

    Spacer(modifier = Modifier.height(12.dp))

    // The manage button needs both the `Owner` follow state and the author flag from the caller.
    val showManageContributors = followAction == FollowAction.Owner && isOwner

    // When the manage button follows, this button drops its 12dp bottom gap so the two sit
    // together.
    AnimatedVisibility(
      visible = action != ContributorAction.None,
      modifier = Modifier.padding(bottom = if (showManageContributors) 0.dp else 12.dp)
    ) {
      ButtonXO(
        onClick = onAction,
        text = actionText,
        textColor = colorResource(statuses)
      )
    }

    AnimatedVisibility(
      visible = showManageContributors,
      modifier = Modifier.padding(bottom = 12.dp)
    ) {
      // The label depends on whether the signed-in user is the magazine's author. `Content`
      // computes this by comparing user ids.
      ButtonXO(
        onClick = onClickManageContributors,
        text = stringResource(
          if (isLoggedInOwnerOfMag) {
            R.string.magazine_menu_edit_contributors
          } else R.string.magazine_info_manage_contributors
        ),
        textColor = colorResource(statuses)
      )
    }
  }
}

@Composable
private fun ContributorItem(
  authorUsername: String,
  entryTitle: String?,
  contributorAvatarUrl: String?,
  canEdit: Boolean,
  hasTopRoundedCorners: Boolean = false,
  hasBottomRoundedCorners: Boolean = false,
  isOwner: Boolean = false,
  onClick: () -> Unit,
  onRemoveClicked: (() -> Unit)
) {
  // With three contributors, index 0 gets rounded top corners, index 2 rounded bottom corners, and
  // index 1 stays rectangular. A single contributor gets all four corners rounded, so the rows
  // form one card.
  val shape =
    when {
      hasTopRoundedCorners && hasBottomRoundedCorners -> {
        RoundedCornerShape(14.dp)
      }

      hasTopRoundedCorners -> {
        RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp)
      }

      hasBottomRoundedCorners -> {
        RoundedCornerShape(bottomStart = 14.dp, bottomEnd = 14.dp)
      }

      else -> {
        RectangleShape
      }
    }
  // The background is applied before the padding, so the 8dp vertical padding is tinted too. The
  // click handler is applied after it.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .background(
        color = colorResource(com.flipboard.ui.core.R.color.surface_tertiary),
        shape = shape
      )
      .padding(vertical = 8.dp)
      .clickable(
        enabled = true,
        role = Role.Button,
        onClick = onClick
      ),
    verticalAlignment = Alignment.CenterVertically
  ) {
    Spacer(modifier = Modifier.width(12.dp))

    // Avatar
    Avatar(
      size = 48.dp,
      authorName = authorUsername,
      authorAvatarUrl = contributorAvatarUrl
    )

    Spacer(modifier = Modifier.width(16.dp))

    Column(
      modifier = Modifier
        .wrapContentHeight()
        .weight(1f),
      verticalArrangement = Arrangement.Center
    ) {
      Text(
        text = authorUsername,
        color = colorResource(com.flipboard.ui.core.R.color.text_primary),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
      )

      // The subtitle row is left out when `entryTitle` is null. An empty string still takes up a
      // line.
      if (entryTitle != null) {
        Text(
          text = entryTitle,
          color = colorResource(com.flipboard.ui.core.R.color.text_tertiary),
          maxLines = 2, // Allow for a two-line subtitle
          overflow = TextOverflow.Ellipsis
        )
      }
    }

    // The owner badge reuses `ActionButton` with `Owner`. That button only enables clicks for
    // `Follow` and `Unfollow`, so the empty lambda is never reached.
    if (isOwner) {
      ActionButton(action = FollowAction.Owner, onActionClicked = {})
    }

    Spacer(modifier = Modifier.width(8.dp))

    // The remove icon appears only when the viewer may edit, and never on the owner's own row.
    if (canEdit && !isOwner) {
      ResourceIconButtonXO(
        iconRes = R.drawable.ic_clear_round,
        onClick = onRemoveClicked,
        modifier = Modifier,
        enabled = true,
        contentDescription = "",
        tint = colorResource(R.color.gray45)
      )
    }
  }
}

// endregion

// region Dialog

/**
 * The info sheet of a magazine: its header, description, notification toggle, contributors and,
 * for the owner, the edit and delete actions. [create] gives one for a section.
 */
class MagazineInfoDialog : HiltBaseFragment() {

  /**
   * Scoped to this fragment; `Content` reads its flows and `onCreate` hands it the section.
   */
  private val viewModel: MagazineInfoViewModel by viewModels()
  /**
   * Set in `onCreate`. `Content`, the callbacks and `deleteMagazine`'s callers all read it
   * afterwards.
   */
  private lateinit var section: Section
  /**
   * Compose state held on the fragment. Setting it to true makes `Content` show the delete
   * confirmation, and both dialog buttons reset it.
   */
  private val deleteRequested = mutableStateOf(false)

  // The edit screen can change the title, image and description, so they are reloaded after it.
  private val editLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
    viewModel.refreshMagazine()
  }

  /**
   * The section id comes from the arguments that `create` writes. Without them, `requireArguments`
   * throws.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Looks up the magazine among the signed-in user's sections by the remote id stored under
    // `ARG_SECTION_ID`.
    section = FlipboardManager.instance.user.getSectionById(requireArguments().getString(ARG_SECTION_ID))
    viewModel.setSection(section)
  }

  /**
   * Collects every view model flow as Compose state, so any emission recomposes the sheet. It then
   * lays out the top bar, header, description, optional notifications block, contributors and
   * owner actions in one scrolling column.
   */
  @Composable
  override fun Content() {
    val title by viewModel.title.collectAsState()
    val imageUrl by viewModel.imageUrl.collectAsState()
    val description by viewModel.description.collectAsState()
    val author by viewModel.author.collectAsState()
    val contributors by viewModel.contributors.collectAsState()
    val currentContributor by viewModel.currentContributor.collectAsState()
    val followAction by viewModel.followAction.collectAsState()
    val contributorAction by viewModel.contributorAction.collectAsState()
    val isAuthor by viewModel.isAuthorFlag().collectAsState()
    // Requires the host activity to be a `FlipboardActivity`; the cast fails for any other host.
    // The activity is passed to the invite, leave, accept, open-link and edit helpers.
    val activity = requireActivity() as FlipboardActivity

    // The whole sheet scrolls as one column, so long contributor lists push the owner actions
    // further down.
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .background(colorResource(com.flipboard.ui.core.R.color.surface_primary))
        .verticalScroll(rememberScrollState())
    ) {
      // Only `Follow` and `Unfollow` buttons are clickable. `Follow` goes to `followMagazine`, and
      // `Unfollow` goes to `toggleFollowSection`. The section is then passed to `setSection`
      // again.
      TopBar(
        action = followAction,
        onCloseClicked = { dismiss() },
        onActionClicked = {
          if (followAction == FollowAction.Follow) viewModel.followMagazine(section) else viewModel.toggleFollowSection(section)
          viewModel.setSection(section)
        }
      )
      InfoHeader(
        magazineTitle = title,
        author = author,
        isVerifiedAuthor = isAuthor,
        magazineContributors = contributors,
        magazineDescriptionCommentary = currentContributor,
        magazineCoverImage = imageUrl
      )
      // The 16dp horizontal padding here gives the body its side margins. The top bar and header
      // stay full width.
      Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        // An empty description produces no text and no 24dp top gap.
        if (description.isNotEmpty()) {
          InfoDescription(description)
        }
        // The feature setting is read on each recomposition. The toggle's state comes from
        // `notificationsEnabled`, and changes go to `onNotificationsToggleChanged`.
        if (FeatureSettingsFragment.isMagazineNotificationsEnabled()) {
          NotificationsSection(viewModel.notificationsEnabled.value, viewModel::onNotificationsToggleChanged)
        }
        // `isLoggedInOwnerOfMag` is true only when the author's user id equals the signed-in
        // user's uid. This only changes the manage button's label.
        ContributorHeader(
          followAction = followAction,
          action = contributorAction,
          isOwner = isAuthor,
          isLoggedInOwnerOfMag = author?.userid == FlipboardManager.instance.user.uid,
          onAction = {
            when (contributorAction) {
              // Passes the magazine found by the section's `magazineTarget` to the invite helper.
              // The lookup can find nothing, and that result is passed on as is.
              ContributorAction.InviteOthers -> MagazineHelper.inviteContributors(activity, section, FlipboardManager.instance.user.findMagazineByTarget(section.getMeta().magazineTarget), "magazine_view")
              ContributorAction.Leave -> tryRemoveSelfFromContributors(activity, section)
              // `Verify` does nothing while `authTarget` is null. After the invite is accepted,
              // the magazine is reloaded.
              ContributorAction.Verify -> viewModel.authTarget.value?.let { acceptInvite(activity, section, it) { viewModel.refreshMagazine() } }
              else -> {}
            }
          },
          onClickManageContributors = { viewModel.openMagazineSection(activity, section) }
        )
        // Each contributor gets a row. `isOwner` requires a non-null `userId`, so two missing ids
        // never match, and that flag hides the remove icon and shows the badge.
        contributors.forEachIndexed { index, contributor ->
          ContributorItem(
            authorUsername = contributor.getDisplayName() ?: "",
            entryTitle = contributor.authorUsername,
            contributorAvatarUrl = contributor.authorImage?.url,
            canEdit = isAuthor,
            hasTopRoundedCorners = index == 0,
            hasBottomRoundedCorners = index == contributors.size - 1,
            isOwner = contributor.userId != null && contributor.userId == author?.userid,
            onClick = {
              contributor.sectionLinks?.firstOrNull { it.isAuthorLink }?.let { link ->
                viewModel.getOpenSectionLink()(activity, link, "magazine_view")
              }
            },
            onRemoveClicked = { viewModel.contributorToRemove.value = contributor }
          )
        }
        // Edit and delete appear only for the magazine's author. Edit returns through
        // `editLauncher`, which refreshes the magazine.
        if (isAuthor) {
          OwnerActions(
            onEditClick = { viewModel.launchMagazineIntent(activity, section, editLauncher) },
            onDeleteClick = { deleteRequested.value = true }
          )
        }
        // Adds bottom space after the last element so the scroll end does not sit flush against
        // it.
        Spacer(modifier = Modifier.height(16.dp))
      }
    }

    // Removing a contributor and deleting the magazine both ask first.
    viewModel.contributorToRemove.value?.let { contributor ->
      AlertDialog(
        onDismissRequest = { viewModel.contributorToRemove.value = null },
        text = MagazineInfoDialogSingletons.areYouSureText,
        confirmButton = {
          TextButton(onClick = {
            viewModel.removeContributor(section, contributor)
            viewModel.contributorToRemove.value = null
          }) { Text(stringResource(R.string.remove_button)) }
        },
        dismissButton = {
          TextButton(onClick = { viewModel.contributorToRemove.value = null }) { Text(stringResource(R.string.cancel_button)) }
        }
      )
    }
    // The flag is cleared before `deleteMagazine` runs, so the confirmation closes even when the
    // request later fails.
    if (deleteRequested.value) {
      AlertDialog(
        onDismissRequest = { deleteRequested.value = false },
        text = MagazineInfoDialogSingletons.areYouSureTextAlt,
        confirmButton = {
          TextButton(onClick = {
            deleteRequested.value = false
            deleteMagazine()
          }) { Text(stringResource(R.string.delete_section_alert_title)) }
        },
        dismissButton = {
          TextButton(onClick = { deleteRequested.value = false }) { Text(stringResource(R.string.cancel_button)) }
        }
      )
    }
  }

  /** Deletes the magazine on the server; once done, it leaves the user's magazines and the sheet closes. */
  private fun deleteMagazine() {
    // Nothing happens without a known magazine target. The dialog has already closed, so the user
    // sees no feedback.
    val target = viewModel.magazineTarget.value ?: return
    // The same user object is captured for the request and for removing the magazine after
    // success.
    val user = FlipboardManager.instance.user
    // Both outcomes go through `runFunctionOnMainThread` before touching the user or the fragment.
    FlipboardManager.instance.sharedStorage.deleteMagazine(user, target, object : FlapApi.Callback<Map<String, Any>> {
      override fun onSuccess(result: Map<String, Any>?) {
        FlipboardManager.instance.runFunctionOnMainThread {
          user.removeMagazine(target)
          // `dismissAllowingStateLoss` still closes the sheet if the fragment's state was saved
          // while the request was running.
          dismissAllowingStateLoss()
        }
      }

      // On failure the sheet stays open and the magazine stays in the user's list.
      override fun onError(msg: String?) {
        FlipboardManager.instance.runFunctionOnMainThread {
          // The context is null once the fragment has detached, and then the toast is skipped.
          val ctx = context
          if (ctx != null) ViewUtils.showToast(ctx, R.string.please_try_again_later)
        }
      }
    })
  }

  companion object {
    /**
     * The same key is written by `create` and read in `onCreate`.
     */
    private const val ARG_SECTION_ID = "section_id"

    /**
     * This is the way to build the sheet. It stores the section's remote id, not the section
     * object, so `onCreate` looks the section up again.
     */
    fun create(section: Section): MagazineInfoDialog = MagazineInfoDialog().apply {
      arguments = Bundle().apply { putString(ARG_SECTION_ID, section.getRemoteId()) }
    }
  }
}

// endregion
