/*
 * Same shape as UserRequest, a user only, but a separate type.
 */
package flipboard.service

class UserRequestB(user: UserData) : ServiceEvent(user, null)
