package flipboard.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import flipboard.model.CommentaryResult;
import flipboard.model.FeedItem;

/**
 * Keeps the feed items shown on screen by their social id, and fills in their commentary (likes,
 * comments, shares, follower counts) when it is fetched. Each item whose commentary changes tells
 * its observers on the main thread.
 */
public class CommentaryFetcher {
    private final FlipboardManager manager;
    private final Map<String, FeedItem> itemsBySocialId = new ConcurrentHashMap<>();

    CommentaryFetcher(FlipboardManager manager) {
        this.manager = manager;
    }

    /**
     * Remembers the items under their social ids; a later item with the same id replaces the
     * earlier one.
     */
    public void cacheItems(Map<String, ? extends FeedItem> items) {
        itemsBySocialId.putAll(items);
    }

    public void updateFeedItemsBySocialId(Map<String, ? extends FeedItem> items) {
        cacheItems(items);
    }

    public void addItems(Map<String, ? extends FeedItem> items) {
        cacheItems(items);
    }

    /**
     * Remembers the items, then fetches the commentary of all of them in one request and hands each
     * result to the item with its id.
     */
    public void fetchCommentary(Map<String, ? extends FeedItem> items) {
        if (items.isEmpty()) {
            return;
        }
        cacheItems(items);
        manager.fetchCommentary(new ArrayList<>(items.keySet()), result -> {
            applyCommentary(result);
            return kotlin.Unit.INSTANCE;
        });
    }

    void applyCommentary(CommentaryResult result) {
        long now = System.currentTimeMillis();
        final List<FeedItem> changed = new ArrayList<>();
        for (CommentaryResult.Item commentary : result.items) {
            FeedItem item = commentary.id != null ? itemsBySocialId.get(commentary.id) : null;
            if (item != null) {
                item.commentary = commentary;
                item.commentaryFetchedTime = now;
                changed.add(item);
            }
        }
        if (!changed.isEmpty()) {
            manager.postToMain(() -> {
                for (FeedItem item : changed) {
                    item.notifyCommentaryChanged();
                }
            });
        }
    }
}
