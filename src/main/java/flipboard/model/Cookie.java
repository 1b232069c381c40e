package flipboard.model;

/**
 * A cookie of a connected service's account, set into the web views.
 */
public class Cookie {
    private String name;
    private String value;
    private String domain;

    public String getName() { return name; }
    public String getValue() { return value; }
    public String getDomain() { return domain; }
}
