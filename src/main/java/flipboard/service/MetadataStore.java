/*
 * Holds a lazily loaded JSON metadata map for one Persistable. On first access, getMetadata calls
 * loadMetadata, which queries that persistable's row by id inside a table transaction and passes
 * the blob to parseMetadata. A failure is logged and leaves an empty map.
 */
package flipboard.service;

import androidx.collection.ArrayMap;

import flipboard.json.JsonUtils;
import flipboard.util.Logger;

import java.util.Map;

import text.MapUtils;
import text.StringFormatter;

public class MetadataStore {
    static final Logger log = FlipboardManager.getInstance().getLogger();
    /**
     * Stays null until first load; getMetadata and equals trigger loading, and toString does not.
     */
    Map<String, Object> metadata;
    Persistable section;

    private void loadMetadata() {
        FlipboardManager.getInstance().runInTableTransaction(this.section.getListKey(), new DatabaseCallback() {
            @Override
            public void execute() {
                try {
                    query(StringFormatter.format("select metadata from %s where id=?", table), String.valueOf(MetadataStore.this.section.getId()));
                    if (this.cursor.moveToNext()) {
                        MetadataStore.this.parseMetadata(getBlob("metaData"));
                    }
                } catch (Exception e) {
                    Logger logger = MetadataStore.log;
                    logger.warning("Unexpected exception: %s loading %s.%d.metadata", e, table, MetadataStore.this.section.getId());
                }
                // Covers a missing row, a failed query or a JSON parse that returned null, so
                // readers get an empty map.
                if (MetadataStore.this.metadata == null) {
                    MetadataStore.this.metadata = new ArrayMap<>();
                }
            }
        });
    }

    public Map<String, Object> getMetadataValue(String str) {
        return MapUtils.getMap(getMetadata(), str);
    }

    /**
     * A null blob yields an empty ArrayMap rather than a null map.
     */
    public void parseMetadata(byte[] bArr) {
        if (bArr != null) {
            this.metadata = JsonUtils.fromJson(bArr, Map.class);
        } else {
            this.metadata = new ArrayMap<>();
        }
    }

    public MetadataStore(Persistable account) {
        this.section = account;
    }

    private Map<String, Object> getMetadata() {
        if (this.metadata == null) {
            loadMetadata();
        }
        return this.metadata;
    }

    @Override // java.lang.Object
    public boolean equals(Object obj) {
        // Forces both stores to load, then compares their map contents rather than the
        // persistables they belong to.
        return (obj instanceof MetadataStore) && getMetadata().equals(((MetadataStore) obj).getMetadata());
    }

    @Override // java.lang.Object
    public String toString() {
        Map<String, Object> map = this.metadata;
        return map == null ? "<not loaded>" : JsonUtils.toJson(map);
    }
}
