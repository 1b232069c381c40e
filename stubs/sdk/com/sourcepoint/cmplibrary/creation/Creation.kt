// Stand-in for the Sourcepoint CMP library (not served here): the config and library builders the app
// uses. The built library reports the stored consent (SpUtils) to the app's client on the activity's
// main thread when a message or a privacy manager is loaded.
package com.sourcepoint.cmplibrary.creation

import android.app.Activity
import com.sourcepoint.cmplibrary.SpClient
import com.sourcepoint.cmplibrary.SpConsentLib
import com.sourcepoint.cmplibrary.data.network.util.CampaignType
import com.sourcepoint.cmplibrary.model.CampaignsEnv
import com.sourcepoint.cmplibrary.model.PMTab
import com.sourcepoint.cmplibrary.model.exposed.SpConfig
import com.sourcepoint.cmplibrary.util.SpUtils

enum class ConfigOption { TRANSITION_CCPA_AUTH, SUPPORT_LEGACY_USPSTRING }

class SpConfigDataBuilder {
    var accountId: Int = 0
    var propertyId: Int = 0
    var propertyName: String = ""
    var campaignsEnv: CampaignsEnv = CampaignsEnv.PUBLIC
    private val campaigns = LinkedHashMap<CampaignType, Set<ConfigOption>>()

    operator fun CampaignType.unaryPlus() {
        campaigns[this] = emptySet()
    }

    operator fun Map<CampaignType, Set<ConfigOption>>.unaryPlus() {
        campaigns.putAll(this)
    }

    fun build(): SpConfig = SpConfig(accountId, propertyId, propertyName, campaigns.toMap(), campaignsEnv)
}

fun config(block: SpConfigDataBuilder.() -> Unit): SpConfig = SpConfigDataBuilder().apply(block).build()

class SpCmpBuilder {
    var spConfig: SpConfig? = null
    var authId: String? = null
    var activity: Activity? = null
    var spClient: SpClient? = null

    fun build(): SpConsentLib {
        val activity = requireNotNull(activity) { "activity is not set" }
        val client = requireNotNull(spClient) { "spClient is not set" }
        val config = requireNotNull(spConfig) { "spConfig is not set" }
        return StoredConsentLib(activity, client, config, authId)
    }
}

private class StoredConsentLib(
    private val activity: Activity,
    private val client: SpClient,
    private val config: SpConfig,
    private var authId: String?,
) : SpConsentLib {
    override fun loadMessage(authId: String?) {
        if (authId != null) this.authId = authId
        report()
    }

    override fun loadPrivacyManager(pmId: String, pmTab: PMTab, campaignType: CampaignType) {
        if (campaignType !in config.campaigns) {
            activity.runOnUiThread { client.onError(IllegalStateException("campaign $campaignType is not configured")) }
            return
        }
        report()
    }

    private fun report() {
        activity.runOnUiThread {
            val consents = SpUtils.userConsents()
            client.onConsentReady(consents)
            client.onSpFinished(consents)
        }
    }
}
