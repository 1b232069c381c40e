/*
 * Fragment-scoped Hilt component type combining the fragment injector, the default ViewModel
 * factory entry point and ItemCallback in one abstract class.
 */
package app.di;

import dagger.hilt.internal.GeneratedComponent;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

import flipboard.gui.ItemCallback;

public abstract class FragmentComponent implements dagger.hilt.android.components.FragmentComponent, FragmentInjector, DefaultViewModelFactories.FragmentEntryPoint,
    ItemCallback, GeneratedComponent {}
