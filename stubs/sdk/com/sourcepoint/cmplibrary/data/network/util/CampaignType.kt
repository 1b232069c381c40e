// Stand-in for the Sourcepoint CMP library (not served here): the consent campaigns the app enables.
package com.sourcepoint.cmplibrary.data.network.util

enum class CampaignType { GDPR, USNAT }
