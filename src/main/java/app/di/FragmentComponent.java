package app.di;

import components.FragmentEntry;

import generated.ComponentMarker;

import managers.ComponentHooks;
import managers.FragmentHooks;

/**
 * Fragment-scope aggregate; concrete subclasses must implement every listed interface's methods.
 */
public abstract class FragmentComponent implements FragmentEntry, FragmentHooks.Injection, ComponentHooks.FragmentAccess,
    ComponentMarker {}
