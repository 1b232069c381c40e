package flipboard.model

/**
 * How a user communication is shown.
 */
enum class UserCommsDisplayType {
    SLIDE_UP_SHEET,
    FULL_SCREEN,
    HINT,
    SNACKBAR,
    TOAST
}
