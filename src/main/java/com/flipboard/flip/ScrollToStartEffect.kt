package com.flipboard.flip

import c0.r0_2

/**
 * Scrolls the list back to its first item.
 */
public suspend fun ScrollToStartEffect(listState: r0_2) {
    // This always targets index 0, whatever the current position is.
    listState.O(0)
}
