package app.di;

import com.flipboard.branch.BranchInjector;
import com.flipboard.composeBridge.ComposeBridgeInjector;

import components.ActivityEntry;

import entrypoints.UiEntryPoints;

import flipboard.activities.AccountLoginInjector;
import flipboard.activities.RecommendedFollowInjector;
import flipboard.activities.LocalTvInjector;
import flipboard.activities.TopicPickerInjector;
import flipboard.activities.SectionInjector;
import flipboard.activities.DetailInjector;
import flipboard.activities.FirstLaunchInjector;
import flipboard.activities.BaseActivityInjector;
import flipboard.jira.JiraInjector;

import generated.ComponentMarker;

import managers.ActivityHooks;

/**
 * Activity-scope aggregate of injector and hook interfaces. Being abstract, it leaves every listed
 * method to the concrete subclass, so adding an interface here obliges that subclass to implement
 * it.
 */
public abstract class ActivityComponent implements BranchInjector, ComposeBridgeInjector, ActivityEntry,
    UiEntryPoints.ActivityAccess, ActivityHooks.Injection, ComponentMarker, AccountLoginInjector,
    DetailInjector, FirstLaunchInjector, BaseActivityInjector, LocalTvInjector, RecommendedFollowInjector,
    SectionInjector, TopicPickerInjector, JiraInjector {}
