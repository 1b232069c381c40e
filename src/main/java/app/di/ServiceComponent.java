/*
 * Service-scoped Hilt component type that also exposes the ServiceEntryPoints.ServiceAccess entry
 * point.
 */
package app.di;

import entrypoints.ServiceEntryPoints;

import dagger.hilt.internal.GeneratedComponent;

public abstract class ServiceComponent implements dagger.hilt.android.components.ServiceComponent, ServiceEntryPoints.ServiceAccess, GeneratedComponent {}
