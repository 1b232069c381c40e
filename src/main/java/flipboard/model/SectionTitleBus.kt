package flipboard.model

import reactive.EventBus

/** Posts a section of the table of contents whose title changed. */
val sectionTitleBus = EventBus<TocSection>()
