/*
 * Collects the A/B experiment assignments this install belongs to and serves them as one
 * comma-separated list of id_group pairs. Server and flea assignments arrive as maps and are
 * parsed into cached strings. The server map is also saved as JSON, so loadFromPrefs can rebuild
 * the same state on a later launch. Parsing server data also runs the client test for key 739,
 * which sets the SearchTopicsOverride flags and records the test only when the device qualifies.
 * getClientExperiments merges these caches with choices saved through setClientExperiment and with
 * matching Remote Config values.
 */
package flipboard.abtest

import android.content.SharedPreferences
import app.di.LocaleOverrideManager
import app.prefs.PrefsDelegates
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.reflect.TypeToken
import flipboard.json.JsonUtils
import flipboard.service.AppPreferences
import flipboard.service.ConfigSettingHolder
import flipboard.service.FlipboardManager
import text.getBoolean
import text.getMap
import text.getString
import ads2.logNonFatal

object ExperimentManager {
    /**
     * Server assignments that are not client tests, as id_group pairs joined by commas, or null
     * when there are none; set only by parseServerExperiments.
     */
    private var serverExperiments: String? = null
    /**
     * Flea assignments in the same form; getFleaExperiments reports them only for users with flea
     * enabled.
     */
    private var fleaExperiments: String? = null
    /**
     * Client tests from the last server parse that were applied on this device; replaced by a new
     * builder at the start of each parse.
     */
    private var clientExperimentsBuilder = StringBuilder()

    @JvmStatic
    fun setClientExperiment(experimentId: String, groupId: String) {
        // Blank ids or groups are rejected before anything is read or written.
        if (experimentId.isBlank() || groupId.isBlank()) {
            throw IllegalArgumentException("Experiment Id:" + experimentId + " or group id:" + groupId + " is null or empty")
        }
        val currentExperimentList = with(PrefsDelegates) {
            AppPreferences.settingsPrefs.stringOrNull(
            "experiments_from_client",
        ) }
        // An existing list is merged; otherwise the new pair becomes the whole list.
        val serializedExperiments = if (!currentExperimentList.isNullOrBlank()) {
            val experiments = mutableMapOf<String, String>()
            // Each entry splits at '_' into id and group; if an entry has more '_' characters,
            // only the first two pieces are used.
            currentExperimentList.split(',').forEach { entry ->
                val experimentAndGroup = entry.split('_')
                experiments[experimentAndGroup[0]] = experimentAndGroup[1]
            }
            // mutableMapOf keeps insertion order, so a known id keeps its slot with the new group
            // and a new id goes last: "12_1,7_2" with (7, 3) becomes "12_1,7_3", and with (9, 1)
            // becomes "12_1,7_2,9_1".
            if (experiments[experimentId] != groupId) {
                experiments[experimentId] = groupId
            }
            experiments.entries.joinToString(",") { (key, value) ->
                "${key}_$value"
            }
        } else {
            "${experimentId}_$groupId"
        }
        // apply() writes asynchronously: the new value is visible in memory at once but may not be
        // on disk yet.
        with(FlipboardManager.instance.prefs.edit()) {
            putString("experiments_from_client", serializedExperiments)
            apply()
        }
    }


    @JvmStatic
    fun getClientExperiments(): String {
        val setExperiments =
            FlipboardManager.instance.prefs.getString("experiments_from_client", null)
        val firebaseConfig = FirebaseRemoteConfig.getInstance()
        // Every Remote Config key starting with flab_experiment_ contributes its raw string value,
        // appended unchanged.
        val remoteExperiments = firebaseConfig.getKeysByPrefix("flab_experiment_")
            .map { firebaseConfig.getString(it) }
        // Sources are joined in this order and blanks are dropped; the same id from two sources is
        // not merged, so it can appear twice with different groups.
        return listOf(
            setExperiments,
            serverExperiments,
            getFleaExperiments(),
            clientExperimentsBuilder.toString(),
        )
            .plus(remoteExperiments)
            .filterNot { it.isNullOrBlank() }.joinToString(",")
    }

    /**
     * With no experiments at all, this yields a list holding one empty string, not an empty list.
     */
    @JvmStatic
    fun getClientExperimentList() = getClientExperiments().split(",")

    private fun getFleaExperiments(): String? {
        val value = fleaExperiments
        // Cached flea data is kept but hidden while the user has flea disabled.
        return if (value != null && FlipboardManager.instance.user.isFleaEnabled) value else null
    }

    /**
     * Rebuilds fleaExperiments from the map under the object lock. Entries flagged client_test and
     * entries without a group are skipped, and null is stored when nothing remains; {"5": {group:
     * "b"}, "6": {client_test: true, group: "a"}} gives "5_b".
     */
    @Synchronized
    private fun parseFleaExperiments(experiments: Map<String, Any?>) {
        val builder = StringBuilder()
        for (key in experiments.keys) {
            val experimentData = experiments.getMap(key)
            val isClientTest = experimentData.getBoolean("client_test", false)
            if (!isClientTest) {
                val group = experimentData.getString("group", null)
                if (!group.isNullOrBlank()) {
                    if (builder.isNotEmpty()) {
                        builder.append(",")
                    }
                    builder.append(key)
                    builder.append("_")
                    builder.append(group)
                }
            }
        }
        fleaExperiments = if (builder.isNotEmpty()) builder.toString() else null
    }

    /**
     * Rebuilds serverExperiments and the applied client tests from one server map under the object
     * lock, skipping entries with blank groups. {"739": {client_test: true, group: "3"}, "12":
     * {group: "2"}} gives serverExperiments "12_2" and, on a qualifying device, client tests
     * "739_3" with override A on.
     */
    @Synchronized
    private fun parseServerExperiments(experiments: Map<String, Any?>) {
        val builder = StringBuilder()
        clientExperimentsBuilder = StringBuilder()
        for (key in experiments.keys) {
            val experimentData = experiments.getMap(key)
            val isClientTest = experimentData.getBoolean("client_test", false)
            val group = experimentData.getString("group", null)
            if (group.isNullOrBlank()) {
                continue
            }
            // Client tests are only recorded when they could be applied on this device.
            if (isClientTest) {
                // Only key 739 has a client test; any other client-test key is dropped without
                // touching the override flags.
                if (when (key) {
                        "739" -> applyClientTest(group)
                        else -> false
                    }
                ) {
                    if (clientExperimentsBuilder.isNotEmpty()) {
                        clientExperimentsBuilder.append(',')
                    }
                    clientExperimentsBuilder.append(key)
                    clientExperimentsBuilder.append('_')
                    clientExperimentsBuilder.append(group)
                }
            } else {
                if (builder.isNotEmpty()) {
                    builder.append(",")
                }
                builder.append(key)
                builder.append("_")
                builder.append(group)
            }
        }
        serverExperiments = if (builder.isNotEmpty()) builder.toString() else null
    }

    /**
     * Decides whether the device qualifies for the search-topics test and sets both
     * SearchTopicsOverride flags on every path, so earlier values never survive a call. Qualifying
     * needs a device that is neither boxer nor tablet, an English locale, and a uid whose numeric
     * value is above the configured minimum.
     */
    private fun applyClientTest(group: String): Boolean {
        val flipManager = FlipboardManager.instance
        val canApply = (!flipManager.isBoxer && !flipManager.isTablet &&
                LocaleOverrideManager.isEnglishLocale() &&
                flipManager.user.uid.toLong() > ConfigSettingHolder.getConfigSetting().noDynamicHomeMinimumUidV2)
        // An ineligible device gets both overrides off, and the test is not recorded.
        if (!canApply) {
            SearchTopicsOverride.setOverrideA(false)
            SearchTopicsOverride.setOverrideB(false)
            return false
        }
        // Groups 1 and 2 both run with the overrides off, 3 turns on A, 4 turns on B and 5 turns
        // on both; an unknown group turns both off and returns false.
        when (group) {
            "1", "2" -> {
                SearchTopicsOverride.setOverrideA(false)
                SearchTopicsOverride.setOverrideB(false)
                return true
            }

            "3" -> {
                SearchTopicsOverride.setOverrideA(true)
                SearchTopicsOverride.setOverrideB(false)
                return true
            }

            "4" -> {
                SearchTopicsOverride.setOverrideA(false)
                SearchTopicsOverride.setOverrideB(true)
                return true
            }

            "5" -> {
                SearchTopicsOverride.setOverrideA(true)
                SearchTopicsOverride.setOverrideB(true)
                return true
            }

            else -> {
                SearchTopicsOverride.setOverrideA(false)
                SearchTopicsOverride.setOverrideB(false)
                return false
            }
        }
    }

    @JvmStatic
    fun saveServerExperiments(experiments: Map<String, Any?>?) {
        // A null map leaves both the saved JSON and the parsed caches unchanged.
        if (experiments != null) {
            with(FlipboardManager.instance.prefs.edit()) {
                // Stored before parsing, so loadFromPrefs on a later start rebuilds the same
                // serverExperiments and client-test overrides.
                putString("experiments_from_server", JsonUtils.toJson(experiments))
                apply()
            }
            parseServerExperiments(experiments)
        }
    }

    /**
     * Restores the server and flea caches from JSON in the given preferences; each key is handled
     * on its own, and a missing key is skipped.
     */
    fun loadFromPrefs(sharedPrefs: SharedPreferences) {
        sharedPrefs.getString("experiments_from_server", null)?.let { jsonString ->
            val experiments: Map<String, Any?>? =
                JsonUtils.fromJson(jsonString, object : TypeToken<Map<String, Any?>>() {})
            // JSON that is present but parses to null is logged as a non-fatal error with the raw
            // text, and the cache keeps its earlier value.
            experiments?.let {
                parseServerExperiments(it)
            } ?: logNonFatal(
                RuntimeException("Experiments was null, but json was not"),
                jsonString,
            )
        }
        sharedPrefs.getString("experiments_from_flea", null)?.let { jsonString ->
            val experiments: Map<String, Any?>? =
                JsonUtils.fromJson(jsonString, object : TypeToken<Map<String, Any?>>() {})
            experiments?.let {
                parseFleaExperiments(it)
            } ?: logNonFatal(
                RuntimeException("Experiments from flea was null, but json was not"),
                jsonString,
            )
        }
    }

}
