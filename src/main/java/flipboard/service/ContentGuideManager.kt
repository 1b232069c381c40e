/*
 * Loads the content guide from the static file cache and keeps its editions and the current
 * edition in memory. Each valid guide is posted on contentGuideSubject. The language and locale
 * getters read stored preferences and fall back to the system language or the override manager's
 * locale. The setters store a value, or clear it when given "use_system_default".
 */
package flipboard.service

import android.util.Log
import androidx.core.content.edit
import app.di.LocaleOverrideManager
import flipboard.json.JsonUtils
import flipboard.model.ConfigContentGuide
import flipboard.model.ConfigEdition
import reactive.EventBus
import reactive.Optional
import io.reactivex.rxjava3.core.Observable
import java.util.Locale

object ContentGuideManager {
    @JvmStatic
    var selectedEdition: ConfigEdition? = null
    /**
     * Replaced by the editions of each valid guide that loads.
     */
    var editions: List<ConfigEdition> = listOf()

    @JvmStatic
    val contentGuideSubject = EventBus<ContentGuideHolder>()

    /**
     * A stored preference wins; otherwise the default locale's language is used.
     */
    @JvmStatic
    val contentGuideLanguage: String
        get() = AppPreferences.settingsPrefs
            .getString("content_guide_language", null) ?: Locale.getDefault().language
    @JvmStatic
    val contentGuideLocale: String
        get() = AppPreferences.settingsPrefs
            .getString("content_guide_locale", null) ?: LocaleOverrideManager.getCurrentLocale()

    @JvmStatic
    fun getContentGuide(): Observable<Optional<ConfigContentGuide>> {
        // Each event maps to an Optional that is empty unless the event is a BytesFileEvent whose
        // bytes parse into a guide with non-empty sections and editions.
        return StaticFileCache.getOrCreate(StaticFileInfo.CONTENT_GUIDE)
            .load()
            .map {
                var result: ConfigContentGuide? = null
                if (it is BytesFileEvent) {
                    it.fileBytes?.let { bytes -> JsonUtils.fromBytes(bytes, ConfigContentGuide::class.java) }?.let { contentGuide ->
                        if (contentGuide.sections?.isNotEmpty() == true && contentGuide.editions?.isNotEmpty() == true) {
                            result = contentGuide
                        }
                    }
                }
                Optional(result)
            }
            .doOnNext {
                it.value?.let { holder ->
                    editions = holder.editions
                    // Picks the first edition flagged as current, or null if none is flagged.
                    selectedEdition = editions.firstOrNull { edition -> edition.currentEdition }
                    contentGuideSubject.post(ContentGuideHolder(holder))
                }
            }
            .doOnError { ex ->
                val logger = StaticFileCache.logger
                // Errors are logged only when the logger is enabled, and they still reach the
                // subscriber, because doOnError does not consume them.
                if (logger.isEnabled) {
                    Log.d(logger.tag, "[${StaticFileInfo.CONTENT_GUIDE.filename}] Error parsing file", ex)
                }
            }
    }

    @JvmStatic
    fun setContentGuideLanguage(value: String) {
        AppPreferences.settingsPrefs.edit {
            // Removing the key makes contentGuideLanguage fall back to the system language.
            if (value == "use_system_default") {
                remove("content_guide_language")
            } else {
                putString("content_guide_language", value)
            }
        }
    }

    @JvmStatic
    fun setContentGuideLocale(value: String) {
        AppPreferences.settingsPrefs.edit {
            // Removing the key makes contentGuideLocale fall back to the override manager's
            // locale.
            if (value == "use_system_default") {
                remove("content_guide_locale")
            } else {
                putString("content_guide_locale", value)
            }
        }
    }
}
