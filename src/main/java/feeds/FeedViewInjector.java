package feeds;

/** Injects the feed views of the view scope; no feed view of the app has injected members. */
public interface FeedViewInjector {}
