package home.rows

import com.flipboard.data.models.ValidSectionLink

/**
 * Publisher links for one grid row. Only the first four are shown.
 */
class PublisherGridRow(val sectionLinks: List<ValidSectionLink>) : HomeRow(RowViewType.PUBLISHER_GRID_ROW)
