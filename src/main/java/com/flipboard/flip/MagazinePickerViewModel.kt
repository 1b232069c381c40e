/*
 * Builds the magazine list for a picker and publishes it through the magazines flow. Every change
 * to origin settings, search text or sort type calls processMagazineLists. That call joins the two
 * supplied lists, removes the origin section when flipping into it is not allowed, keeps titles
 * that match the search, sorts, and publishes on the IO dispatcher. The chosen sort type is stored
 * in user preferences by ordinal and restored when the view model is built.
 */
package com.flipboard.flip

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.flipboard.data.models.Magazine
import kotlinx.coroutines.launch
import preferences.UserPreferenceKey
import preferences.UserSharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

public class MagazinePickerViewModel(
    private val myMagazinesLambda: () -> List<Magazine>,
    private val contributorMagazinesLambda: () -> List<Magazine>,
    private val userSharedPreferences: UserSharedPreferences
) : ViewModel() {

    private val magazinesState = MutableStateFlow(emptyList<Magazine>())
    private val searchQueryState: MutableState<String> = mutableStateOf("")
    /**
     * The stored ordinal indexes SortType.entries, and the default 0 gives MY_ORDER.
     */
    private val sortTypeState: MutableState<SortType> =
        mutableStateOf(SortType.entries[userSharedPreferences.getInt(UserPreferenceKey.create_flip_magazine_sort_type, 0)])

    public var selectedMagazine: Magazine? = null
        private set

    private var originSectionId: String? = null
    private var allowFlipIntoOriginSection: Boolean = true
    /**
     * Counts calls to processMagazineLists. Each launched job keeps the value it was given and
     * compares it before publishing.
     */
    private var processGeneration = 0

    public val magazines: StateFlow<List<Magazine>>
        get() = magazinesState

    public var sortType: SortType
        get() = sortTypeState.value
        set(value) {
            sortTypeState.value = value
        }

    private var searchQuery: String
        get() = searchQueryState.value
        private set(value) {
            searchQueryState.value = value
        }

    private fun processMagazineLists(search: String) {
        // Only the newest call publishes its list, so an older one that ends last changes nothing.
        val generation = synchronized(this) { ++processGeneration }
        viewModelScope.launch(Dispatchers.IO) {
            // Both lambdas are called again on every run, so each result reflects their current
            // contents.
            var filteredMagazines = myMagazinesLambda() + contributorMagazinesLambda()

            if (!allowFlipIntoOriginSection) {
                filteredMagazines = filteredMagazines.filter { it.remoteId != originSectionId }
            } else {
                filteredMagazines = filteredMagazines.toList()
            }

            if (search.isNotEmpty()) {
                // The match ignores case, so the search "tech" keeps the title "My Tech Picks".
                filteredMagazines =
                    filteredMagazines.filter { it.title.contains(search, true) }
            } else {
                filteredMagazines = filteredMagazines.toList()
            }

            // sortType is read when the job runs, not when it was launched.
            filteredMagazines = sortMagazines(filteredMagazines, sortType)

            synchronized(this@MagazinePickerViewModel) {
                if (generation == processGeneration) magazinesState.value = filteredMagazines
            }
        }
    }

    private fun sortMagazines(
        list: List<Magazine>,
        magazineSortType: SortType
    ): List<Magazine> {
        return when (magazineSortType) {
            SortType.MOST_RECENT -> sortByRecent(list)
            SortType.A_TO_Z -> sortAlphabetically(list)
            SortType.Z_TO_A -> sortReverseAlphabetically(list)
            // Keeps the joined order: all of myMagazinesLambda's magazines come before the
            // contributor ones.
            SortType.MY_ORDER -> list
        }
    }

    private fun sortAlphabetically(
        list: List<Magazine>
    ): List<Magazine> {
        return list.sortedWith(TitleComparator())
    }

    private fun sortByRecent(
        list: List<Magazine>
    ): List<Magazine> {
        return list.sortedWith(RecencyComparator())
    }

    private fun sortReverseAlphabetically(
        list: List<Magazine>
    ): List<Magazine> {
        return list.sortedWith(ReverseTitleComparator())
    }

    public fun applyOriginAndPreselection(
        preselectedMagazineId: String?,
        originSectionId: String?,
        allowFlipIntoOriginSection: Boolean,
    ) {
        this.originSectionId = originSectionId
        this.allowFlipIntoOriginSection = allowFlipIntoOriginSection
        processMagazineLists(searchQuery)

        // This looks in the unfiltered lists, so it can select the origin section even while that
        // section is hidden. A null id leaves the earlier selection in place.
        if (preselectedMagazineId != null) {
            selectedMagazine = findMagazineByRemoteId(preselectedMagazineId)
        }
    }

    public fun reloadMagazines() {
        processMagazineLists(searchQuery)
    }

    public fun updateSortType(newMagazineSortType: SortType) {
        // The state changes first so the new job sorts with it. The ordinal is then saved, which
        // means reordering SortType changes what saved values mean.
        sortType = newMagazineSortType
        processMagazineLists(searchQuery)
        userSharedPreferences.putInt(
            UserPreferenceKey.create_flip_magazine_sort_type,
            sortType.ordinal
        )
    }

    public fun onSearchChanged(search: String) {
        // Trimming turns a query of only spaces into empty text, which skips the title filter.
        searchQuery = search.trim()
        processMagazineLists(searchQuery)
    }

    public fun findMagazineByRemoteId(remoteId: String): Magazine? {
        return (myMagazinesLambda() + contributorMagazinesLambda())
            .firstOrNull { it.remoteId == remoteId }
    }

    public enum class SortType {
        MY_ORDER,
        MOST_RECENT,
        A_TO_Z,
        Z_TO_A
    }

    public class TitleComparator : Comparator<Magazine> {
        override fun compare(o1: Magazine, o2: Magazine): Int {
            // compareValues uses natural String order, which is case-sensitive, so "Zoo" sorts
            // before "apple".
            return compareValues(o1.title, o2.title)
        }
    }

    public class ReverseTitleComparator : Comparator<Magazine> {
        override fun compare(o1: Magazine, o2: Magazine): Int {
            return compareValues(o2.title, o1.title)
        }
    }

    public class RecencyComparator : Comparator<Magazine> {
        override fun compare(o1: Magazine, o2: Magazine): Int {
            // A time that is not positive falls back to createdTime, and o2 is compared first so
            // the newest comes first. For example, updated 0 and created 500 sorts ahead of
            // updated 300.
            val o2Ts = if (o2.lastUpdatedTime > 0) o2.lastUpdatedTime else o2.createdTime
            val o1Ts = if (o1.lastUpdatedTime > 0) o1.lastUpdatedTime else o1.createdTime
            return compareValues(o2Ts, o1Ts)
        }
    }
}
