package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/**
 * Answer of the flipus call for a URL.
 */
@Serializable
class FlipusResult : FlapResult()
