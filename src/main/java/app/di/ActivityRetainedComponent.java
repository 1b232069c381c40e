package app.di;

import dagger.hilt.internal.GeneratedComponent;

import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;

/**
 * Retained (configuration-surviving) scope: builds activity components and holds the retained
 * lifecycle.
 */
public abstract class ActivityRetainedComponent implements dagger.hilt.android.components.ActivityRetainedComponent,
    ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
    GeneratedComponent {}
