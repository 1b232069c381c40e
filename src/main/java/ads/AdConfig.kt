package ads

import ads.reporting.AdRequestHelper
import flipboard.service.ConfigSettingHolder

/**
 * The ad settings of the flipping pages, read from the server's config.
 */
object AdConfig {
    @JvmStatic
    fun isBrandSafetyEnabled(): Boolean = AdRequestHelper.isBrandSafetyEnabled(false)

    /** How many pages an ad under brand safety may move away from its slot. */
    @JvmStatic
    fun getAdInsertionRange(): Int = ConfigSettingHolder.getConfigSetting().adInsertionRange

    /** How many pages ahead of the reader the next ad is made ready. */
    @JvmStatic
    fun getAdPrefetchPages(): Int = ConfigSettingHolder.getConfigSetting().adPrep
}
