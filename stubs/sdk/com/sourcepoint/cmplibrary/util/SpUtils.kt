// Stand-in for the Sourcepoint CMP library (not served here): the consent store. It holds the consent
// data the app's consent flow gives it, in memory.
package com.sourcepoint.cmplibrary.util

import com.sourcepoint.cmplibrary.model.exposed.SPConsents

object SpUtils {
    @Volatile
    private var consents = SPConsents()

    @JvmStatic
    fun userConsents(): SPConsents = consents

    /** Stores the consent data a consent flow produced. */
    @JvmStatic
    fun storeConsents(consents: SPConsents) {
        this.consents = consents
    }

    @JvmStatic
    fun clearAllData() {
        consents = SPConsents()
    }
}
