package app.prefs

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Extension helpers that build SharedPreferences-backed property delegates for use with `by`.
 */
object PrefsDelegates {

    /**
     * Returns null when the key is absent, instead of a default value.
     */
    fun SharedPreferences.stringOrNull(key: String) = getString(key, null)
    fun getString(prefs: SharedPreferences, key: String): String? = prefs.stringOrNull(key)
    fun SharedPreferences.stringSetOrNull(key: String) = getStringSet(key, null)

    fun SharedPreferences.booleanPref(key: String, defValue: Boolean): PreferenceProperty<Boolean> =
            PreferenceProperty(this, key, defValue, SharedPreferences::getBoolean, SharedPreferences.Editor::putBoolean)

    fun SharedPreferences.intPref(key: String, defValue: Int): PreferenceProperty<Int> =
            PreferenceProperty(this, key, defValue, SharedPreferences::getInt, SharedPreferences.Editor::putInt)

    @JvmName("longPrefOf")
    fun longPref(prefs: SharedPreferences, key: String, default: Long): PreferenceProperty<Long> = prefs.longPref(key, default)

    fun SharedPreferences.longPref(key: String, defValue: Long): PreferenceProperty<Long> =
            PreferenceProperty(this, key, defValue, SharedPreferences::getLong, SharedPreferences.Editor::putLong)

    /**
     * With the default null, reading a missing key yields null.
     */
    fun SharedPreferences.stringPref(key: String, defValue: String? = null): PreferenceProperty<String?> =
            PreferenceProperty(this, key, defValue, SharedPreferences::getString, SharedPreferences.Editor::putString)

    @JvmName("stringSetOrNullOf") fun stringSetOrNull(prefs: SharedPreferences, key: String) = prefs.stringSetOrNull(key)
    @JvmName("booleanPrefOf") fun booleanPref(prefs: SharedPreferences, key: String, defValue: Boolean) = prefs.booleanPref(key, defValue)
    @JvmName("intPrefOf") fun intPref(prefs: SharedPreferences, key: String, defValue: Int) = prefs.intPref(key, defValue)
    @JvmName("stringPrefOf") fun stringPref(prefs: SharedPreferences, key: String, defValue: String? = null) = prefs.stringPref(key, defValue)
    fun SharedPreferences.stringSetPref(key: String, defValue: Set<String>? = null): PreferenceProperty<Set<String>?> =
            PreferenceProperty(this, key, defValue, SharedPreferences::getStringSet, SharedPreferences.Editor::putStringSet)

    /**
     * Reads and writes go straight to SharedPreferences on every access, so nothing is cached in
     * the delegate.
     */
    class PreferenceProperty<T>(
            private val sharedPreferences: SharedPreferences,
            private val key: String,
            private val defValue: T,
            private val get: SharedPreferences.(String, T) -> T,
            private val put: SharedPreferences.Editor.(String, T) -> SharedPreferences.Editor
    ) : ReadWriteProperty<Any?, T> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): T =
                sharedPreferences.get(key, defValue)

        // A null value removes the key instead of storing it
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) =
                with(sharedPreferences.edit()) {
                    if (value == null) {
                        remove(key)
                    } else {
                        put(key, value)
                    }
                    // apply() updates the in-memory values at once, so the next getValue sees the
                    // change. The disk write happens asynchronously.
                    apply()
                }
    }
}
