/*
 * Row data for the section grid: a list of section links.
 */
package home.rows

import com.flipboard.data.models.ValidSectionLink

class SectionGridRow(val sectionLinks: List<ValidSectionLink>) : HomeRow(RowViewType.SECTION_GRID_ROW)
