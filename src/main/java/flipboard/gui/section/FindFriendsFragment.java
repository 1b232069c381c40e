/*
 * Shows a paged list of suggested people to follow. Results come either from the shared storage's
 * suggested-follows request or, for the email list type, from looking up batches of address-book
 * emails. loadMore starts a fetch unless one is already running or hasMore is false. The answer
 * arrives through onSuccess or onError, which post to the main thread to append to items, update
 * pageKey, hasMore and loading, refresh the adapter and call updateEmptyState. The fragment
 * lifecycle runs onCreate before onCreateView, which needs the listType, serviceId and uid read
 * from the arguments. Scrolling and account events start further loads, and the empty view offers
 * a login or an email invite.
 */
package flipboard.gui.section;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.LifecycleFragment;
import flipboard.activities.ServiceLoginActivity;
import flipboard.core.R;
import flipboard.model.ConfigService;
import flipboard.model.FeedSectionLink;
import flipboard.model.UserListResult;
import flipboard.service.FlapApi;
import flipboard.service.AccountManager;
import flipboard.service.AccountSession;
import flipboard.service.ConfigSettingHolder;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionRequest;
import flipboard.service.ServiceEvent;
import flipboard.service.UserData;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.WebActions;
import flipboard.json.JsonUtils;

import io.reactivex.rxjava3.functions.Consumer;
import lifecycle.LifecycleTransformers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import text.MapUtils;
import text.StringFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FindFriendsFragment extends LifecycleFragment implements AccountManager.Callback<Map<String, Object>> {
    private final ActivityResultLauncher<Intent> activityLauncher;
    /**
     * Set only when the service login screen returns RESULT_OK. The next onSuccess or onError then
     * submits one usage event and clears it again.
     */
    private boolean awaitingActivityResult = false;
    private ContentResolver contentResolver;
    /**
     * Stays open across batches, so each readContactEmails call resumes at the contact after the
     * last one read. It is closed in onDestroy.
     */
    private Cursor contactsCursor;
    SectionUserAdapter currentAdapter;
    private ViewGroup currentEmptyView;
    private TextView currentEmptyViewButton;
    private TextView currentEmptyViewTitle;
    private RecyclerView currentRecyclerView;
    String uid;
    FlapApi.SuggestedFollowsType listType;
    String serviceId;
    private LinearLayoutManager mLayoutManager;
    /**
     * True from the start of a fetch until its result is handled on the main thread. loadMore
     * returns early while it is set, so fetches never overlap.
     */
    boolean loading;
    /**
     * Once false, loadMore does nothing. It is cleared when the server gives no page key, when
     * contacts run out, after an error, or when a third-party service is not connected. It is set
     * true again only by a matching AccountSession event.
     */
    boolean hasMore = true;
    /**
     * Only onError sets this. updateEmptyState then shows error text and no button.
     */
    boolean loadFailed;
    /**
     * The server's continuation key for the next enqueueFetchSuggestedFollows call. It is not used
     * for the email list type.
     */
    String pageKey;
    /**
     * Changed only inside runnables posted to the main thread.
     */
    final ArrayList<FeedSectionLink> items = new ArrayList<>();
    String sourceName;

    public FindFriendsFragment() {
        // The launcher is registered in the constructor because registerForActivityResult must be
        // called before the fragment is created.
        this.activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onServiceLoginResult(result));
    }

    /**
     * Shows the empty-view button as an invite action that opens an email draft with the invite
     * subject and HTML body. A click does nothing if the host activity is gone.
     */
    private void showInviteButton() {
        this.currentEmptyViewButton.setVisibility(0);
        this.currentEmptyViewButton.setText(R.string.follow_invite_friends_button);
        this.currentEmptyViewButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                FlipboardActivity fragmentActivityCurrent = FindFriendsFragment.this.getHostActivity();
                if (fragmentActivityCurrent != null) {
                    WebActions.sendEmail(fragmentActivityCurrent, FindFriendsFragment.this.getString(R.string.follow_invite_email_subject), FindFriendsFragment.this.getString(R.string.follow_invite_email_body_html), null);
                }
            }
        });
    }

    private void onServiceLoginResult(ActivityResult activityResult) {
        // -1 is Activity.RESULT_OK. A cancelled login leaves the flag false, so no invite usage
        // event is sent.
        if (activityResult.getResultCode() == -1) {
            this.awaitingActivityResult = true;
        }
    }

    /**
     * A null list counts as a failed lookup: success is 0 and no item count is set. Clearing the
     * flag means only the first response after a login is reported.
     */
    private void submitInviteUsage(List<FeedSectionLink> list) {
        UsageEvent usageEventCreate = UsageEvent.create(UsageEvent.EventAction.connect_find_friends, UsageEvent.EventCategory.social);
        usageEventCreate.set(UsageEvent.CommonEventData.target_id, this.serviceId);
        if (list != null) {
            usageEventCreate.set(UsageEvent.CommonEventData.success, (Object) 1);
            usageEventCreate.set(UsageEvent.CommonEventData.num_items, Integer.valueOf(list.size()));
        } else {
            usageEventCreate.set(UsageEvent.CommonEventData.success, (Object) 0);
        }
        usageEventCreate.submit();
        this.awaitingActivityResult = false;
    }

    /**
     * Runs on a background thread from loadMore. The loop checks the size before each contact, and
     * one contact can add several emails, so the result can exceed i. For example, with i = 2, a
     * first contact with three addresses returns all three. When the cursor runs out, hasMore
     * becomes false and the list may be short or empty.
     */
    public ArrayList<String> readContactEmails(int i) {
        ArrayList<String> arrayList = new ArrayList<>();
        // Resolved lazily from the activity, so the fragment must still be attached on first use.
        if (this.contentResolver == null) {
            this.contentResolver = getActivity().getContentResolver();
        }
        if (this.contactsCursor == null) {
            this.contactsCursor = this.contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        }
        while (arrayList.size() < i && this.hasMore) {
            // Shares the lock with onDestroy, so the cursor cannot be closed between the isClosed
            // check and moveToNext. A cursor already closed by onDestroy simply ends paging.
            synchronized (this) {
            if (this.contactsCursor.isClosed() || !this.contactsCursor.moveToNext()) {
                this.hasMore = false;
            } else {
                int columnIndex = this.contactsCursor.getColumnIndex("_id");
                if (columnIndex >= 0) {
                    // One query per contact, for Email rows whose contact_id matches this
                    // contact's _id. "data1" is the column that holds the address for Email rows.
                    Cursor cursorQuery = this.contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, "contact_id = ?", new String[]{this.contactsCursor.getString(columnIndex)}, null);
                    while (cursorQuery.moveToNext()) {
                        int columnIndex2 = cursorQuery.getColumnIndex("data1");
                        if (columnIndex2 >= 0) {
                            String string = cursorQuery.getString(columnIndex2);
                            // Empty addresses are skipped so they are never sent in a lookup.
                            if (!MapUtils.isEmpty(string)) {
                                arrayList.add(string);
                            }
                        }
                    }
                    // Each per-contact cursor is closed right away, so only the outer contacts
                    // cursor stays open.
                    cursorQuery.close();
                }
            }
            }
        }
        return arrayList;
    }

    @Override // flipboard.service.AccountManager.Callback
    public void onSuccess(Map<String, Object> map) {
        final List<FeedSectionLink> listNewInstanceArrayList;
        // Turns the untyped map into a UserListResult by serializing it to JSON and parsing that
        // back.
        UserListResult userListResult = JsonUtils.fromJson(JsonUtils.toJson(map), UserListResult.class);
        if (userListResult != null) {
            listNewInstanceArrayList = userListResult.items;
        } else {
            listNewInstanceArrayList = null;
        }
        if (this.awaitingActivityResult) {
            submitInviteUsage(listNewInstanceArrayList);
        }
        // A null result gives a null pageKey, which below ends paging for every type except email.
        final String str2 = userListResult != null ? userListResult.pageKey : null;
        FlipboardManager.getInstance().postToMain(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                FindFriendsFragment.this.loading = false;
                if (listNewInstanceArrayList != null) {
                    FindFriendsFragment.this.items.addAll(listNewInstanceArrayList);
                }
                FindFriendsFragment findFriendsFragment = FindFriendsFragment.this;
                String str3 = str2;
                findFriendsFragment.pageKey = str3;
                // Contact lookups page through the address book, not the server's page key.
                if (str3 == null && findFriendsFragment.listType != FlapApi.SuggestedFollowsType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                    FindFriendsFragment.this.hasMore = false;
                }
                FindFriendsFragment.this.currentAdapter.notifyDataSetChanged();
                // Called after loading is cleared, so an empty result now shows the empty view
                // instead of the list.
                FindFriendsFragment.this.updateEmptyState();
            }
        });
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        super.onCreateView(inflater, container, bundle);
        switch (this.listType) {
            case SUGGESTED_FOLLOWERS:
                this.sourceName = "find_friends";
                break;
            case SUGGESTED_FOLLOWERS_FROM_EMAIL:
                this.sourceName = "find_friends_contacts";
                break;
            default:
                break;
        }
        View view = (ViewGroup) inflater.inflate(R.layout.user_list, null);
        this.currentRecyclerView = (RecyclerView) view.findViewById(R.id.user_list_view);
        this.mLayoutManager = new LinearLayoutManager(getContext());
        this.currentRecyclerView.setLayoutManager(this.mLayoutManager);
        this.currentEmptyView = (ViewGroup) view.findViewById(R.id.empty);
        this.currentEmptyViewTitle = (TextView) view.findViewById(R.id.empty_title);
        this.currentEmptyViewButton = (TextView) view.findViewById(R.id.empty_button);
        boolean zIsEmpty = MapUtils.isEmpty(this.serviceId);
        // A third-party service the user has not connected gets no fetch at all. hasMore goes
        // false, so the initial loadMore returns and the login prompt appears in the empty view.
        if (this.listType == FlapApi.SuggestedFollowsType.SUGGESTED_FOLLOWERS) {
            boolean z = !zIsEmpty && !"flipboard".equals(this.serviceId);
            boolean z2 = FlipboardManager.getInstance().getUser().hasAccountForService(this.serviceId);
            if (z && !z2) {
                this.hasMore = false;
            }
        }
        if (!zIsEmpty) {
            // serviceId may carry the email list type's enum name instead of a service id.
            if (this.serviceId.equals(FlapApi.SuggestedFollowsType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                this.sourceName = "find_friends_contacts";
            } else {
                switch (this.serviceId) {
                    case "twitter":
                        this.sourceName = "find_friends_twitter";
                        break;
                    case "weibo":
                        this.sourceName = "find_friends_weibo";
                        break;
                    case "flipboard":
                        this.sourceName = "find_friends_flipboard";
                        break;
                    default:
                        this.sourceName = "find_friends";
                        break;
                }
            }
        }
        SectionUserAdapter sectionUserAdapter = new SectionUserAdapter(this, this.sourceName);
        this.currentAdapter = sectionUserAdapter;
        this.currentRecyclerView.setAdapter(sectionUserAdapter);
        this.currentRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override // androidx.recyclerview.widget.RecyclerView.OnScrollListener
            public void onScrolled(RecyclerView recyclerView, int i2, int i3) {
                // Loads the next page when the last fully visible position equals items.size(),
                // one past the last item's index. Repeat triggers are absorbed by the loading
                // guard in loadMore.
                if (FindFriendsFragment.this.mLayoutManager.findLastCompletelyVisibleItemPosition() == FindFriendsFragment.this.items.size()) {
                    FindFriendsFragment.this.loadMore();
                }
            }
        });
        // Bound to the fragment lifecycle and handled on the main thread. SectionRequest events
        // copy follow state onto matching items. An AccountSession event for this fragment's
        // service restarts paging.
        UserData.eventBus.events().compose(LifecycleTransformers.bindLifecycle(this)).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Consumer<ServiceEvent>() {
            @Override
            public void accept(ServiceEvent serviceEvent) {
                if (serviceEvent instanceof SectionRequest) {
                    Section section = ((SectionRequest) serviceEvent).getSection();
                    for (int i2 = 0; i2 < FindFriendsFragment.this.items.size(); i2++) {
                        FeedSectionLink feedSectionLink = FindFriendsFragment.this.items.get(i2);
                        // Every item with a matching remote id is updated, not just the first. The
                        // adapter is not notified here.
                        if (feedSectionLink.remoteid.equals(section.getRemoteId())) {
                            feedSectionLink.isFollowingAuthor = section.isFollowingAuthor();
                        }
                    }
                    return;
                }
                if (serviceEvent instanceof AccountSession) {
                    String serviceId = FindFriendsFragment.this.serviceId;
                    if (serviceId != null && serviceId.equals(((AccountSession) serviceEvent).getAccount().getService())) {
                        // hasMore is reset because onCreateView or an earlier error may have
                        // cleared it for this service.
                        FindFriendsFragment.this.hasMore = true;
                        FindFriendsFragment.this.loadMore();
                        FindFriendsFragment.this.currentAdapter.notifyDataSetChanged();
                    }
                }
            }
        }).subscribe();
        // If this starts a fetch, loading is true and updateEmptyState shows the list while
        // waiting. If hasMore was already false, the empty view shows at once.
        loadMore();
        updateEmptyState();
        return view;
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.uid = arguments.getString("uid");
            // valueOf throws unless the string exactly matches a SuggestedFollowsType constant
            // name.
            this.listType = FlapApi.SuggestedFollowsType.valueOf(arguments.getString("listType"));
            this.serviceId = arguments.getString("serviceId");
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroy() {
        super.onDestroy();
        // Closes the contacts cursor under the same lock readContactEmails holds, so a background
        // read never sees it closed mid-step.
        Cursor cursor = this.contactsCursor;
        if (cursor != null) {
            synchronized (this) { cursor.close(); }
        }
    }

    @Override // flipboard.service.AccountManager.Callback
    public void onError(String str) {
        if (this.awaitingActivityResult) {
            submitInviteUsage(null);
        }
        FlipboardManager.getInstance().postToMain(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                FindFriendsFragment.this.loadFailed = true;
                FindFriendsFragment.this.loading = false;
                FindFriendsFragment.this.hasMore = false;
                FindFriendsFragment.this.pageKey = null;
                FindFriendsFragment.this.currentAdapter.notifyDataSetChanged();
                FindFriendsFragment.this.updateEmptyState();
            }
        });
    }

    /**
     * Guarded by hasMore and loading. Both branches deliver their result to onSuccess or onError
     * with this fragment as the callback.
     */
    public void loadMore() {
        if (!this.hasMore || this.loading) {
            return;
        }
        boolean z = true;
        this.loading = true;
        if (this.listType == FlapApi.SuggestedFollowsType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
            // Read contacts off the main thread, then send the lookup from the main thread.
            FlipboardManager.getInstance().scheduleRunnable(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    // The batch size comes from config. Each call continues from the shared
                    // contacts cursor, so consecutive calls send different emails.
                    final ArrayList<String> arrayListReadContactEmails = FindFriendsFragment.this.readContactEmails(ConfigSettingHolder.getConfigSetting().getMaxNumberEmailsPerLookupRequest());
                    FlipboardManager.getInstance().postToMain(new Runnable() {
                        @Override // java.lang.Runnable
                        public void run() {
                            FlipboardManager.getInstance().getSharedStorage().fetchSuggestedFollowsFromEmail(FindFriendsFragment.this.uid, arrayListReadContactEmails, FindFriendsFragment.this.serviceId, FindFriendsFragment.this);
                        }
                    });
                }
            });
            return;
        }
        // The flag stays true when serviceId is null or "flipboard" and becomes false for any
        // other service. It is passed through unchanged.
        if (this.serviceId != null && !this.serviceId.equals("flipboard")) {
            z = false;
        }
        FlipboardManager.getInstance().getSharedStorage().enqueueFetchSuggestedFollows(this.uid, this.pageKey, this.listType, z, this.serviceId, this);
    }

    /**
     * Shows the empty view only when there are no items and no fetch is running. It then picks the
     * title and button: error text first, then cases that apply only when uid is the signed-in
     * user's.
     */
    void updateEmptyState() {
        if (this.items.isEmpty() && !this.loading) {
            this.currentEmptyView.setVisibility(0);
            this.currentRecyclerView.setVisibility(8);
        } else {
            this.currentRecyclerView.setVisibility(0);
            this.currentEmptyView.setVisibility(8);
        }
        if (this.loadFailed) {
            // wasRequestError separates a server-side request error from having no connection.
            if (FlipboardManager.getInstance().getNetworkManager().wasRequestError()) {
                this.currentEmptyViewTitle.setText(R.string.find_friends_request_error_text);
            } else {
                this.currentEmptyViewTitle.setText(R.string.find_friends_no_internet_text);
            }
            this.currentEmptyViewButton.setVisibility(8);
            return;
        }
        // For another user's list, only the error text is ever set. Otherwise the title and button
        // stay as the layout or an earlier call left them.
        boolean z = FlipboardManager.getInstance().getUser().uid.equals(this.uid);
        if (this.listType == FlapApi.SuggestedFollowsType.SUGGESTED_FOLLOWERS && z) {
            boolean z2 = !MapUtils.isEmpty(this.serviceId) && !"flipboard".equals(this.serviceId);
            boolean zHasAccountForService = FlipboardManager.getInstance().getUser().hasAccountForService(this.serviceId);
            // The login button starts ServiceLoginActivity through the launcher. A successful
            // return sets awaitingActivityResult, and the resulting account event triggers a
            // reload.
            if (z2 && !zHasAccountForService) {
                ConfigService configService = FlipboardManager.getInstance().getOrCreateConfigService(this.serviceId);
                this.currentEmptyViewTitle.setText(StringFormatter.format(getString(R.string.follow_not_logged_in_to_social_network_format, configService.displayName())));
                this.currentEmptyViewButton.setVisibility(0);
                this.currentEmptyViewButton.setText(R.string.login_button);
                this.currentEmptyViewButton.setOnClickListener(new View.OnClickListener() {
                    @Override // android.view.View.OnClickListener
                    public void onClick(View view) {
                        Intent intent = new Intent(FindFriendsFragment.this.getActivity(), ServiceLoginActivity.class);
                        intent.putExtra("service", FindFriendsFragment.this.serviceId);
                        FindFriendsFragment.this.activityLauncher.launch(intent);
                    }
                });
                return;
            }
            // z2 is false for "flipboard" or an empty serviceId, so the generic suggestions text
            // is shown.
            if (!z2) {
                this.currentEmptyViewTitle.setText(R.string.follow_empty_flipboard_suggestions);
                showInviteButton();
                return;
            } else {
                ConfigService configService = FlipboardManager.getInstance().getOrCreateConfigService(this.serviceId);
                String format = FlipboardManager.getInstance().getContext().getString(R.string.follow_empty_social_network_suggestions_format);
                this.currentEmptyViewTitle.setText(StringFormatter.format(format, configService.displayName()));
                showInviteButton();
                return;
            }
        }
        if (this.listType == FlapApi.SuggestedFollowsType.SUGGESTED_FOLLOWERS_FROM_EMAIL && z) {
            this.currentEmptyViewTitle.setText(R.string.follow_empty_suggestions_from_email);
            showInviteButton();
        }
    }
}
