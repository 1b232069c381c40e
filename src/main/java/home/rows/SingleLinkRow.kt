/*
 * Row holding one optional section link that only this class can set.
 */
package home.rows

import com.flipboard.data.models.ValidSectionLink

class SingleLinkRow protected constructor() : HomeRow(null) {
    var link: ValidSectionLink? = null
        private set
}
