/*
 * Builds a developer screen of preference rows that each open a sample dialog, for checking how
 * dialogs lay out with different titles, messages, buttons and choice lists. onCreatePreferences
 * adds one row for a validated text-entry dialog and then calls addDialogVariants five times. Each
 * of those calls adds nine categories through addDialogCategory, and each category adds seven
 * rows, one per button combination. Every row's click listener captures its settings and forwards
 * them to showAlertDialog, which builds either a dialog fragment or a Material builder dialog. No
 * row has a key, so nothing on this screen is stored in preferences.
 */
package app.settings

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import app.prefs.ViewUtils
import text.StringUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dialogs.DialogBuilder as AlertDialogFragment
import dialogs.DialogListener
import dialogs.EditTextDialogFragment
import ads2.DialogBuilders
import kotlin.collections.toBooleanArray

class DialogTestSettingsFragment : PreferenceFragmentCompat() {

    /**
     * Single-choice listener with no action. Picking an item only moves the check mark, and the
     * dialog stays open.
     */
    private fun ignoreSingleChoice(dialog: DialogInterface, which: Int) {
        // Do nothing
    }

    /**
     * Multi-choice listener with no action. The list itself toggles each item's checked state.
     */
    private fun ignoreMultiChoice(dialog: DialogInterface, which: Int, isChecked: Boolean) {
        // Do nothing
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Names the preferences file for this screen's manager, the same name the feature screen
        // uses. Rows here have no keys, so nothing is written to it.
        preferenceManager.setSharedPreferencesName("flipboard_settings")

        val context = requireContext()
        // All rows are added to this screen in code, and it is installed only at the end with
        // setPreferenceScreen.
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)

        val editTextCategory = PreferenceCategory(context)
        editTextCategory.setTitle("Test validate edit text")
        editTextCategory.setIconSpaceReserved(false)
        preferenceScreen.addPreference(editTextCategory)

        val editTextDialog = Preference(context)
        editTextDialog.setTitle("Dialog with edit text")
        // The handler returns true, so the click counts as handled.
        editTextDialog.setOnPreferenceClickListener { preference ->
            onEditTextClick(preference)
        }
        editTextDialog.setIconSpaceReserved(false)
        editTextCategory.addPreference(editTextDialog)

        // The order of these five calls sets the order of categories on screen. Example: the
        // "Single choice" call passes the shared sample array as singleChoices, so each of its 63
        // rows opens a dialog with three radio items.
        addDialogVariants(context, preferenceScreen, "No choices", null, null, isFragment = false)
        addDialogVariants(context, preferenceScreen, "Single choice", ChoiceSamples.getChoices(), null, isFragment = false)
        // Only the builder dialogs get a multi-choice variant, because the fragment branch of
        // showAlertDialog applies single choices only.
        addDialogVariants(context, preferenceScreen, "Multiple choice", null, ChoiceSamples.getChoices(), isFragment = false)
        // isFragment = true sends these rows down the fragment branch of showAlertDialog.
        addDialogVariants(context, preferenceScreen, "Dialog fragment with no choices", null, null, isFragment = true)
        addDialogVariants(context, preferenceScreen, "Dialog fragment with single choices", ChoiceSamples.getChoices(), null, isFragment = true)

        setPreferenceScreen(preferenceScreen)
    }

    private fun onEditTextClick(preference: Preference): Boolean {
        // The cast requires the host activity to be a FlipboardActivity, and it throws for any
        // other host.
        showValidatedEditDialog(activity as FlipboardActivity)
        return true
    }

    /**
     * Adds nine categories for one choice setup, pairing each title case (short, long, none) with
     * each message case (short, long, none). Only the strings differ between the calls. The prefix
     * ends each category title so the five setups can be told apart. Each call adds 9 categories ×
     * 7 rows = 63 rows.
     */
    private fun addDialogVariants(context: Context, preferenceScreen: PreferenceScreen, prefix: String, singleChoices: Array<String>?, multiChoices: Array<String>?, isFragment: Boolean) {
        addDialogCategory(
            context = context,
            preferenceScreen = preferenceScreen,
            categoryTitle = "Dialog with short title and no message: $prefix",
            isFragment = isFragment,
            dialogTitle = "This title is short",
            dialogMessage = null,
            singleChoices = singleChoices,
            multiChoices = multiChoices
        )
        addDialogCategory(
            context = context,
            preferenceScreen = preferenceScreen,
            categoryTitle = "Dialog with short title and short message: $prefix",
            isFragment = isFragment,
            dialogTitle = "This title is short",
            dialogMessage = "This message is short",
            singleChoices = singleChoices,
            multiChoices = multiChoices
        )
        addDialogCategory(
            context = context,
            preferenceScreen = preferenceScreen,
            categoryTitle = "Dialog with short title and long message: $prefix",
            isFragment = isFragment,
            dialogTitle = "This title is short",
            dialogMessage = "This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long ",
            singleChoices = singleChoices,
            multiChoices = multiChoices
        )
        addDialogCategory(
            context = context,
            preferenceScreen = preferenceScreen,
            categoryTitle = "Dialog with no title and short message: $prefix",
            isFragment = isFragment,
            dialogTitle = null,
            dialogMessage = "This message is short",
            singleChoices = singleChoices,
            multiChoices = multiChoices
        )
        addDialogCategory(
            context = context,
            preferenceScreen = preferenceScreen,
            categoryTitle = "Dialog with no title and long message: $prefix",
            isFragment = isFragment,
            dialogTitle = null,
            dialogMessage = "This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long ",
            singleChoices = singleChoices,
            multiChoices = multiChoices
        )
        addDialogCategory(
            context = context,
            preferenceScreen = preferenceScreen,
            categoryTitle = "Dialog with no title and no message: $prefix",
            isFragment = isFragment,
            dialogTitle = null,
            dialogMessage = null,
            singleChoices = singleChoices,
            multiChoices = multiChoices
        )
        addDialogCategory(
            context = context,
            preferenceScreen = preferenceScreen,
            categoryTitle = "Dialog with long title and short message: $prefix",
            isFragment = isFragment,
            dialogTitle = "This title is long, it's for sure longer than the short title. Including this count",
            dialogMessage = "This message is short",
            singleChoices = singleChoices,
            multiChoices = multiChoices
        )
        addDialogCategory(
            context = context,
            preferenceScreen = preferenceScreen,
            categoryTitle = "Dialog with long title and long message: $prefix",
            isFragment = isFragment,
            dialogTitle = "This title is long, it's for sure longer than the short title. Including this count",
            dialogMessage = "This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long ",
            singleChoices = singleChoices,
            multiChoices = multiChoices
        )
        addDialogCategory(
            context = context,
            preferenceScreen = preferenceScreen,
            categoryTitle = "Dialog with long title and no message: $prefix",
            isFragment = isFragment,
            dialogTitle = "This title is long, it's for sure longer than the short title. Including this count",
            dialogMessage = null,
            singleChoices = singleChoices,
            multiChoices = multiChoices
        )
    }

    /**
     * Adds one category and then seven rows under it, one for each non-empty set of the three
     * buttons. Each row's listener captures this call's arguments, so every click builds a new
     * dialog from them instead of reusing one.
     */
    private fun addDialogCategory(
        context: Context,
        preferenceScreen: PreferenceScreen,
        categoryTitle: String,
        isFragment: Boolean,
        dialogTitle: String?,
        dialogMessage: String?,
        singleChoices: Array<String>?,
        multiChoices: Array<String>?
    ) {
        val dialogCategory = PreferenceCategory(context)
        dialogCategory.setTitle(categoryTitle)
        dialogCategory.setIconSpaceReserved(false)
        preferenceScreen.addPreference(dialogCategory)

        val positiveOnlyDialog = Preference(context)
        positiveOnlyDialog.setTitle("Dialog with positive button")
        positiveOnlyDialog.setOnPreferenceClickListener { preference ->
            onPositiveClick(context, isFragment, dialogTitle, dialogMessage, singleChoices, multiChoices, preference)
        }
        positiveOnlyDialog.setIconSpaceReserved(false)
        dialogCategory.addPreference(positiveOnlyDialog)

        val negativeOnlyDialog = Preference(context)
        negativeOnlyDialog.setTitle("Dialog with negative button")
        negativeOnlyDialog.setOnPreferenceClickListener { preference ->
            onNegativeClick(context, isFragment, dialogTitle, dialogMessage, singleChoices, multiChoices, preference)
        }
        negativeOnlyDialog.setIconSpaceReserved(false)
        dialogCategory.addPreference(negativeOnlyDialog)

        val neutralOnlyDialog = Preference(context)
        neutralOnlyDialog.setTitle("Dialog with Neutral button")
        neutralOnlyDialog.setOnPreferenceClickListener { preference ->
            onNeutralClick(context, isFragment, dialogTitle, dialogMessage, singleChoices, multiChoices, preference)
        }
        neutralOnlyDialog.setIconSpaceReserved(false)
        dialogCategory.addPreference(neutralOnlyDialog)

        val positiveNegativeDialog = Preference(context)
        positiveNegativeDialog.setTitle("Dialog with positive and negative")
        positiveNegativeDialog.setOnPreferenceClickListener { preference ->
            onPositiveNegativeClick(context, isFragment, dialogTitle, dialogMessage, singleChoices, multiChoices, preference)
        }
        positiveNegativeDialog.setIconSpaceReserved(false)
        dialogCategory.addPreference(positiveNegativeDialog)

        val positiveNeutralDialog = Preference(context)
        positiveNeutralDialog.setTitle("Dialog with positive and neutral")
        positiveNeutralDialog.setOnPreferenceClickListener { preference ->
            onPositiveNeutralClick(context, isFragment, dialogTitle, dialogMessage, singleChoices, multiChoices, preference)
        }
        positiveNeutralDialog.setIconSpaceReserved(false)
        dialogCategory.addPreference(positiveNeutralDialog)

        val negativeNeutralDialog = Preference(context)
        negativeNeutralDialog.setTitle("Dialog with Negative and neutral")
        negativeNeutralDialog.setOnPreferenceClickListener { preference ->
            onNegativeNeutralClick(context, isFragment, dialogTitle, dialogMessage, singleChoices, multiChoices, preference)
        }
        negativeNeutralDialog.setIconSpaceReserved(false)
        dialogCategory.addPreference(negativeNeutralDialog)

        val threeButtonDialog = Preference(context)
        threeButtonDialog.setTitle("Dialog with three buttons")
        threeButtonDialog.setOnPreferenceClickListener { preference ->
            onThreeButtonsClick(context, isFragment, dialogTitle, dialogMessage, singleChoices, multiChoices, preference)
        }
        threeButtonDialog.setIconSpaceReserved(false)
        dialogCategory.addPreference(threeButtonDialog)
    }

    /**
     * Each of the seven click handlers fixes which button labels are non-null and passes
     * everything else through unchanged. A null label means that button is left off. The
     * preference argument is unused, and returning true marks the click as handled.
     */
    private fun onPositiveClick(context: Context, isFragment: Boolean, title: String?, message: String?, singleChoices: Array<String>?, multiChoices: Array<String>?, preference: Preference): Boolean {
        showAlertDialog(context, isFragment, title, message, "Positive", null, null, singleChoices, multiChoices)
        return true
    }

    private fun onNegativeClick(context: Context, isFragment: Boolean, title: String?, message: String?, singleChoices: Array<String>?, multiChoices: Array<String>?, preference: Preference): Boolean {
        showAlertDialog(context, isFragment, title, message, null, "Negative", null, singleChoices, multiChoices)
        return true
    }

    private fun onNeutralClick(context: Context, isFragment: Boolean, title: String?, message: String?, singleChoices: Array<String>?, multiChoices: Array<String>?, preference: Preference): Boolean {
        showAlertDialog(context, isFragment, title, message, null, null, "Neutral", singleChoices, multiChoices)
        return true
    }

    private fun onPositiveNegativeClick(context: Context, isFragment: Boolean, title: String?, message: String?, singleChoices: Array<String>?, multiChoices: Array<String>?, preference: Preference): Boolean {
        showAlertDialog(context, isFragment, title, message, "Positive", "Negative", null, singleChoices, multiChoices)
        return true
    }

    private fun onPositiveNeutralClick(context: Context, isFragment: Boolean, title: String?, message: String?, singleChoices: Array<String>?, multiChoices: Array<String>?, preference: Preference): Boolean {
        showAlertDialog(context, isFragment, title, message, "Positive", null, "Neutral", singleChoices, multiChoices)
        return true
    }

    private fun onNegativeNeutralClick(context: Context, isFragment: Boolean, title: String?, message: String?, singleChoices: Array<String>?, multiChoices: Array<String>?, preference: Preference): Boolean {
        showAlertDialog(context, isFragment, title, message, null, "Negative", "Neutral", singleChoices, multiChoices)
        return true
    }

    private fun onThreeButtonsClick(context: Context, isFragment: Boolean, title: String?, message: String?, singleChoices: Array<String>?, multiChoices: Array<String>?, preference: Preference): Boolean {
        showAlertDialog(context, isFragment, title, message, "Positive", "Negative", "Neutral", singleChoices, multiChoices)
        return true
    }

    // region validated edit text

    private fun showValidatedEditDialog(activity: FlipboardActivity) {
        // Sets up the field first. showEditDialog then adds the title, buttons and listener, and
        // shows the dialog as its last step.
        val editDialog = EditTextDialogFragment()

        // The flags are combined with bitwise or, so all three apply together.
        editDialog.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
        // The cap and the validator agree. Text of exactly 140 characters fits the field
        // and passes validation.
        editDialog.setMaxLength(140)
        editDialog.setShowCharacterCount(true)
        // The prefilled text is 14 characters long and passes validateInput, so OK works without
        // any editing.
        editDialog.setInputText("This is a test")
        editDialog.setInputHint("Field Name")
        // Registers validateInput as the fragment's check for the entered text.
        editDialog.setInputValidator { validateInput(it) }

        showEditDialog(editDialog, activity)
    }

    /**
     * Kotlin's length counts UTF-16 units, so a character outside the basic plane, such as many
     * emoji, uses two of the 140.
     */
    private fun validateInput(input: String): Boolean {
        // Accepts only text that is not blank and is 1 to 140 characters long. For example, "   "
        // fails, and a 140-character string passes.
        return !StringUtils.isBlank(input) && input.length <= 140
    }

    /**
     * Sets the title, buttons and listener, then shows the fragment under the tag "edit_dialog"
     * through the given activity.
     */
    private fun showEditDialog(editDialog: EditTextDialogFragment, activity: FlipboardActivity) {
        editDialog.setTitle("This is a test")
        editDialog.setDialogCancelable(false)
        editDialog.setPositiveButtonRes(R.string.ok_button)
        editDialog.setNegativeButtonRes(R.string.cancel_button)
        editDialog.setListener(object : DialogListener() {
            override fun onPositive(dialog: DialogFragment) {
                // Reads the fragment's current validity. When it is false the dialog is not
                // dismissed, so the user stays in it to correct the text. Example: 141 characters,
                // or only spaces, keeps the dialog open.
                val valid = editDialog.validityCheck().invoke() as Boolean
                if (valid) {
                    dialog.dismiss()
                }
            }

            override fun onNegative(dialog: DialogFragment) {
                // Cancel dismisses without any check.
                dialog.dismiss()
            }

            override fun onDialogShown(dialog: DialogFragment) {
                // The view can be null, so the keyboard is requested only when the view exists.
                val dialogView = dialog.view
                if (dialogView != null) {
                    ViewUtils.showKeyboard(dialogView)
                }
            }
        })
        editDialog.showDialog(activity, "edit_dialog")
    }

    // endregion

    private fun showAlertDialog(context: Context, isFragment: Boolean, title: String?, message: String?, positiveButtonText: String?, negativeButtonText: String?, neutralButtonText: String?, singleChoices: Array<String>?, multiChoices: Array<String>?) {
        // Fragment branch: sets only the non-null parts and shows the fragment through
        // parentFragmentManager with no tag. Multi choices are not applied here. The return keeps
        // the builder branch below from also showing a dialog.
        if (isFragment) {
            val dialog = AlertDialogFragment()
            if (title != null) dialog.setTitle(title)
            if (message != null) dialog.setMessage(message)
            if (positiveButtonText != null) dialog.setPositiveButtonText(positiveButtonText)
            if (negativeButtonText != null) dialog.setNegativeButtonText(negativeButtonText)
            if (neutralButtonText != null) dialog.setNeutralButtonText(neutralButtonText)
            // Index 0 preselects the first item, which is "one" for the sample array.
            if (singleChoices != null) dialog.setSingleChoiceItems(singleChoices, 0)
            dialog.show(parentFragmentManager, null)
            return
        }

        // Builder branch: each non-null part is set, and the dialog is built and shown inside
        // also.
        MaterialAlertDialogBuilder(context).also { alertDialog ->
            if (title != null) DialogBuilders.setTitle(alertDialog, title)
            if (message != null) alertDialog.setMessage(message)
            // A null click listener still lets the button close the dialog, because AlertDialog
            // buttons dismiss after any click.
            if (positiveButtonText != null) alertDialog.setPositiveButton(positiveButtonText, null)
            if (negativeButtonText != null) alertDialog.setNegativeButton(negativeButtonText, null)
            if (neutralButtonText != null) alertDialog.setNeutralButton(neutralButtonText, null)
            if (singleChoices != null) alertDialog.setSingleChoiceItems(singleChoices, 0) { dialog, which ->
                ignoreSingleChoice(dialog, which)
            }
            // The checked states all start false and match the item count. For the three samples
            // that is [false, false, false].
            if (multiChoices != null) alertDialog.setMultiChoiceItems(multiChoices, multiChoices.map { false }.toBooleanArray()) { dialog, which, isChecked ->
                ignoreMultiChoice(dialog, which, isChecked)
            }
            alertDialog.show()
        }
    }
}
