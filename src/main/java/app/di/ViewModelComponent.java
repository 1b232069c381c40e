package app.di;

import dagger.hilt.internal.GeneratedComponent;

import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;

/**
 * View model scope: supplies the map of Hilt view model providers HiltViewModelFactory reads.
 */
public abstract class ViewModelComponent implements dagger.hilt.android.components.ViewModelComponent,
    HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {}
