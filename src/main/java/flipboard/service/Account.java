/*
 * Represents one linked service account belonging to a UserData owner. It wraps a UserService
 * holding the profile fields and a Meta holding the selected share targets. An account comes
 * either straight from a UserService or from a database record. When reading a record, a JSON
 * descriptor is preferred over the separate columns. The descriptor also decides how the metadata
 * is read, and the other format is converted by calling saveMeta. saveMeta flags the meta as
 * modified and schedules owner.saveAccount. Most ContentDrawerListItem methods delegate to the
 * UserService or return fixed values.
 */
package flipboard.service;

import flipboard.json.JsonObject2;
import flipboard.json.JsonUtils;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.Cookie;
import flipboard.model.UserService;

import java.util.List;
import java.util.Map;

import text.MapUtils;
import text.StringFormatter;

public class Account implements Persistable, ContentDrawerListItem {
    private int id;
    /**
     * Starts as an empty Meta so meta is non-null unless deserialization or setMeta replaces it.
     */
    Meta meta = new Meta();
    private final UserData owner;
    private UserService userService;

    public static class Meta extends JsonObject2 {
        /**
         * Transient, so it is never serialized; it is true from a saveMeta call until its
         * scheduled save has run.
         */
        transient boolean modified;
        public Map<String, Object> selectedShareTargets;

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Meta) {
                // Only selectedShareTargets decides equality; the modified flag is ignored.
                return MapUtils.safeEquals(((Meta) obj).selectedShareTargets, this.selectedShareTargets);
            }
            return false;
        }

        public int hashCode() {
            Map<String, Object> map = this.selectedShareTargets;
            // Consistent with equals: a null map hashes to 553, and otherwise the map's hash plus
            // 553.
            return (map != null ? map.hashCode() : 0) + 553;
        }
    }

    public Account(UserData userData, UserService userService) {
        this.owner = userData;
        this.userService = userService;
    }

    /**
     * Builds an account from a stored record: id, then the descriptor or column fields, then
     * metadata.
     */
    public Account(UserData userData, DatabaseCallback accountRecordReader) {
        this(userData, (UserService) null);
        this.id = accountRecordReader.getInt("id");
        byte[] bytes = accountRecordReader.getBytes("descriptor");
        boolean hasDescriptor = bytes != null;
        if (hasDescriptor) {
            this.userService = (UserService) JsonUtils.fromBytes(bytes, UserService.class);
        }
        // Catches both a record with no descriptor and a descriptor that deserialized to null, so
        // userService is filled from the separate columns.
        if (this.userService == null) {
            // Only email, name, profile, screen name, service and service id come from columns;
            // the rest are false, 0 or null.
            this.userService = new UserService(accountRecordReader.getString("email"), accountRecordReader.getString("name"), accountRecordReader.getString("profile"), null, accountRecordReader.getString("screenName"), accountRecordReader.getString("service"), accountRecordReader.getString("serviceId"), false, 0L, null, null, null, null);
        }
        byte[] metaData = accountRecordReader.getBytes("metaData");
        // The metadata format follows whether a descriptor column existed, not whether it
        // deserialized successfully.
        if (hasDescriptor) {
            if (metaData != null) {
                // A null metaData column keeps the default empty Meta.
                this.meta = (Meta) JsonUtils.fromBytes(metaData, Meta.class);
            }
        } else {
            // Without a descriptor, metadata is in the older format; it is parsed, its share
            // targets are copied, and saveMeta schedules a save of this account.
            MetadataStore metadataStore = new MetadataStore(this);
            metadataStore.parseMetadata(metaData);
            this.meta.selectedShareTargets = metadataStore.getMetadataValue("selectedShareTargets");
            saveMeta();
        }
    }

    @Override
    public String getListKey() {
        return "accounts";
    }

    @Override
    public int getId() {
        return this.id;
    }

    public boolean canEdit() {
        return true;
    }

    public List<Cookie> getCookies() {
        return this.userService.getCookies();
    }

    /**
     * The id is not compared, so two records with equal service data and meta are equal.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Account)) {
            return false;
        }
        Account account = (Account) obj;
        return this.userService.equals(account.userService) && MapUtils.safeEquals(this.meta, account.meta);
    }

    public int getIdValue() {
        return this.id;
    }

    public String getProfileImageUrl() {
        return this.userService.getProfileImageUrl();
    }

    public Meta getMeta() {
        return this.meta;
    }

    public int hashCode() {
        // Example: userService hash 10 and meta hash 553 give (205 + 10) * 41 + 553 = 9368.
        return ((205 + (this.userService != null ? this.userService.hashCode() : 0)) * 41) + (this.meta != null ? this.meta.hashCode() : 0);
    }

    public String getEmail() {
        return this.userService.getEmail();
    }

    public String getScreenName() {
        return this.userService.getScreenname();
    }

    public String getUserId() {
        return this.userService.getUserid();
    }

    /**
     * Returns the service user id, not the service name; that is getService.
     */
    public String getServiceId() { return getUserId(); }

    public UserService getUserService() {
        return this.userService;
    }

    public String getAccountKey() {
        // Combines service name and user id with a colon, for example "svc:42".
        return this.userService.getService() + ':' + this.userService.getUserid();
    }

    @Override // flipboard.model.ContentDrawerListItem
    public boolean isDisabled() {
        return false;
    }

    @Override // flipboard.model.ContentDrawerListItem
    public List<ContentDrawerListItem> getChildren() {
        return null;
    }

    @Override // flipboard.model.ContentDrawerListItem
    public String getDescription() {
        return this.userService.getScreenname();
    }

    @Override // flipboard.model.ContentDrawerListItem
    public String getIcon() {
        return this.userService.getProfileImageUrl();
    }

    @Override // flipboard.model.ContentDrawerListItem
    public int getItemType() {
        return 2;
    }

    @Override // flipboard.model.ContentDrawerListItem
    public String getName() {
        return this.userService.getName();
    }

    @Override // flipboard.model.ContentDrawerListItem
    public String getService() {
        return this.userService.getService();
    }

    public String getTitle() {
        return this.userService.getName();
    }

    @Override // flipboard.model.ContentDrawerListItem
    public String getTitleSuffix() {
        return null;
    }

    @Override // flipboard.model.ContentDrawerListItem
    public int getUnreadCount() {
        return 0;
    }

    @Override // flipboard.model.ContentDrawerListItem
    public boolean hideImageURL() {
        return false;
    }

    @Override // flipboard.model.ContentDrawerListItem
    public boolean isFolder() {
        return false;
    }

    @Override // flipboard.model.ContentDrawerListItem
    public boolean isInvisible() {
        return false;
    }

    @Override // flipboard.model.ContentDrawerListItem
    public boolean isVerified() {
        return false;
    }

    public void saveMeta() {
        // Set before scheduling, so modified stays true while the save is pending; it is cleared
        // only after saveAccount returns, and stays true if it throws.
        this.meta.modified = true;
        FlipboardManager.getInstance().scheduleRunnable(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                Account.this.owner.saveAccount(Account.this);
                Account.this.meta.modified = false;
            }
        });
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.userService.setProfileImageUrl(profileImageUrl);
    }

    /**
     * Replaces meta without marking it modified or scheduling a save; call saveMeta to persist.
     */
    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    public void setName(String name) {
        this.userService.setName(name);
    }

    @Override // flipboard.model.ContentDrawerListItem
    public void setIsInvisible(boolean invisible) {
    }

    public void setScreenName(String screenName) {
        this.userService.setScreenname(screenName);
    }

    @Override // flipboard.model.ContentDrawerListItem
    public void setTitle(String title) {
        // Titles come from the UserService name, so every call throws.
        throw new RuntimeException("Cannot set title on an account!");
    }

    public String toString() {
        UserService userService = this.userService;
        return StringFormatter.format("Account[%s:%s: %s: meta=%s]", userService.getService(), userService.getUserid(), userService.getScreenname(), this.meta);
    }
}
