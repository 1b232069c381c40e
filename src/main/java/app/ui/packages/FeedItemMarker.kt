/*
 * Empty marker interface with no members.
 */
package app.ui.packages

interface FeedItemMarker
