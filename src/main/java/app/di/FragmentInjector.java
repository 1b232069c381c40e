package app.di;

import app.settings.MagazineSubscriptionFragment;
import app.settings.PushNotificationsFragment;

import external.activitypub.ActivityPubInstanceSelectorFragment;

import flipboard.mastodon.connect.MastodonConnectFragment;

/**
 * Sets the injected members of the fragments the fragment component serves.
 */
public interface FragmentInjector {
    void inject(PushNotificationsFragment fragment);

    void inject(MastodonConnectFragment fragment);

    void inject(MagazineSubscriptionFragment fragment);

    void inject(ActivityPubInstanceSelectorFragment fragment);
}
