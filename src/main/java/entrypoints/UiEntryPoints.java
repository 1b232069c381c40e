package entrypoints;

/** The view scope's entry points; the app reads nothing through them. */
public final class UiEntryPoints {
    private UiEntryPoints() {}

    public interface ViewAccess {}
}
