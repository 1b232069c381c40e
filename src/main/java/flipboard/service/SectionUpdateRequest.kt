/*
 * SectionRequest subtype that adds no members; only its type distinguishes it.
 */
package flipboard.service

class SectionUpdateRequest(user: UserData, section: Section) : SectionRequest(user, section)
