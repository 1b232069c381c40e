package app.history

import b8.j0_2

import flipboard.history.ViewHistoryEntity

class ViewHistoryEntityHolder: j0_2<ViewHistoryEntity>() {
    /**
     * Readable from outside but assigned only inside this class; null until then.
     */
    var entity: ViewHistoryEntity? = null
        private set
}
