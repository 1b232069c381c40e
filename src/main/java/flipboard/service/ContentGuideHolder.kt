/*
 * Wraps a ConfigContentGuide so it can be posted on ContentGuideManager's event bus.
 */
package flipboard.service

import flipboard.model.ConfigContentGuide

class ContentGuideHolder(
    val configContentGuide: ConfigContentGuide
)
