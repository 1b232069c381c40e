package com.flipboard.flip

import androidx.compose.foundation.lazy.LazyListState

/**
 * Scrolls the list back to its first item.
 */
public suspend fun ScrollToStartEffect(listState: LazyListState) {
    // This always targets index 0, whatever the current position is.
    listState.scrollToItem(0)
}
