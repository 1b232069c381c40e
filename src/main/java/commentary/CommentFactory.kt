package commentary

import app.flap.FlapApi
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import logging.CrashLogger

/**
 * Container object to provide public access to the commentary dependency graph.
 */
object CommentFactory {
    /**
     * Provides access to the flipboard ActivityRepository entry point.
     */
    fun createActivityRepository(
        flapService: FlapApi,
        flipboardManager: FlipboardManager,
    ): ActivityRepository {
        // The FlipboardManager is passed as the userManager. A new repository is built on every
        // call.
        return ActivityRepository(flapService = flapService, flipboardManager = flipboardManager)
    }

    /**
     * Provides access to the flipboard CommentaryRepository entry point.
     */
    fun createActivityStore(
        flapService: FlapApi,
        activityRepository: ActivityRepository,
        getMutedAuthorsFunction: () -> List<String>,
        getCommonItemUsageEvent: (UsageEvent.EventCategory, UsageEvent.EventAction, String?, String?) -> UsageEvent?,
        crashLogger: CrashLogger,
    ): CommentaryRepository {
        // Builds a new CommentaryRepository on each call; nothing is cached here.
        return CommentaryRepository(
            flapService = flapService,
            activityRepository = activityRepository,
            getMutedAuthorsFunction = getMutedAuthorsFunction,
            getCommonItemUsageEvent = getCommonItemUsageEvent,
            crashLogger = crashLogger,
        )
    }
}
