package flipboard.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The user's synced state: the sections of the table of contents, the muted authors and domains,
 * the hidden items and a few choices, with the revision the server has of it.
 */
public class UserState extends FlipboardBaseResponse {
    public String type;
    public long userid;
    public int revision;
    public State state;
    public UserStatistics statistics;

    /**
     * The state proper, with its revision. unmodified tells that the server kept the state it had.
     */
    public static class State {
        public int revision;
        public boolean unmodified;
        public Data data;
    }

    /**
     * What the state holds.
     */
    public static class Data {
        public List<TocSection> tocSections = new ArrayList<>();
        private List<MutedAuthor> mutedAuthors = new ArrayList<>();
        public List<String> mutedSourceDomains = new ArrayList<>();
        public List<String> hiddenURLs = new ArrayList<>();
        public String prominenceOverrideType;
        public String rateMeReply;
        public Map<String, Boolean> pushNotificationSettings;

        public List<MutedAuthor> getMutedAuthors() {
            return mutedAuthors;
        }
    }

    /**
     * A muted author. Two entries name the same author when they have the same service and the
     * same author id, or the same username where an id is missing.
     */
    public static class MutedAuthor {
        public String authorID;
        public String authorUsername;
        public String authorDisplayName;
        public String serviceName;

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof MutedAuthor)) {
                return false;
            }
            MutedAuthor that = (MutedAuthor) o;
            if (serviceName == null ? that.serviceName != null : !serviceName.equals(that.serviceName)) {
                return false;
            }
            if (authorID != null && that.authorID != null) {
                return authorID.equals(that.authorID);
            }
            return authorUsername != null && authorUsername.equals(that.authorUsername);
        }

        @Override
        public int hashCode() {
            return serviceName != null ? serviceName.hashCode() : 0;
        }
    }

    public UserState() {
    }

    /**
     * A new state of the user to push: it keeps everything of the current state but its sections,
     * which the caller adds again with {@link #addSection}.
     */
    public UserState(long userid, UserState current) {
        this.type = "user";
        this.userid = userid;
        this.state = new State();
        this.state.data = new Data();
        if (current != null) {
            this.revision = current.getRevision();
            this.state.revision = this.revision;
            this.statistics = current.statistics;
            if (current.state != null && current.state.data != null) {
                Data data = current.state.data;
                this.state.data.mutedAuthors.addAll(data.mutedAuthors);
                this.state.data.mutedSourceDomains.addAll(data.mutedSourceDomains);
                this.state.data.hiddenURLs.addAll(data.hiddenURLs);
                this.state.data.prominenceOverrideType = data.prominenceOverrideType;
                this.state.data.rateMeReply = data.rateMeReply;
                if (data.pushNotificationSettings != null) {
                    this.state.data.pushNotificationSettings = new HashMap<>(data.pushNotificationSettings);
                }
            }
        }
    }

    /**
     * The user's state out of the user info ("states", type "user").
     */
    public UserState(UserInfo userInfo) {
        this.success = userInfo.success;
        if (userInfo.states != null) {
            for (UserState s : userInfo.states) {
                if (s != null && (s.type == null || "user".equals(s.type))) {
                    this.type = s.type;
                    this.userid = s.userid;
                    this.revision = s.revision;
                    this.state = s.state;
                    break;
                }
            }
        }
    }

    /**
     * True when the answer holds no state.
     */
    public boolean empty() {
        return state == null;
    }

    public int getRevision() {
        return state != null ? state.revision : revision;
    }

    public void addSection(TocSection section) {
        state.data.tocSections.add(section);
    }

    /**
     * Adds the authors not muted yet; true when one was added.
     */
    public boolean muteAuthors(List<MutedAuthor> authors) {
        Data data = data();
        boolean changed = false;
        for (MutedAuthor author : authors) {
            if (!data.mutedAuthors.contains(author)) {
                data.mutedAuthors.add(author);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Removes the authors; true when one was removed.
     */
    public boolean unmuteAuthors(List<MutedAuthor> authors) {
        Data data = data();
        boolean changed = false;
        for (MutedAuthor author : authors) {
            while (data.mutedAuthors.remove(author)) {
                changed = true;
            }
        }
        return changed;
    }

    public boolean isAuthorMuted(MutedAuthor author) {
        return state != null && state.data != null && state.data.mutedAuthors.contains(author);
    }

    public boolean isHiddenURL(String url) {
        return state != null && state.data != null && state.data.hiddenURLs.contains(url);
    }

    /**
     * True when the URL was not hidden before.
     */
    public boolean addHiddenURL(String url) {
        Data data = data();
        if (data.hiddenURLs.contains(url)) {
            return false;
        }
        data.hiddenURLs.add(url);
        return true;
    }

    public Map<String, Boolean> getPushNotificationSettings() {
        return state != null && state.data != null ? state.data.pushNotificationSettings : null;
    }

    public void setPushNotificationSettings(Map<String, Boolean> settings) {
        data().pushNotificationSettings = settings;
    }

    private Data data() {
        if (state == null) {
            state = new State();
        }
        if (state.data == null) {
            state.data = new Data();
        }
        return state.data;
    }
}
