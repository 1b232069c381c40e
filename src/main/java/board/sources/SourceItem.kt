/*
 * One selectable source row: display fields plus a mutable selected flag.
 */
package board.sources

import flipboard.model.Image

class SourceItem(val remoteId: String, val title: String, val subtitle: String?, val image: Image?, val rounded: Boolean, var selected: Boolean = false)
