/*
 * Open event base pairing a user with a Section, passing null to ServiceEvent.
 */
package flipboard.service

open class SectionRequest(user: UserData, val section: Section) : ServiceEvent(user, null)
