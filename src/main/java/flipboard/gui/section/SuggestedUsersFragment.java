/*
 * Shows a tabbed pager of suggested people to follow for one user, with one tab per source.
 * newInstance stores the user id and nav source as arguments, and onCreate reads them back. Each
 * onCreateView rebuilds the source list, adding a contacts tab only when READ_CONTACTS is granted.
 * It also creates a fresh fragment cache and a pager adapter that builds a FindFriendsFragment for
 * a position the first time it is asked and caches it by index. A show event is logged only on the
 * first view creation for this fragment instance, tracked through lastShowTime.
 */
package flipboard.gui.section;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import adapter.SuggestedUsersPagerAdapter;
import flipboard.activities.LifecycleFragment;
import flipboard.core.R;
import flipboard.gui.tabs.SlidingTabLayout;
import flipboard.service.FlapApi;
import flipboard.service.AccountManager;
import flipboard.toolbox.usage.UsageEvent;

import java.util.Arrays;
import java.util.List;

public class SuggestedUsersFragment extends LifecycleFragment {
	String userId;
	/**
	 * Child pages keyed by pager position; replaced with an empty cache in each onCreateView.
	 */
	SparseArray<Fragment> fragments;
	/**
	 * The order of sources sets the tab order, and pager positions index into this list.
	 */
	List<String> sources;
	/**
	 * Zero means no view has been created yet for this instance; otherwise it holds the elapsed
	 * realtime of the latest view creation.
	 */
	private long lastShowTime = 0;
	private String navFrom;

	public static SuggestedUsersFragment newInstance(final String uid, String navFrom) {
		SuggestedUsersFragment fragment = new SuggestedUsersFragment();
		Bundle bundle = new Bundle();
		bundle.putString("argument_user_id", uid);
		bundle.putString("argument_nav_from", navFrom);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		// Requires the arguments set by newInstance.
		this.userId = arguments.getString("argument_user_id");
		this.navFrom = arguments.getString("argument_nav_from");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// With READ_CONTACTS granted there are three tabs (flipboard, twitter, contacts); without
		// it there are two.
		if (getActivity().getPackageManager().checkPermission("android.permission.READ_CONTACTS", getActivity().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			sources = Arrays.asList("flipboard",
					"twitter", FlapApi.SuggestedFollowsType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name());
		} else {
			sources = Arrays.asList("flipboard", "twitter");
		}

		fragments = new SparseArray<>();
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.suggested_users, null);
		final ViewPager pager = v.findViewById(R.id.suggested_users_pager);
		SuggestedUsersPagerAdapter pagerAdapter = new SuggestedUsersPagerAdapter(getChildFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Reusing the cached fragment means repeated calls for a position hand the pager
				// the same instance.
				Fragment fragment = fragments.get(position);
				if (fragment == null) {
					fragment = new FindFriendsFragment();
					Bundle bundle = new Bundle();
					bundle.putString("uid", userId);
					String source = sources.get(position);
					// The contacts source gets its own list type and no service id; every other
					// source asks for suggested followers from that service, e.g. position 1 gives
					// listType SUGGESTED_FOLLOWERS with serviceId twitter.
					if (source.equals(FlapApi.SuggestedFollowsType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
						bundle.putString("listType", FlapApi.SuggestedFollowsType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name());
					} else {
						bundle.putString("listType", FlapApi.SuggestedFollowsType.SUGGESTED_FOLLOWERS.name());
						bundle.putString("serviceId", source);
					}
					fragment.setArguments(bundle);
					fragments.put(position, fragment);
				}
				return fragment;
			}

			@Override
			public int getPageIconResId(int position) {
				String source = sources.get(position);
				if ("flipboard".equals(source)) {
					return R.drawable.find_friends_flipboard;
				} else if ("twitter".equals(source)) {
					return R.drawable.find_friends_twitter;
				} else if (FlapApi.SuggestedFollowsType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name().equals(source)) {
					return R.drawable.find_friends_contacts;
				} else if ("weibo".equals(source)) {
					return R.drawable.find_friends_weibo;
				} else {
					return 0;
				}
			}

			@Override
			public int getCount() {
				return sources.size();
			}
		};
		pager.setAdapter(pagerAdapter);
		SlidingTabLayout tabs = v.findViewById(R.id.suggested_users_tab_strip);
		// Links the tab strip to the pager and adapter, so the tabs take their icons from
		// getPageIconResId.
		tabs.setViewPager(0, pager, pagerAdapter);

		if (this.lastShowTime == 0) {
			UsageEvent.create(UsageEvent.EventAction.show_find_friends, UsageEvent.EventCategory.social)
					.set(UsageEvent.CommonEventData.nav_from, navFrom).submit();
		}
		// Set after the check, so later onCreateView calls on this instance skip the show event.
		this.lastShowTime = SystemClock.elapsedRealtime();
		return v;
	}
}
