package flipboard.service

/**
 * Adds nothing to SectionRequest; only the type tells it apart.
 */
class SectionRequestA(user: UserData, section: Section) : SectionRequest(user, section)
