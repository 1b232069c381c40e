package app.di;

import customfeed.Repositories;

import flipboard.gui.section.FeedActionsHandler;

import dagger.hilt.internal.GeneratedComponent;

import hooks.AppHooks;

import lifecycle.LifecycleHooks;

import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;

import subscriptions.Subscriptions;

/**
 * Includes AppInjector, so this component type is the one that can inject the
 * FlipboardApplication.
 */
public abstract class SectionComponent implements Repositories.RepositoryProvider, LifecycleHooks.AppAccess,
    HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, GeneratedComponent, AppInjector, FeedActionsHandler.ShareProvider,
    Subscriptions.SubscriptionProvider, AppHooks.AppAccess {}
