package app.di;

import components.ViewEntry;

import entrypoints.UiEntryPoints;

import feeds.FeedViewInjector;

import flipboard.gui.ItemCallback;

import generated.ComponentMarker;

import layouts.LayoutInjector;

import views.ViewInjector;

import widgets.WidgetHostInjector;
import widgets.WidgetInjector;

/**
 * View-scope aggregate of feed, layout and widget injectors; concrete subclasses implement every
 * listed method.
 */
public abstract class ViewComponent implements FeedViewInjector, ViewInjector, ViewEntry, UiEntryPoints.ViewAccess,
    ComponentMarker, ItemCallback, LayoutInjector, WidgetInjector, WidgetHostInjector {}
