/*
 * Holds developer overrides for an ad unit ID and its display name, a set of custom unit IDs, a
 * pre-roll unit ID and an FLCPM value, each bound to a string or string-set preference in
 * SettingsPreferences.settingsPrefs. Every property is delegated to a preference delegate built
 * through lazyDelegate from one of the private create functions. The show…Dialog methods inflate a
 * one-field edit dialog and prefill it. On confirmation they pass the field to a private helper
 * that writes the property and then runs the caller's callback, so callers learn about changes
 * only through that callback.
 */
package flipboard.service

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dialogs.setTitleText
import flipboard.core.R
import text.lazyDelegate
import text.nullIfEmpty
import text.takeIfNotEmpty
import app.prefs.PrefsDelegates.stringPref
import app.prefs.PrefsDelegates.stringSetPref

object AdUnitOverrides {
    private val unitIdOverridePref = lazyDelegate { createUnitIdOverridePref() }
    /**
     * The JvmName on both accessors keeps the Java getter and setter from clashing with the
     * explicit getUnitIdOverride and setUnitIdOverride functions below, which would otherwise
     * compile to the same JVM signatures.
     */
    @get:JvmName("unitIdOverrideValue") @set:JvmName("unitIdOverrideValue") var unitIdOverride: String? by unitIdOverridePref

    private val unitIdOverrideNamePref = lazyDelegate { createUnitIdOverrideNamePref() }
    /**
     * Only the setter is renamed, because setUnitIdOverrideName below already takes the default
     * setter name while the default getter name is free.
     */
    @set:JvmName("unitIdOverrideNameValue") var unitIdOverrideName: String? by unitIdOverrideNamePref

    private val prerollUnitIdOverridePref = lazyDelegate { createPrerollOverridePref() }
    var prerollUnitIdOverride: String? by prerollUnitIdOverridePref

    private val unitIdCustomOverridesPref = lazyDelegate { createUnitIdCustomOverridesPref() }
    /**
     * Stored as a whole set: adding an entry means copying the set, changing the copy and
     * assigning it back, as addCustomUnitId does.
     */
    @get:JvmName("unitIdCustomOverridesValue") @set:JvmName("unitIdCustomOverridesValue") var unitIdCustomOverrides: Set<String>? by unitIdCustomOverridesPref

    private val flcpmOverridePref = lazyDelegate { createFlcpmOverridePref() }
    var flcpmOverride: String? by flcpmOverridePref
    /**
     * These plain functions serve Java callers alongside the renamed accessors; getFlcpmOverride2
     * carries a suffix because flcpmOverride's default getter already takes the name
     * getFlcpmOverride.
     */
    fun getUnitIdOverride() = unitIdOverride
    fun setUnitIdOverride(value: String?) { unitIdOverride = value }
    fun setUnitIdOverrideName(value: String?) { unitIdOverrideName = value }
    fun getUnitIdCustomOverrides() = unitIdCustomOverrides
    fun setUnitIdCustomOverrides(value: Set<String>?) { unitIdCustomOverrides = value }
    fun getPrerollOverride() = prerollUnitIdOverride
    fun getFlcpmOverride2() = flcpmOverride
    fun getOverrideSummary() = overrideSummary



    /**
     * Each factory binds one property to its preference key, so renaming a key string leaves
     * values saved under the old key unread.
     */
    private fun createUnitIdCustomOverridesPref() = SettingsPreferences.settingsPrefs.stringSetPref("pref_key_gam_unit_id_custom_overrides_set")

    private fun createUnitIdOverrideNamePref() = SettingsPreferences.settingsPrefs.stringPref("pref_key_gam_unit_id_override_name")

    private fun createUnitIdOverridePref() = SettingsPreferences.settingsPrefs.stringPref("pref_key_gam_unit_id_override")

    private fun createFlcpmOverridePref() = SettingsPreferences.settingsPrefs.stringPref("pref_key_flcpm_override")

    private fun createPrerollOverridePref() = SettingsPreferences.settingsPrefs.stringPref("pref_key_preroll_ad_unit_id_override")

    val overrideSummary: String
        @JvmName("overrideSummaryValue")
        get() {
            // Joins the name and the ID and skips nulls: name A with ID B gives the two lines A
            // and B, and only B set gives just B. When both are null the list is empty, and the
            // fallback text is used if takeIfNotEmpty yields null.
            return listOfNotNull(unitIdOverrideName, unitIdOverride).takeIfNotEmpty()?.joinToString(separator = "\n") ?: "(No override)"
        }

    fun showPrerollOverrideDialog(context: Context, onPrerollAdOverrideChanged: () -> Unit) {
        // Inside apply, this is the inflated root, so setView(this) attaches the whole layout;
        // inside let, it is the EditText that the button handlers read.
        View.inflate(context, R.layout.dialog_edit_text, null).apply {
            findViewById<EditText>(R.id.dialog_edit_text_input)
                .apply {
                    setText(prerollUnitIdOverride)
                    // Selecting the prefilled text lets typing replace the current override at
                    // once.
                    selectAll()
                }
                .let {
                    MaterialAlertDialogBuilder(context).setTitleText("Enter pre-roll ad override")
                        .setView(this)
                        .setPositiveButton(R.string.confirm_button) { _, _ -> savePrerollOverride(it, onPrerollAdOverrideChanged) }
                        .setNegativeButton(R.string.cancel_button, null)
                        .setNeutralButton(R.string.remove_button) { _, _ -> removePrerollOverride(onPrerollAdOverrideChanged) }
                        .create()
                        .apply {
                            // The soft input mode is set before show so the keyboard opens with
                            // the dialog, and focus is requested only after show, once the
                            // dialog's window exists.
                            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                            show()
                            it.requestFocus()
                        }
                }
        }
    }

    /**
     * Writes and notifies only when the trimmed value differs, so confirming unchanged text does
     * not run the callback. Text that nullIfEmpty maps to null clears the override.
     */
    private fun savePrerollOverride(it: EditText, onPrerollAdOverrideChanged: () -> Unit) {
        it.text.toString().trim().toString().nullIfEmpty()
            .let { newOverride ->
                if (prerollUnitIdOverride != newOverride) {
                    prerollUnitIdOverride = newOverride
                    onPrerollAdOverrideChanged()
                }
            }
    }

    /**
     * Runs the callback even when no override was set.
     */
    private fun removePrerollOverride(onPrerollAdOverrideChanged: () -> Unit) {
        prerollUnitIdOverride = null
        onPrerollAdOverrideChanged()
    }

    fun showFlcpmOverrideDialog(context: Context, onFlcpmOverrideChanged: () -> Unit) {
        View.inflate(context, R.layout.dialog_edit_text, null).apply {
            findViewById<EditText>(R.id.dialog_edit_text_input)
                .apply {
                    // Requests a numeric keyboard only; the text is still stored as a string and
                    // is not parsed or range-checked here.
                    setRawInputType(InputType.TYPE_CLASS_NUMBER)
                    setText(flcpmOverride)
                    selectAll()
                }
                .let {
                    MaterialAlertDialogBuilder(context).setTitleText("Enter FLCPM override")
                        .setView(this)
                        .setPositiveButton(R.string.confirm_button) { _, _ -> saveFlcpmOverride(it, onFlcpmOverrideChanged) }
                        .setNegativeButton(R.string.cancel_button, null)
                        .setNeutralButton(R.string.remove_button) { _, _ -> removeFlcpmOverride(onFlcpmOverrideChanged) }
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
     * Uses the same compare-then-write rule as savePrerollOverride, applied to flcpmOverride.
     */
    private fun saveFlcpmOverride(it: EditText, onFlcpmOverrideChanged: () -> Unit) {
        it.text.toString().trim().toString().nullIfEmpty()
            .let { newOverride ->
                if (flcpmOverride != newOverride) {
                    flcpmOverride = newOverride
                    onFlcpmOverrideChanged()
                }
            }
    }

    private fun removeFlcpmOverride(onFlcpmOverrideChanged: () -> Unit) {
        flcpmOverride = null
        onFlcpmOverrideChanged()
    }

    /**
     * Prefills a placeholder path with the cursor at its end so the user appends the rest; this
     * dialog has no Remove button, so entries are only ever added here.
     */
    fun showCustomUnitIdDialog(context: Context, onCustomUnitIdAdded: () -> Unit) {
        View.inflate(context, R.layout.dialog_edit_text, null)
            .apply {
                findViewById<EditText>(R.id.dialog_edit_text_input)
                    .apply {
                        val netAdId = "/YOUR_NETWORK_CODE/"
                        setText(netAdId, TextView.BufferType.EDITABLE)
                        setSelection(text.length)
                    }
                    .let {
                        MaterialAlertDialogBuilder(context).setTitleText("Enter custom GAM unit ID")
                            .setView(this)
                            .setPositiveButton(R.string.add_button) { _, _ -> addCustomUnitId(it, onCustomUnitIdAdded) }
                            .setNegativeButton(R.string.cancel_button, null)
                            .create()
                            .apply {
                                window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                                show()
                                it.requestFocus()
                            }
                    }
            }
    }

    private fun addCustomUnitId(it: EditText, onCustomUnitIdAdded: () -> Unit) {
        // Trims the input and drops every space character, so /1/a b is stored as /1/ab, then
        // works on a copy of the stored set, or on a new set when none is stored.
        it.text.toString().trim().toString()
            .replace(" ", "")
            .let {
            (unitIdCustomOverrides?.toMutableSet()
            ?: mutableSetOf())
                .let { overrides ->
                    if (!overrides.contains(it)) {
                        // A duplicate leaves the stored set untouched and skips the callback;
                        // otherwise the copy holding the new ID replaces the stored set.
                        overrides.add(it)
                        unitIdCustomOverrides = overrides
                        onCustomUnitIdAdded()
                    }
                }
        }
    }
}
