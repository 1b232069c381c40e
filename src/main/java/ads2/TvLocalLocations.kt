/*
 * Loads the list of local locations and keeps it in an in-memory cache, along with the selected
 * index. fetchLocations returns the cache if it has one. Otherwise it requests the "local" lists,
 * maps each entry to a section link, and marks the entry with proximity rank 1 as selected.
 * findSelectedIndex and saveLocation use the cache, so they return -1 or do nothing until a fetch
 * has completed.
 */
package ads2

import com.flipboard.data.models.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPreferences
import text.applySchedulers
import io.reactivex.rxjava3.core.Observable

object TvLocalLocations {
    private var cachedLocations: List<ValidSectionLink>? = null
    private var selectedIndex: Int = -1

    fun fetchLocations(): Observable<List<ValidSectionLink>> {
        return cachedLocations?.let { Observable.just(it) } ?: FlipboardManager.instance.configProvider.apiService
            .getMyThanksLists("local")
            .applySchedulers()
            .map {
                val locations = it.items.mapIndexed { index, feedSection ->
                    val link =
                        ValidSectionLink(feedSection.remoteid, title = feedSection.title, service = feedSection.service)
                    if (feedSection.proximityRank == 1) {
                        setSelectedIndex(index)
                    }
                    link
                }

                cachedLocations = locations

                locations
            }
    }

    fun getSelectedIndex() = selectedIndex

    fun findSelectedIndex(): Int {
        val sp = SettingsPreferences.getSettingsPrefs()

        // The stored id is matched by remoteid, and indexOfFirst gives -1 when no cached entry has
        // that id.
        val id = sp.getString("flipboard_tv_local_location", null)
        return if (id != null) {
            cachedLocations?.indexOfFirst { it.remoteid == id } ?: return -1
        } else {
            -1
        }
    }

    fun setSelectedIndex(index: Int) {
        selectedIndex = index
    }

    fun saveLocation(position: Int) {
        cachedLocations?.get(position)?.let {
            val sp = SettingsPreferences.getSettingsPrefs()
            sp.edit().putString("flipboard_tv_local_location", it.remoteid).apply()
        }
    }
}
