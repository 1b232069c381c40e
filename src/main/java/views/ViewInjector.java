package views;

/** Injects the views of the view scope; no view of the app has injected members. */
public interface ViewInjector {}
