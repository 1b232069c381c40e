/*
 * Shows a pagebox described by a sidebar group as an education card with a title, body, background
 * image and action button, and sends taps to a screen chosen by the pagebox type. setPagebox
 * stores the group and its render hints, then passes the hint type to the base class as the item
 * string. bindItem and onClick both switch on that string. bind only records the id of the
 * overriding section for usage logging. setPagebox must run before any bindItem or tap, because
 * both read sidebarGroup and renderHints without checking for null.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import ads2.ActivityNavigator;
import ads2.BriefingLauncher;
import flipboard.activities.AccountLoginActivity;
import flipboard.activities.EditProfileActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.TopicItemType2;
import flipboard.core.R;
import flipboard.gui.EducationModuleView;
import flipboard.model.FeedItem;
import flipboard.model.SidebarGroup;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ImageLoader;

public class PageboxItemView extends EducationModuleView<String> implements PageboxItem, View.OnClickListener {

    /**
     * Set only by bind, and only when an overriding section is given; otherwise it stays null and
     * is logged as null.
     */
    private String sectionId;
    private SidebarGroup.RenderHints renderHints;
    private SidebarGroup sidebarGroup;

    public PageboxItemView(Context context) {
        super(context);
    }

    /**
     * Builds a pagebox_tap usage event from the section id, the render type, the group's usage
     * type and the page index, then submits it.
     */
    private void logPageboxTap() {
        UsageEvent.create(UsageEvent.EventAction.pagebox_tap, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, sectionId)
                .set(UsageEvent.CommonEventData.display_style, renderHints.type)
                .set(UsageEvent.CommonEventData.type, sidebarGroup.usageType)
                .set(UsageEvent.CommonEventData.page_num, renderHints.pageIndex)
                .submit();
    }

    @Override
    protected void bindItem() {
        // Each of the four known pagebox types picks its own button label here.
        int actionButtonText = 0;

        switch (item) {
            case "pageboxFindFriends":
                actionButtonText = R.string.edu_find_friends_button;
                break;
            case "pageboxCreateAccount":
                actionButtonText = R.string.edu_create_an_account_button;
                break;
            case "pageboxAddService":
                actionButtonText = R.string.edu_add_social_account_button;
                break;
            case "pageboxCompleteProfile":
                actionButtonText = R.string.edit_profile;
                break;
        }

        // Title and body come from the sidebar group, not from the item string.
        titleView.setText(sidebarGroup.title);
        bodyView.setText(sidebarGroup.description);
        actionButton.setText(actionButtonText);

        // The background image URL comes from the render hints captured in setPagebox.
        ImageLoader.create(getContext()).load(renderHints.backgroundImage).into(backgroundView);

        headerIcon.setImageResource(R.drawable.ic_logo);
    }

    @Override
    public boolean setTopOffset(int topOffset) {
        return false;
    }

    @Override
    public FeedItem getItem() {
        return null;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void bind(Section section, Section overridingSection, FeedItem item) {
        // Only the overriding section is consulted; the section and item arguments play no part.
        if (overridingSection != null) {
            sectionId = overridingSection.getSectionId();
        }
    }

    @Override
    public boolean isCollapsible() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // A tap that arrives before setPagebox has supplied a type does nothing, not even logging.
        if (item == null) {
            return;
        }
        // The tap is logged before navigation for every non-null type, including types that match
        // no case below.
        logPageboxTap();
        switch (item) {
            case "pageboxFindFriends":
                ActivityNavigator.openFindFriends(getContext(), FlipboardManager.getInstance2().getUser().uid, "pagebox");
                break;
            case "pageboxCreateAccount":
                // In boxer mode, create-account opens a briefing instead of the account login
                // screen.
                if(FlipboardManager.getInstance2().isBoxer()){
                    BriefingLauncher.openBriefing(getContext(), "pagebox", "briefing_plus_pagebox_create_account_edu");
                }else {
                    AccountLoginActivity.startWithBriefingAction(getContext(), false, false, "pagebox", new TopicItemType2(null));
                }
                break;
            case "pageboxAddService":
                String title = getResources().getString(R.string.connected_accounts);
                Intent intent = GenericFragmentActivity.createIntent(getContext(), title, 2, "pagebox");
                getContext().startActivity(intent);
                break;
            case "pageboxCompleteProfile":
                intent = new Intent(getContext(), EditProfileActivity.class);
                getContext().startActivity(intent);
                break;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The background and the action button share this listener, so tapping either one runs the
        // same action.
        backgroundView.setOnClickListener(this);
        actionButton.setOnClickListener(this);
    }

    @Override
    public void setPagebox(SidebarGroup sidebarGroup) {
        this.sidebarGroup = sidebarGroup;
        renderHints = sidebarGroup.getPageboxHints();
        // This is the base class's one-argument setItem, which takes the type string; it is not
        // the three-argument setItem from FeedItemView.
        setItem(renderHints.type);
    }
}
