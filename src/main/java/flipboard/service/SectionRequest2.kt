package flipboard.service

class SectionRequest2(user: UserData, section: Section)
	: ServiceEvent2(user) {

	/**
	 * Carries the section alongside the user passed to ServiceEvent2.
	 */
	val section: Section = section
}
