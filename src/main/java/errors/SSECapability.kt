package errors

import io.ktor.client.engine.HttpClientEngineCapability
import kotlin.Unit

/**
 * Capability marker for server-sent events.
 */

data object SSECapability : HttpClientEngineCapability<Unit>
