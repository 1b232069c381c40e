/*
 * Binds the fragment's list of section links to user rows in a RecyclerView, with one extra
 * loading row at the end while the fragment reports more to fetch. The adapter keeps no copy of
 * the data: the item count, view types and bindings all read fragment.items and fragment.hasMore
 * on every call, so the fragment must notify the adapter after changing either one. The from
 * string is handed to each follow button and to the navigation started when a row is tapped.
 */
package flipboard.gui.section;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import flipboard.core.R;
import flipboard.gui.FollowButton;
import flipboard.gui.UsernameTextView;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.util.ImageLoader;
import app.prefs.ViewUtils;

class SectionUserAdapter extends RecyclerView.Adapter {
    private FindFriendsFragment fragment;
    private String from;

    public SectionUserAdapter(FindFriendsFragment fragment, String from) {
        this.fragment = fragment;
        this.from = from;
    }

    /**
     * Returns null for the loading slot past the end of the items, e.g. position 3 when there are
     * three items.
     */
    private FeedSectionLink getLink(int position) {
        return position < this.fragment.items.size() ? this.fragment.items.get(position) : null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Only user rows (type 0) are bound; the loading row shows a fixed layout and needs no
        // data.
        switch(viewHolder.getItemViewType()) {
            case 0:
                FeedSectionLink link = getLink(position);
                UserViewHolder userViewHolder = (UserViewHolder) viewHolder;
                userViewHolder.bind(link);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 0 inflates a user row and type 1 the loading row, matching the values from
        // getItemViewType.
        switch (viewType) {
            case 0:
                Context context = fragment.getContext();
                View row = LayoutInflater.from(context).inflate(R.layout.user_row, parent, false);
                return new UserViewHolder(row);

            case 1:
                return new LoadingViewHolder(LayoutInflater.from(fragment.getContext()).inflate(R.layout.content_drawer_row_loading, parent, false));

            default:
                return null;
        }
    }

    @Override
    public int getItemCount() {
        // With five items and hasMore set, the count is six, and the sixth slot is the loading
        // row.
        int count = fragment.items.size();
        if (fragment.hasMore) {
            count += 1;
        }
        return count;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so a row's id changes whenever rows before it are added
        // or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Any position at or past the end of the items is the loading row.
        if (position < fragment.items.size()) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Holds one user row's views and the link currently bound to it; the click listener reads that
     * link when tapped instead of capturing it when the holder is created.
     */
    class UserViewHolder extends RecyclerView.ViewHolder {

        FeedSectionLink link;
        UsernameTextView titleView;
        TextView descriptionView;
        ImageView avatarView;
        FollowButton followButton;

        public UserViewHolder(final View view) {
            super(view);
            titleView = view.findViewById(R.id.title);
            descriptionView = view.findViewById(R.id.description);
            avatarView = view.findViewById(R.id.avatar_image);
            followButton = view.findViewById(R.id.follow_button);
            followButton.setInverted(false);

            // Set once for each holder; because it reads the link field, a recycled holder opens
            // whichever link it was last bound to, and a tap before the first bind does nothing.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FeedSectionLink link = UserViewHolder.this.link;
                    if (link != null) {
                        FeedLinkNavigator.fromFeedLink(link).start(view.getContext(), from);
                    }
                }
            });
        }

        /**
         * Overwrites every view on each bind so that a recycled row keeps nothing from its
         * previous link.
         */
        void bind(FeedSectionLink link) {
            this.link = link;
            titleView.setText(link.title);
            titleView.setVerifiedType(link.verifiedType);
            ViewUtils.setText(descriptionView, link.description);

            // The default avatar shows until the link's image has loaded.
            ImageLoader.create(avatarView.getContext())
                    .placeholder(R.drawable.avatar_default)
                    .load(link.image)
                    .into(avatarView);

            // The follow button is given the current user's section for this link, so its state
            // reflects that user.
            followButton.setSection(FlipboardManager.getInstance2().getUser().getSectionByLink(link));
            followButton.setFrom(from);
        }
    }

    class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

}
