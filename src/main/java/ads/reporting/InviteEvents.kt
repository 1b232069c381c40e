package ads.reporting

import flipboard.toolbox.usage.UsageEvent

/**
 * Submits the usage event for an invitation to contribute to a magazine: which magazine, its
 * partner, the link that was shared and where the user came from. Null values are sent as absent.
 */
fun submitInviteEvent(
    action: UsageEvent.EventAction,
    magazineId: String?,
    partnerId: String?,
    inviteLink: String?,
    navFrom: String?,
) {
    UsageEvent.create(action, UsageEvent.EventCategory.magazine).apply {
        set(UsageEvent.CommonEventData.magazine_id, magazineId)
        set(UsageEvent.CommonEventData.partner_id, partnerId)
        set(UsageEvent.CommonEventData.url, inviteLink)
        set(UsageEvent.CommonEventData.nav_from, navFrom)
    }.submit()
}
