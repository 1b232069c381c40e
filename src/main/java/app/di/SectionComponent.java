package app.di;

import customfeed.Repositories;

import flipboard.gui.section.FeedActionsHandler;

import generated.ComponentMarker;

import hooks.AppHooks;

import lifecycle.LifecycleHooks;

import managers.ComponentHooks;

import subscriptions.Subscriptions;

/**
 * Includes AppInjector, so this component type is the one that can inject the
 * FlipboardApplication.
 */
public abstract class SectionComponent implements Repositories.RepositoryProvider, LifecycleHooks.AppAccess,
    ComponentHooks.SingletonAccess, ComponentMarker, AppInjector, FeedActionsHandler.ShareProvider,
    Subscriptions.SubscriptionProvider, AppHooks.AppAccess {}
