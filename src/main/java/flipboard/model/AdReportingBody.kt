package flipboard.model

/** What the user reports about an ad: what it showed and where it came from. */
class AdReportingBody(
    val title: String?,
    val excerpt: String?,
    val advertiser: String?,
    val dfpAdapter: String?,
    val imageUrl: String?,
    val costPerClick: String?,
    val costPerMille: String?,
    val flintId: String?,
    val flintOrderId: String?,
    val gamAdUnitId: String?,
) {
    /** The report as the flag-ad request sends it. */
    val wrapper: AdReportingBodyFlapWrapper get() = AdReportingBodyFlapWrapper(this)
}
