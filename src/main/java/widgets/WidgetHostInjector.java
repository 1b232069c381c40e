package widgets;

/** Injects the widget hosts of the view scope; no widget host of the app has injected members. */
public interface WidgetHostInjector {}
