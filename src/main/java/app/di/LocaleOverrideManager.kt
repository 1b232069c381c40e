/*
 * Stores an optional locale override in settings preferences, applies it when building a Context,
 * and offers dialogs for picking or typing one. applyLocaleOverride reads the raw preference,
 * records the system locale, changes the JVM default locale and returns a context with the
 * override. The dialogs write through currentLocaleOverride and call the supplied callback only
 * when the stored value actually changes, leaving the reaction to the caller. The custom-entry
 * dialog returns to the list dialog on cancel or blank input.
 */
package app.di

import dialogs.withTitle
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.res.Configuration
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import app.prefs.PrefsDelegates
import app.prefs.ViewUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import flipboard.core.R
import flipboard.service.SettingsPreferences
import text.lazyDelegate
import text.nullIfEmpty
import java.util.Locale

object LocaleOverrideManager {
    private const val LOCALE_OVERRIDE_PREFS_KEY = "locale_override"
    private val SUPPORTED_LOCALES = arrayOf(
        "en_US_beta",
        "en_US",
        "en_CA",
        "en_UK",
        "en_AU",
        "fr_FR",
        "de_DE",
        "es_ES",
        "it_IT",
        "nl_NL",
        "pt_BR",
        "pt_PT",
        "ja_JP",
        "ko_KR",
        "zh_TW",
        "zh_HK",
        "zh_CN"
    )

    /**
     * Stays Locale.US until applyLocaleOverride runs with saveSystemLocale true; getCurrentLocale
     * falls back to it when no override is stored.
     */
    private var systemLocale: String = Locale.US.toString()

    @JvmStatic
    private fun createLocaleOverridePreference(): PrefsDelegates.PreferenceProperty<String?> {
        return with(PrefsDelegates) { SettingsPreferences.settingsPrefs.stringPref(LOCALE_OVERRIDE_PREFS_KEY) }
    }

    @JvmStatic
    fun getCurrentLocale(): String {
        return currentLocaleOverride ?: systemLocale
    }

    /**
     * The preference delegate is created on first access; it uses the same "locale_override" key
     * that parseLocaleOverride reads through plain SharedPreferences.
     */
    var currentLocaleOverride: String? by lazyDelegate {
        createLocaleOverridePreference()
    }

    fun getSystemLocale(): String {
        return systemLocale
    }

    private fun parseLocaleOverride(settingsSharedPrefs: SharedPreferences): Locale? {
        val override = settingsSharedPrefs.getString(LOCALE_OVERRIDE_PREFS_KEY, null)
        return if (override != null) {
            // Only the first two segments are used: "fr_FR" gives Locale("fr", "FR"), and
            // "en_US_beta" gives en_US. Values written by the custom dialog always contain an
            // underscore, because single-segment input is expanded there.
            val segments = override.split('_')
            Locale(segments[0], segments[1])
        } else {
            null
        }
    }

    @JvmStatic
    fun isEnglishLocale(): Boolean {
        // Reads the JVM default, which applyLocaleOverride replaces, so an English override
        // returns true even on a device set to another language.
        return Locale.getDefault().language == Locale.ENGLISH.language
    }

    private fun showCustomLocaleDialog(context: Context, onLocaleOverrideChanged: () -> Unit) {
        val view = View.inflate(context, R.layout.dialog_edit_text, null)
        val input = view.findViewById<EditText>(R.id.dialog_edit_text_input)

        val dialog = AlertDialogBuilder(context)
            .withTitle("Enter custom locale override")
            .setView(view)
            .setPositiveButton(R.string.ok_button) { dialogInterface, which ->
                onCustomLocaleConfirmed(input, context, onLocaleOverrideChanged, dialogInterface, which)
            }
            .setNegativeButton(R.string.cancel_button) { dialogInterface, which ->
                onCustomLocaleCancelled(context, onLocaleOverrideChanged, dialogInterface, which)
            }
            .create()
        // Asks for the keyboard to open together with the dialog; focus is requested only after
        // show so the input receives it.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        input.requestFocus()
    }

    @JvmStatic
    private fun onCustomLocaleConfirmed(
        input: EditText,
        context: Context,
        onLocaleOverrideChanged: () -> Unit,
        dialogInterface: DialogInterface,
        which: Int
    ) {
        // Trimming and nullIfEmpty make blank input count as no input.
        var override = input.text.toString().trim().nullIfEmpty()
        override = if (override != null) {
            // "en" special case
            val segments = override.split("_")
            // A bare language is doubled into language_COUNTRY form, for example "en" becomes
            // "en_EN"; "pt_BR" is kept as typed.
            if (segments.size == 1) {
                "${segments[0]}_${segments[0].uppercase()}"
            } else {
                override
            }
        } else {
            null
        }

        // Blank input stores nothing and reopens the list dialog instead of clearing the override.
        if (override == null) {
            // Re-show locale override dialog
            showLocaleDialog(context, onLocaleOverrideChanged)
            return
        }

        val currentSelection = currentLocaleOverride
        // Writing and notifying only on a real change avoids a callback when the same locale is
        // confirmed again.
        if (currentSelection != override) {
            currentLocaleOverride = override
            onLocaleOverrideChanged()
        }
    }

    @JvmStatic
    private fun onCustomLocaleCancelled(
        context: Context,
        onLocaleOverrideChanged: () -> Unit,
        dialogInterface: DialogInterface,
        which: Int
    ) {
        // Re-show locale override dialog
        showLocaleDialog(context, onLocaleOverrideChanged)
    }

    @JvmStatic
    private fun onLocaleSelected(
        items: MutableList<String>,
        context: Context,
        onLocaleOverrideChanged: () -> Unit,
        dialog: DialogInterface,
        which: Int
    ) {
        // items is the exact list that showLocaleDialog built, so which indexes it directly. The
        // two sentinel rows are matched by exact text, including the ellipsis character.
        val selectedItem = items[which]
        if (selectedItem == "(Add custom…)") {
            // The custom dialog opens first; this list dialog is then dismissed below, as it is
            // for every choice.
            showCustomLocaleDialog(context, onLocaleOverrideChanged)

        } else if (selectedItem == "(Follow system locale)") {
            if (currentLocaleOverride != null) {
                currentLocaleOverride = null
                onLocaleOverrideChanged()
            }

        } else {
            if (currentLocaleOverride != selectedItem) {
                currentLocaleOverride = selectedItem
                onLocaleOverrideChanged()
            }
        }
        dialog.dismiss()
    }

    /**
     * @param saveSystemLocale whether to store the current system locale before applying the override
     */
    @JvmStatic
    fun applyLocaleOverride(
        context: Context,
        sharedPreferences: SharedPreferences,
        saveSystemLocale: Boolean = true
    ): Context {
        var appContext = context

        if (saveSystemLocale) {
            // Captured before Locale.setDefault below, so it records the device locale rather than
            // a previously applied override.
            systemLocale = ViewUtils.getLocale(context.resources.configuration).toString()
        }

        // Reads from the passed SharedPreferences rather than the lazy delegate, so it works
        // before settings preferences are ready.
        val localeOverride = parseLocaleOverride(sharedPreferences)

        if (localeOverride != null) {
            Locale.setDefault(localeOverride)
            // The configuration is copied so the incoming context's resources stay unchanged;
            // without an override the passed context is returned as is.
            val config = Configuration(appContext.resources.configuration)
            config.setLocale(localeOverride)
            appContext = appContext.createConfigurationContext(config)
        }

        return appContext
    }

    fun showLocaleDialog(context: Context, onLocaleOverrideChanged: () -> Unit) {
        val currentSelection = currentLocaleOverride
        val items = ArrayList<String>()
        items.add("(Follow system locale)")
        // A custom override not in the built-in list gets its own row just after the follow-system
        // row, so indexOf can find it and show it checked.
        if (currentSelection != null && !SUPPORTED_LOCALES.contains(currentSelection)) {
            items.add(currentSelection)
        }
        items.addAll(SUPPORTED_LOCALES)
        items.add("(Add custom…)")
        // Index 0 is the follow-system row, which is checked when no override is stored.
        val selectedItem = if (currentSelection != null) {
            items.indexOf(currentSelection)
        } else {
            0
        }
        AlertDialogBuilder(context)
            .withTitle("Locale Override")
            .setSingleChoiceItems(items.toTypedArray(), selectedItem) { negativeButton, i ->
                onLocaleSelected(items, context, onLocaleOverrideChanged, negativeButton, i)
            }
            .show()
    }
}
