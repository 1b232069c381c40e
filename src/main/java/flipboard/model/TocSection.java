package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A section of the user's table of contents as it is synced with the server, and a board with
 * its topics (subsections).
 */
public class TocSection {
    private String remoteid = "";
    private String title;
    private String description;
    private String service;
    private String feedType;
    private String userid;
    private Image image;
    private boolean _private;
    private boolean blockingAuthor;
    private boolean followingAuthor;
    private String magazineTarget;
    private String boardId;
    private int version;
    private TopicInfo rootTopic;
    private List<TopicInfo> subsections = new ArrayList<>();

    public String getRemoteid() { return remoteid; }
    public void setRemoteid(String remoteid) { this.remoteid = remoteid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getService() { return service; }
    public void setService(String service) { this.service = service; }
    public String getFeedType() { return feedType; }
    public void setFeedType(String feedType) { this.feedType = feedType; }
    public String getUserid() { return userid; }
    public void setUserid(String userid) { this.userid = userid; }
    public Image getImage() { return image; }
    public Image getImageUrl() { return image; }
    public void setImageUrl(Image image) { this.image = image; }
    public boolean get_private() { return _private; }
    public void set_private(boolean _private) { this._private = _private; }
    public boolean isBlockingAuthor() { return blockingAuthor; }
    public void setBlockingAuthor(boolean blockingAuthor) { this.blockingAuthor = blockingAuthor; }
    public boolean isFollowingAuthor() { return followingAuthor; }
    public void setFollowingAuthor(boolean followingAuthor) { this.followingAuthor = followingAuthor; }
    public String getMagazineTarget() { return magazineTarget; }
    public String getBoardId() { return boardId; }
    public void setBoardId(String boardId) { this.boardId = boardId; }
    public int getVersion() { return version; }
    public TopicInfo getRootTopic() { return rootTopic; }
    public List<TopicInfo> getSubsections() { return subsections; }
}
