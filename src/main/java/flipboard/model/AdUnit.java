package flipboard.model;

import java.util.Map;

/** An ad-manager ad unit and the targeting keys and values its requests carry. */
public class AdUnit {
    public String unit_id;
    public Map<String, Object> kvs;

    public String getUnit_id() {
        return unit_id;
    }

    public Map<String, Object> getKvs() {
        return kvs;
    }

    public void setKvs(Map<String, Object> kvs) {
        this.kvs = kvs;
    }
}
