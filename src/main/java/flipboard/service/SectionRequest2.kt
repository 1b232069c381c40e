package flipboard.service

class SectionRequest2(user: UserData, section: Section)
	: ServiceEvent(user) {

	/**
	 * Carries the section alongside the user passed to ServiceEvent.
	 */
	val section: Section = section
}
