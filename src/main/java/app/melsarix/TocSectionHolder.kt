/*
 * Wraps a single TOC section in a small holder class.
 */
package app.melsarix

import flipboard.model.TocSection

internal class TocSectionHolder(val tocSection: TocSection)
