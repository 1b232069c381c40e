/*
 * Error kinds the instance selector can show; NONE means no error is showing.
 */
package external.activitypub

enum class ActivityPubErrorType {
    NONE,
    UNKNOWN,
    CONNECTION,
    NO_INSTANCE
}
