package app.di;

import dagger.hilt.internal.GeneratedComponent;

import managers.ComponentHooks;
import managers.FragmentHooks;

/**
 * Fragment-scope aggregate; concrete subclasses must implement every listed interface's methods.
 */
public abstract class FragmentComponent implements dagger.hilt.android.components.FragmentComponent, FragmentHooks.Injection, ComponentHooks.FragmentAccess,
    GeneratedComponent {}
