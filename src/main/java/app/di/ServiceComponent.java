package app.di;

import components.ServiceEntry;

import entrypoints.ServiceEntryPoints;

import generated.ComponentMarker;

/**
 * Service-scope aggregate of entry and access interfaces; concrete subclasses implement them all.
 */
public abstract class ServiceComponent implements ServiceEntry, ServiceEntryPoints.ServiceAccess, ComponentMarker {}
