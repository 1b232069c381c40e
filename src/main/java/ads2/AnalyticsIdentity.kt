package ads2

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution

/**
 * The install attribution the Adjust SDK reports (tracker token, campaign and ad group), sent
 * with first-launch usage events. Each value is null until Adjust has reported it.
 */
object AnalyticsIdentity {
    @Volatile
    var trackerToken: String? = null
        private set

    @Volatile
    var adCampaign: String? = null
        private set

    @Volatile
    var adGroup: String? = null
        private set

    init {
        refresh()
    }

    /** Asks Adjust for the current attribution and keeps it. */
    fun refresh() {
        Adjust.getAttribution { update(it) }
    }

    fun update(attribution: AdjustAttribution?) {
        if (attribution == null) return
        trackerToken = attribution.trackerToken
        adCampaign = attribution.campaign
        adGroup = attribution.adgroup
    }
}
