// Stand-in for the Sourcepoint CMP library (com.sourcepoint.cmplibrary), which no registry here serves.
// Only the members the app calls, written from its callers. The library keeps the consent data the app's
// consent flow gives it (in memory); a message or privacy-manager load reports that stored consent to the
// app's SpClient on the activity's main thread.
package com.sourcepoint.cmplibrary

import android.view.View
import com.sourcepoint.cmplibrary.core.nativemessage.MessageStructure
import com.sourcepoint.cmplibrary.data.network.util.CampaignType
import com.sourcepoint.cmplibrary.model.ConsentAction
import com.sourcepoint.cmplibrary.model.PMTab
import com.sourcepoint.cmplibrary.model.exposed.SPConsents

/** The app's receiver of the library's callbacks. */
interface SpClient {
    fun onAction(view: View, consentAction: ConsentAction): ConsentAction
    fun onConsentReady(consent: SPConsents)
    fun onError(error: Throwable)
    fun onNativeMessageReady(message: MessageStructure, messageController: NativeMessageController)
    fun onNoIntentActivitiesFound(url: String)
    fun onSpFinished(consents: SPConsents)
    fun onUIFinished(view: View)
    fun onUIReady(view: View)
}

/** Controls a native consent message. */
interface NativeMessageController

/** The consent library built for one activity. */
interface SpConsentLib {
    fun loadMessage(authId: String?)
    fun loadPrivacyManager(pmId: String, pmTab: PMTab, campaignType: CampaignType)
}
