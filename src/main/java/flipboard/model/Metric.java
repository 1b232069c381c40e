package flipboard.model;

/** A count shown on a profile or a magazine: followers, magazines, articles and so on. */
public class Metric {
    public String type;
    public String value;
    public int raw;

    public Metric() {
    }

    public Metric(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public int getRaw() {
        return raw;
    }
}
