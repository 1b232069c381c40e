package home.rows

/**
 * One row of the TV home screen; viewType picks the holder that shows it.
 */
abstract class HomeRow(val viewType: RowViewType?)
