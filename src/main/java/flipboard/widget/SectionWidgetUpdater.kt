/*
 * Keeps a filtered list of image-bearing items from one section for home-screen widgets, and
 * broadcasts update intents to the medium and small widget providers bound to that section. For
 * logged-in users only, the constructor subscribes to section fetch events and to the item stream,
 * then starts a refresh. Both paths call reloadItems to rebuild items and then sendUpdate. dispose
 * must be called to drop both subscriptions.
 */
package flipboard.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import flipboard.model.FeedItem
import flipboard.service.FeedItemUtils
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.disposables.Disposable
import observers.EmptyConsumer
import text.toObservable

/**
 * Fetches items for the widget from the selected section.
 */
internal class SectionWidgetUpdater(private val context: Context, var section: Section) {
    private val logger = FlipboardWidgetManager.getInstance().logger
    private val subscriptions = mutableListOf<Disposable>()
    var items = emptyList<FeedItem>()
        private set
    /**
     * True between the start of a non-cached fetch and its end or failure; it selects which action
     * the end broadcast uses.
     */
    private var loading = false

    init {
        if (FlipboardManager.instance.user.isLoggedIn) {
            subscriptions.add(section.sectionEvents
                    .hide()
                    .doOnNext { sectionEvent ->
                        if (sectionEvent is Section.Event.FetchStarted && !sectionEvent.isCached && !loading) {
                            sendUpdate(WidgetActions.Action.ACTION_WIDGET_LOADING.keyValue)
                            loading = true
                        } else if (sectionEvent is Section.Event.FetchEnded || sectionEvent is Section.Event.FetchFailed) {
                            if (!sectionEvent.isCached) {
                                logger.d("widgetSection, fetch end")
                                // An empty result, including after a failure, keeps the previous
                                // items instead of blanking the widget.
                                if (section.feedItems.isNotEmpty()) {
                                    reloadItems()
                                }
                                // Sends the refresh action when a loading broadcast preceded it;
                                // otherwise sends the standard widget update.
                                sendUpdate(if (loading) WidgetActions.Action.ACTION_WIDGET_REFRESH.keyValue else AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                                loading = false
                            }
                        }
                    }
                    .subscribeWith(EmptyConsumer<Section.Event>())
            )

            // Load the section
            FeedUpdater.refreshSection(section, true, false)

            // Trigger an update once the section has items.
            subscriptions.add(section.feedItemsStream.toObservable()
                    .doOnNext {
                        // Fills items only while the list is empty; later changes arrive through
                        // the fetch-end path above.
                        if (items.isEmpty()) {
                            reloadItems()
                            sendUpdate(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        }
                    }.subscribeWith(EmptyConsumer()))
        }
    }

    private fun isWidgetEligible(feedItem: FeedItem): Boolean {
        // Items flagged nsfw are excluded unless the value is exactly 0; layout-only kinds such as
        // albums and recommendation modules are excluded as well.
        return FeedItemUtils.isValid(feedItem) &&
                !section.isFiltered(feedItem) && !feedItem.isStoryBoard && !feedItem.isAlbum && feedItem.nsfw == 0 &&
                !feedItem.isDiscoMod && !feedItem.isRecommendedMagazines && !feedItem.isRecommendedTopics
    }

    fun dispose() {
        subscriptions.forEach({ it.dispose() })
    }

    private fun sendUpdate(widgetAction: String) {
        updateWidgets(FlipboardWidgetMedium::class.java, widgetAction)
        updateWidgets(FlipboardWidgetSmall::class.java, widgetAction)
    }

    private fun updateWidgets(clazz: Class<*>, widgetAction: String) {
        val widgetManager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, clazz.name)
        val appWidgetIds = widgetManager.getAppWidgetIds(componentName)
        // Only widgets configured for this section's id are targeted; with none, no broadcast is
        // sent.
        val ids = appWidgetIds.filter {
            FlipboardWidgetManager.getInstance().getSectionIdForWidget(it) == section.sectionId
        }.toIntArray()
        if (ids.isEmpty()) return

        // Build the intent for the widget provider
        val widgetUpdateIntent = Intent(context, clazz)
        widgetUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        widgetUpdateIntent.action = widgetAction

        // Update the widgets via a broadcast
        context.sendBroadcast(widgetUpdateIntent)
    }

    fun reloadItems() {
        val newItems = mutableListOf<FeedItem>()
        // The section is reloaded before feedItems is read, so the filter sees its current
        // contents.
        section.reload()
        for (feedItem in section.feedItems) {
            if (!isWidgetEligible(feedItem)) {
                continue
            }
            val subItems = feedItem.items
            // Eligible groups are flattened: their eligible children that have an image are added,
            // not the group itself. An ineligible group is skipped together with its children.
            if (feedItem.isGroup && subItems != null) {
                newItems.addAll(subItems.filter { isWidgetEligible(it) && it.getAvailableImage() != null})
            } else if (feedItem.getAvailableImage() != null) {
                newItems.add(feedItem)
            }
        }
        // The list is replaced in one assignment, so readers see either the old or the new list,
        // never a partial one.
        items = newItems
    }
}
