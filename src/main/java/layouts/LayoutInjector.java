package layouts;

/** Injects the layouts of the view scope; no layout of the app has injected members. */
public interface LayoutInjector {}
