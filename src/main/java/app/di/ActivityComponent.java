/*
 * Activity-scoped Hilt component contract, declared abstract with no members of its own, that
 * gathers the listed per-activity injector interfaces into one type, so a single component
 * instance can inject each of those activity classes.
 */
package app.di;

import com.flipboard.branch.BranchInjector;
import com.flipboard.composeBridge.ComposeBridgeInjector;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

import flipboard.activities.AccountLoginInjector;
import flipboard.activities.RecommendedFollowInjector;
import flipboard.activities.FlipboardLocalTvInjector;
import flipboard.activities.TopicPickerInjector;
import flipboard.activities.SectionInjector;
import flipboard.activities.DetailInjector;
import flipboard.activities.FirstLaunchInjector;
import flipboard.activities.BaseActivityInjector;
import flipboard.jira.JiraInjector;

import dagger.hilt.internal.GeneratedComponent;

import dagger.hilt.android.internal.managers.FragmentComponentManager;

/**
 * Besides the injectors, it implements Hilt's activity entry points, so the same component can
 * also supply default ViewModel factories and build fragment components.
 */
public abstract class ActivityComponent implements BranchInjector, ComposeBridgeInjector, dagger.hilt.android.components.ActivityComponent,
    DefaultViewModelFactories.ActivityEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint, GeneratedComponent, AccountLoginInjector,
    DetailInjector, FirstLaunchInjector, BaseActivityInjector, FlipboardLocalTvInjector, RecommendedFollowInjector,
    SectionInjector, TopicPickerInjector, JiraInjector {}
