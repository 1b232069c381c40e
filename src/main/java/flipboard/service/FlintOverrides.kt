/*
 * Keeps developer overrides for the Flint base URL, an ad override and an order override in
 * settings preferences, and provides dialogs to edit them. baseUrl resolves to the stored override
 * or to the default. The base URL dialog lists a default entry, saved custom URLs, the known URLs
 * and an entry for adding a URL. Choosing the add entry closes the list and opens a text dialog
 * whose dismissal always reopens the list, so an added URL must still be selected and confirmed to
 * take effect. Callbacks run only from the save, remove, apply and reset helpers.
 */
package flipboard.service

import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dialogs.setTitleText
import flipboard.core.R
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import text.lazyDelegate
import text.nullIfEmpty
import app.prefs.PrefsDelegates.stringPref
import app.prefs.PrefsDelegates.stringSetPref
import app.prefs.ViewUtils

object FlintOverrides {
    @JvmStatic
    val defaultBaseUrl = "https://ad.app.example"

    /**
     * Insertion order puts the default first; addCustomBaseUrl also checks this set so a known URL
     * is never stored as a custom one.
     */
    private val knownBaseUrls = linkedSetOf(defaultBaseUrl, "https://ad-beta.app.example")

    private val baseUrlOverridePref = lazyDelegate { createBaseUrlOverridePref() }
    /**
     * Null means no override, and baseUrl then falls back to defaultBaseUrl.
     */
    private var baseUrlOverride: String? by baseUrlOverridePref

    private val baseUrlCustomOverridesPref = lazyDelegate  { createCustomOverridesPref() }
    private var baseUrlCustomOverrides: Set<String>? by baseUrlCustomOverridesPref

    private val adOverridePref = lazyDelegate { createAdOverridePref() }
    var adOverride: String? by adOverridePref
    private val orderOverridePref = lazyDelegate { createOrderOverridePref() }
    var orderOverride: String? by orderOverridePref

    @JvmStatic
    val baseUrl: String @JvmName("baseUrlValue") get() = baseUrlOverride ?: defaultBaseUrl
    @JvmStatic fun getBaseUrl() = baseUrl
    fun getAdOverride2() = adOverride
    fun getOrderOverride2() = orderOverride

    private fun createAdOverridePref() = SettingsPreferences.settingsPrefs.stringPref("ad_override")

    private fun createCustomOverridesPref() = SettingsPreferences.settingsPrefs.stringSetPref("pref_key_flint_base_url_custom_overrides_set")

    private fun createBaseUrlOverridePref() = SettingsPreferences.settingsPrefs.stringPref("pref_key_flint_base_url_override")

    private fun createOrderOverridePref() = SettingsPreferences.settingsPrefs.stringPref("order_override")

    /**
     * Follows the same flow as the other override dialogs: Confirm saves the trimmed text, Remove
     * clears it, and Cancel does nothing.
     */
    fun showAdOverrideDialog(context: Context, onAdOverrideChanged: () -> Unit) {
        View.inflate(context, R.layout.dialog_edit_text, null).apply {
            findViewById<EditText>(R.id.dialog_edit_text_input)
                .apply {
                    setText(adOverride)
                    selectAll()
                }
                .let {
                    MaterialAlertDialogBuilder(context).setTitleText("Enter ad override")
                        .setView(this)
                        .setPositiveButton(R.string.confirm_button) { _, _ -> saveAdOverride(it, onAdOverrideChanged) }
                        .setNegativeButton(R.string.cancel_button, null)
                        .setNeutralButton(R.string.remove_button) { _, _ -> removeAdOverride(onAdOverrideChanged) }
                        .create()
                        .apply {
                            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                            show()
                            it.requestFocus()
                        }
                }
        }
    }

    /**
     * Stores and notifies only on a real change, whereas removeAdOverride notifies every time.
     */
    private fun saveAdOverride(it: EditText, onAdOverrideChanged: () -> Unit) {
        it.text.toString().trim().toString().nullIfEmpty()
            .let { newOverride ->
                if (adOverride != newOverride) {
                    adOverride = newOverride
                    onAdOverrideChanged()
                }
            }
    }

    private fun removeAdOverride(onAdOverrideChanged: () -> Unit) {
        adOverride = null
        onAdOverrideChanged()
    }

    fun showBaseUrlDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        // A linked set fixes the entry order and collapses repeats, so a custom URL equal to a
        // known one appears only once, at its custom position. Entry 0 is a label rather than a
        // URL, and the last entry is the add action.
        linkedSetOf<String>()
            .apply {
                add("(Follow app default):\n$defaultBaseUrl")
                baseUrlCustomOverrides?.let { addAll(it) }
                addAll(knownBaseUrls)
                add("(Add custom URL\u2026)")
            }
            .let {
                it.toTypedArray()
                    .let {
                        // selectedOption is shared by both listeners: the click listener updates
                        // it and Done reads it, so Done applies the row tapped last.
                        var selectedOption = if (baseUrlOverride != null) it.indexOf(baseUrlOverride) else 0

                        MaterialAlertDialogBuilder(context).setTitleText("Override Flint base URL")
                            .setSingleChoiceItems(it, selectedOption) { dialog, i ->
                                selectedOption = i
                                // The add entry acts at once; dismissing the list keeps the add
                                // entry from being applied as a URL, and the list returns from the
                                // custom dialog.
                                if (i == it.lastIndex) {
                                    dialog.dismiss()
                                    showCustomBaseUrlDialog(context, onBaseUrlChanged)
                                }
                            }
                            .setPositiveButton(R.string.done_button) { _, _ -> applyBaseUrlSelection(it, selectedOption, onBaseUrlChanged) }
                            .setNegativeButton(R.string.cancel_button, null)
                            .setNeutralButton("Reset") { _, _ -> resetBaseUrl(onBaseUrlChanged) }
                            .show()
                    }
            }
    }

    private fun applyBaseUrlSelection(it: Array<String>, selectedOption: Int, onBaseUrlChanged: () -> Unit) {
        val origUrl = baseUrl
        // Option 0 is the app default entry
        baseUrlOverride = if (selectedOption == 0) null else it.getOrNull(selectedOption)
        if (origUrl != baseUrl) {
            onBaseUrlChanged()
        }
    }

    /**
     * Clears the saved custom URLs as well as the override. origUrl is read before the override is
     * cleared, so the callback runs only if an override that differed from the default was in
     * effect.
     */
    private fun resetBaseUrl(onBaseUrlChanged: () -> Unit) {
        baseUrlCustomOverrides = null
        val origUrl = baseUrl
        baseUrlOverride = null
        if (origUrl != baseUrl) {
            onBaseUrlChanged()
        }
    }

    /**
     * Only adds to the custom list and never sets the override; onBaseUrlChanged is passed through
     * just so the reopened list can use it.
     */
    private fun showCustomBaseUrlDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        View.inflate(context, R.layout.dialog_edit_text, null)
        .apply {
            findViewById<EditText>(R.id.dialog_edit_text_input)
                .apply {
                    setRawInputType(InputType.TYPE_TEXT_VARIATION_URI)
                    val baseUrlPrefix = "https://"
                    val baseUrlSuffix = ".app.example"
                    setText(baseUrlPrefix + baseUrlSuffix, TextView.BufferType.EDITABLE)
                    // The field is prefilled with a scheme and a host suffix, and the cursor sits
                    // after the scheme so typed text lands before the suffix.
                    setSelection(baseUrlPrefix.length)
                }
                .let {
                    MaterialAlertDialogBuilder(context).setTitleText("Enter custom Flint base URL")
                        .setView(this)
                        .setPositiveButton(R.string.add_button) { _, _ -> addCustomBaseUrl(it, context) }
                        .setNegativeButton(R.string.cancel_button, null)
                        .setOnDismissListener { reopenBaseUrlDialog(context, onBaseUrlChanged, it) }
                        .create()
                        .apply {
                            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                            show()
                            it.requestFocus()
                        }
                }
        }
    }

    private fun reopenBaseUrlDialog(context: Context, onBaseUrlChanged: () -> Unit, it: DialogInterface) {
        showBaseUrlDialog(context, onBaseUrlChanged)
    }

    private fun addCustomBaseUrl(it: EditText, context: Context) {
        it.text.toString().trim().toString()
            .let {
                // toHttpUrlOrNull returns null for text that does not parse as an http or https
                // URL; in that case a message is shown and nothing is stored.
                if (it.toHttpUrlOrNull() == null) {
                    ViewUtils.showMessage(context, "Custom Flint base URL is invalid!")
                    return
                }
                // Known URLs are already listed, so only other URLs are saved. The stored set is
                // copied, extended and written back, and re-adding an existing custom URL leaves
                // it unchanged.
                if (!knownBaseUrls.contains(it)) {
                    (baseUrlCustomOverrides?.toMutableSet()
                        ?: linkedSetOf())
                        .apply {
                            add(it)
                        }
                        .let { baseUrlCustomOverrides = it }
                }
            }
    }

    fun showOrderOverrideDialog(context: Context, onOrderOverrideChanged: () -> Unit) {
        View.inflate(context, R.layout.dialog_edit_text, null).apply {
            findViewById<EditText>(R.id.dialog_edit_text_input)
                .apply {
                    // Requests a numeric keyboard only; the order override is stored as text
                    // without validation.
                    setRawInputType(InputType.TYPE_CLASS_NUMBER)
                    setText(orderOverride)
                    selectAll()
                }
                .let {
                    MaterialAlertDialogBuilder(context).setTitleText("Enter order override")
                        .setView(this)
                        .setPositiveButton(R.string.confirm_button) { _, _ -> saveOrderOverride(it, onOrderOverrideChanged) }
                        .setNegativeButton(R.string.cancel_button, null)
                        .setNeutralButton(R.string.remove_button) { _, _ -> removeOrderOverride(onOrderOverrideChanged) }
                        .create()
                        .apply {
                            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                            show()
                            it.requestFocus()
                        }
                }
        }

    }

    /**
     * Uses the same compare-then-write rule as saveAdOverride, applied to orderOverride.
     */
    private fun saveOrderOverride(it: EditText, onOrderOverrideChanged: () -> Unit) {
        it.text.toString().trim().toString().nullIfEmpty()
            .let { newOverride ->
                if (orderOverride != newOverride) {
                    orderOverride = newOverride
                    onOrderOverrideChanged()
                }
            }
    }

    private fun removeOrderOverride(onOrderOverrideChanged: () -> Unit) {
        orderOverride = null
        onOrderOverrideChanged()
    }
}
