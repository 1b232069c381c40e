/*
 * LiveData for a ViewHistoryEntity, plus an entity property that only this class can set.
 */
package app.history

import androidx.lifecycle.MutableLiveData

import flipboard.history.ViewHistoryEntity

class ViewHistoryEntityHolder: MutableLiveData<ViewHistoryEntity>() {
    var entity: ViewHistoryEntity? = null
        private set
}
