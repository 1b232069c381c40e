package widgets;

/** Injects the widgets of the view scope; no widget of the app has injected members. */
public interface WidgetInjector {}
