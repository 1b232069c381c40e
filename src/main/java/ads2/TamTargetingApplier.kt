/*
 * Continues an ad load once TAM key values arrive: it records the time spent waiting, then starts
 * the DFP native ad load with the TAM values merged into the targeting info and the TAM request
 * info.
 */
package ads2

import io.reactivex.rxjava3.functions.Function
import ads.TamTargeting
import flipboard.model.Ad
import flipboard.model.DfpAdSize
import flipboard.service.Section
import flipboard.service.AdManager.PlacedAd as AdHolder
import text.MapUtils
import io.reactivex.rxjava3.core.ObservableSource

internal class TamTargetingApplier(
    private val ad: Ad,
    private val loadStart: Long,
    private val placedAd: AdHolder,
    private val section: Section,
    private val useNativeAsset: Boolean,
    private val width: Int,
    private val height: Int,
    private val contexturlhints: List<String>,
    private val templateSizesList: List<DfpAdSize>,
    private val targetinginfo: Map<String, Any?>,
    private val tamTargeting: TamTargeting,
    private val isRecirculationSlotEmpty: Boolean,
    private val recirculationAd: Ad,
    private val onSubscribe: Boolean
) :
    Function<Map<String?, Any?>, ObservableSource<out AdHolder>> {
    override fun apply(tamCustomTargetingKeyValues: Map<String?, Any?>): ObservableSource<out AdHolder> {
        // Adds the milliseconds since loadStart to any loading time already recorded, e.g. 300
        // plus a 120 ms wait gives 420.
        ad.loadingTime += System.currentTimeMillis() - loadStart
        // The recirculation ad is passed only when its slot is empty; otherwise null goes in its
        // place.
        return NativeAdHelper.loadDfpNativeAd(
            placedAd,
            section,
            useNativeAsset,
            width,
            height,
            contexturlhints,
            templateSizesList,
            MapUtils.merge(tamCustomTargetingKeyValues, targetinginfo),
            tamTargeting.requestInfo(),
            if (isRecirculationSlotEmpty) recirculationAd else null,
            onSubscribe
        )
    }
}
