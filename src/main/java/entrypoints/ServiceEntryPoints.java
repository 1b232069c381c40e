package entrypoints;

/** The service scope's entry points; the app reads nothing through them. */
public final class ServiceEntryPoints {
    private ServiceEntryPoints() {}

    public interface ServiceAccess {}
}
