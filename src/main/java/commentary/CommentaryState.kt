package commentary

import com.flipboard.networking.flap.data.FlapResult

/**
 * Result of loading commentary.
 *
 * - [Result] — carries the loaded [flapResult]
 * - [Empty] — carries nothing
 */
sealed class CommentaryState {
    class Result(val flapResult: FlapResult) : CommentaryState()
    /**
     * Empty is a singleton with no payload, so compare it by identity.
     */
    object Empty : CommentaryState()
}
