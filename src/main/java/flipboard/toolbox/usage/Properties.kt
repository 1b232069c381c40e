package flipboard.toolbox.usage

/**
 * The app, user and device facts sent with a usage event, taken from the usage manager when the
 * event is made (or taken again from the pool).
 */
class Properties(usageManager: UsageManager) {
    var time: Long = 0L
    var version: String? = null
    var user_id: Long = 0L
    var udid: String? = null
    var session_id: String? = null
    var network: String? = null
    var network_operator: String? = null
    var dark_theme: Boolean = false
    var app_mode: String? = null
    var activated_version: String? = null
    var running_experiments: String? = null
    var referring_campaign: String? = null
    var from_briefing: Boolean? = null
    var content_guide_edition: String? = null
    var variant: String? = null
    var utc_offset: Int = 0

    init {
        init(usageManager)
    }

    fun init(usageManager: UsageManager) {
        time = System.currentTimeMillis()
        version = usageManager.version
        user_id = usageManager.userId
        udid = usageManager.udid
        session_id = usageManager.sessionId
        network = usageManager.network
        network_operator = usageManager.networkOperatorName
        dark_theme = usageManager.isInDarkTheme
        app_mode = usageManager.appMode
        activated_version = usageManager.activatedVersion
        running_experiments = usageManager.runningExperiments
        referring_campaign = usageManager.referringCampaign
        from_briefing = usageManager.fromBriefing
        content_guide_edition = usageManager.contentGuideEdition
        variant = usageManager.variant
        utc_offset = usageManager.utcOffsetMinutes
    }
}
