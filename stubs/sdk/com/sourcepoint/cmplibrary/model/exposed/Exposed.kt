// Stand-in for the Sourcepoint CMP library (not served here): the consent data and the config the app
// reads and builds.
package com.sourcepoint.cmplibrary.model.exposed

import com.sourcepoint.cmplibrary.creation.ConfigOption
import com.sourcepoint.cmplibrary.data.network.util.CampaignType
import com.sourcepoint.cmplibrary.model.CampaignsEnv

class GDPRConsent(val applies: Boolean, val euconsent: String?)

class SPGDPR(val consent: GDPRConsent)

class UsNatConsent(val applies: Boolean, val gppData: Map<String, Any?>?)

class SPUSNat(val consent: UsNatConsent)

class SPConsents(val gdpr: SPGDPR? = null, val usNat: SPUSNat? = null)

class SpConfig(
    val accountId: Int,
    val propertyId: Int,
    val propertyName: String,
    val campaigns: Map<CampaignType, Set<ConfigOption>>,
    val campaignsEnv: CampaignsEnv,
)
