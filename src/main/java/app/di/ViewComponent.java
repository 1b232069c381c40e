/*
 * View-scoped Hilt component type that merges the feed, view, layout and widget injectors with
 * ItemCallback and UiEntryPoints.ViewAccess, so one component instance injects each listed view
 * kind.
 */
package app.di;

import entrypoints.UiEntryPoints;

import feeds.FeedViewInjector;

import flipboard.gui.ItemCallback;

import dagger.hilt.internal.GeneratedComponent;

import layouts.LayoutInjector;

import views.ViewInjector;

import widgets.WidgetHostInjector;
import widgets.WidgetInjector;

public abstract class ViewComponent implements FeedViewInjector, ViewInjector, dagger.hilt.android.components.ViewComponent, UiEntryPoints.ViewAccess,
    GeneratedComponent, ItemCallback, LayoutInjector, WidgetInjector, WidgetHostInjector {}
