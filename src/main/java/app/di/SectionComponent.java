/*
 * Abstract component type that gathers repository and API provider entry points, application
 * injection, the share and subscription providers, and Hilt's activity-retained and
 * fragment-context entry points, so one component instance serves each of them.
 */
package app.di;

import cover.SectionCover;

import customfeed.WebdomainHelper;

import flipboard.gui.section.FeedActionsHandler;

import dagger.hilt.android.flags.FragmentGetContextFix;

import dagger.hilt.internal.GeneratedComponent;

import invites.FlapApiProvider;

import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;

public abstract class SectionComponent implements WebdomainHelper.RepositoryProvider, FlapApiProvider,
    HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, GeneratedComponent, AppInjector, FeedActionsHandler.ShareProvider,
    SectionCover.SubscriptionProvider, FragmentGetContextFix.FragmentGetContextFixEntryPoint {}
