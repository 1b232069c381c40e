package app.mentions

import app.flap.FlapApi

/**
 * Builds the [MentionsRepository] the app component hands to [MentionsViewModel].
 */
object MentionsRepositoryFactory {
    @JvmStatic
    fun provide(flapApi: FlapApi): MentionsRepository = MentionsRepository(flapApi)
}
