package flipboard.model

import flipboard.gui.PopoverWindow

/**
 * A user communication (dialog, snackbar, tooltip or education screen), as the server or the
 * local table defines it. snackbarDurationMS is the snackbar's duration in milliseconds.
 */
class UserCommsItem(
    id: String = "",
    type: UserCommsType? = null,
    title: String? = null,
    subtitle: String? = null,
    displayType: UserCommsDisplayType? = null,
    actionButtonText: String? = null,
    dismissButtonText: String? = null,
    onActionButtonTapAction: UserCommsAction? = null,
    userCommsPages: List<UserCommsPage>? = null,
    snackbarDurationMS: Int = 0,
    tooltipArrowOrientation: PopoverWindow.Orientation = PopoverWindow.Orientation.VERTICAL
) {
    val id: String = id
    val type: UserCommsType? = type
    val title: String? = title
    val description: String? = subtitle
    val displayStyleType: UserCommsDisplayType? = displayType
    val acceptButtonTitle: String? = actionButtonText
    val closeButtonTitle: String? = dismissButtonText
    val acceptButtonAction: UserCommsAction? = onActionButtonTapAction
    val pages: List<UserCommsPage>? = userCommsPages
    val duration: Int = snackbarDurationMS
    val orientation: PopoverWindow.Orientation = tooltipArrowOrientation

    /**
     * An item can be shown when it has an id and a type.
     */
    val isValid: Boolean
        get() = id.isNotEmpty() && type != null
}
