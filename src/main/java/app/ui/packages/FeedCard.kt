/*
 * Marker interface: a feed card is a Collapsible, adding nothing.
 */
package app.ui.packages

interface FeedCard : Collapsible
