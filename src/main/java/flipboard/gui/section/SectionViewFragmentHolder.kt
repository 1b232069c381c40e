/*
 * Defines a shared logger created under the section_view_fragment name.
 */
package flipboard.gui.section

import flipboard.util.Logger

val sectionViewFragmentFlag: Logger = Logger.create("section_view_fragment")
