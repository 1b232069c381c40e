/*
 * Lets the Flap base URL be overridden from a single-choice dialog, keeping the choice and any
 * user-added URLs in settings preferences; baseUrl falls back to the production URL when no
 * override is stored. The last list entry opens a text dialog for a custom URL. Closing that
 * dialog in any way reopens the list, where a newly added URL appears.
 */
package flipboard.service

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import ads2.DialogBuilders
import app.prefs.PrefsDelegates
import app.prefs.ViewUtils
import flipboard.core.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import text.lazyDelegate

object FlapBaseUrlSettings {

    private val validDefaultUrls = linkedSetOf(
            "https://fbprod.flipboard.com",
            "https://gumby.flipboard.com",
            "https://staging.flipboard.com"
    )

    private var baseUrlOverride by lazyDelegate {
        with(PrefsDelegates) { SettingsPreferences.getSettingsPrefs().stringPref("pref_key_flap_base_url_override") }
    }

    @JvmStatic
    val baseUrl: String
        @JvmName("baseUrlValue") get() = baseUrlOverride ?: "https://fbprod.flipboard.com"
    @JvmStatic fun getBaseUrl() = baseUrl

    private var baseUrlCustomOverrides by lazyDelegate {
        with(PrefsDelegates) { SettingsPreferences.getSettingsPrefs().stringSetPref("pref_key_flap_base_url_custom_overrides_set") }
    }

    fun showOverrideDialog(context: Context, onBaseUrlChanged: (() -> Unit)) {
        // Index 0 is the follow-default entry, then the saved custom URLs, then the known hosts,
        // with the add-custom entry last; adding to a set drops repeats.
        val items = (setOf("(Follow app default):\nhttps://fbprod.flipboard.com") +
                (baseUrlCustomOverrides ?: setOf()).toList() +
                validDefaultUrls.toList() +
                listOf("(Add custom URL…)")).toTypedArray()

        // An override missing from the list gives -1, so no entry starts checked.
        var selected = if (baseUrlOverride != null) { items.indexOf(baseUrlOverride) } else { 0 }

        val customOverrideDialogBuilder = DialogBuilders.withTitle(MaterialAlertDialogBuilder(context), "Override Flap base URL")
                .setSingleChoiceItems(items as Array<CharSequence>, selected) { dialog, which ->
                    selected = which
                    // Picking the add-custom entry closes this dialog without saving and moves to
                    // the text dialog.
                    if (which == items.lastIndex) {
                        dialog.dismiss()
                        showCustomUrlDialog(context, onBaseUrlChanged = onBaseUrlChanged)
                    }
                }
                .setPositiveButton(R.string.done_button, { _, _ ->
                    val previousValue = baseUrl
                    // Index 0 clears the override; any other index stores that entry's text, and
                    // getOrNull maps -1 to null.
                    if (selected == 0) {
                        baseUrlOverride = null
                    } else {
                        baseUrlOverride = items.getOrNull(selected)
                    }
                    // The callback runs only when the effective URL actually changed.
                    if (previousValue != baseUrl) {
                        onBaseUrlChanged()
                    }
                })
                .setNegativeButton(R.string.cancel_button, null)
                .setNeutralButton("Reset", { _, _ ->
                    baseUrlCustomOverrides = null
                    val previousValue = baseUrl
                    baseUrlOverride = null
                    if (previousValue != baseUrl) {
                        onBaseUrlChanged()
                    }
                })

        customOverrideDialogBuilder.show()
    }

    private fun showCustomUrlDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        val dialogContent = View.inflate(context, R.layout.dialog_edit_text, null)
        val input = dialogContent.findViewById<EditText>(R.id.dialog_edit_text_input)
        input.setRawInputType(InputType.TYPE_TEXT_VARIATION_URI)

        val prefix = "https://"
        val suffix = ".flipboard.com"
        input.setText(prefix + suffix, TextView.BufferType.EDITABLE)
        input.setSelection(prefix.length)

        val dialog = DialogBuilders.withTitle(MaterialAlertDialogBuilder(context), "Enter custom Flap base URL")
                .setView(dialogContent)
                .setPositiveButton(R.string.add_button, { _, _ ->
                    val customUrl = input.text.toString().trim()
                    // Unparseable text only shows a toast; the dialog still closes, and the
                    // dismiss listener reopens the list.
                    if (customUrl.toHttpUrlOrNull() == null) {
                        ViewUtils.showToast(context, "Custom Flap base URL is invalid!")
                        return@setPositiveButton
                    }
                    // Known hosts are already listed, so only other URLs join the saved set, which
                    // is copied and reassigned so the preference is rewritten.
                    if (!validDefaultUrls.contains(customUrl)) {
                        baseUrlCustomOverrides = (baseUrlCustomOverrides?.toMutableSet() ?: mutableSetOf()).apply {
                            add(customUrl)
                        }
                    }
                })
                .setNegativeButton(R.string.cancel_button, null)
                .setOnDismissListener { _ ->
                    showOverrideDialog(context, onBaseUrlChanged = onBaseUrlChanged)
                }
                .create()

        val window = dialog.window
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        dialog.show()
        input.requestFocus()
    }
}
