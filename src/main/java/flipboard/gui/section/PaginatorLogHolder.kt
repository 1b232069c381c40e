/*
 * Shared top-level logger tagged "paginator".
 */
package flipboard.gui.section

import flipboard.util.Logger

val paginatorLog = Logger.create("paginator")
