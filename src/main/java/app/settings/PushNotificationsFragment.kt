/*
 * Builds the push notification settings screen from the config's grouped setting names, with one
 * switch per setting under Content and Social categories. Switch changes go into the user's
 * settings map read at construction, and onDestroy writes that map back only if a switch was
 * toggled. When magazine notifications are enabled, the Content group also gets a magazine link
 * that starts disabled with a loading summary. A coroutine fills subscribedMagazines from the
 * injected repository and then enables the link. The link opens MagazineSubscriptionFragment with
 * that list, and the result it sends back removes magazines and refreshes the link again.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenCreated
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.di.FragmentInjector
import com.flipboard.data.models.Magazine
import dagger.hilt.android.internal.managers.FragmentComponentManager
import flipboard.core.R
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import magazines.MagazineRepository
import ui.MessageUtil

class PushNotificationsFragment: PreferenceFragmentCompat() {
    /**
     * Set on any toggle, even one that is later undone, so the map is saved whenever the user
     * touched a switch.
     */
    private var subscriptionsChanged = false
    /**
     * May be null; then the switches still change on screen, but nothing is put into the map.
     */
    private val settingValues = FlipboardManager.instance.user.getPushNotificationSettings()
    /**
     * Shared by the fetch coroutine, the result handler and updateMagazinePreference, which uses
     * its size for the summary.
     */
    private val subscribedMagazines = mutableListOf<Magazine>()

    @Inject
    lateinit var magazineRepository: MagazineRepository

    init {
        fetchMagazineSubscriptions()
    }

    private fun addMagazineLinkPreference(context: Context, category: PreferenceCategory) {
        if (FeatureSettingsFragment.isMagazineNotificationsEnabled()) {
            Preference(context).apply {
                setTitle(R.string.push_notification_settings_magazines_label)
                setSummary(R.string.loading)
                setEnabled(false)
                setIconSpaceReserved(false)
                setKey("pref_key_magazine_page_link")
            }.also(category::addPreference)
        }
    }

    /**
     * Loads the magazine subscriptions from the repository once the fragment is created,
     * updates the internal list and refreshes the magazine link preference on the main thread.
     */
    private fun fetchMagazineSubscriptions() {
        if (!FeatureSettingsFragment.isMagazineNotificationsEnabled()) return

        lifecycleScope.launch {
            // Waits until the fragment is at least created, which comes after onAttach has
            // injected magazineRepository.
            whenCreated {
                magazineRepository.getMagazineSubscriptions().let { subscriptions ->
                    subscribedMagazines.clear()
                    // A null or empty result leaves the list empty, which later leads to the
                    // no-subscriptions message.
                    if (!subscriptions.isNullOrEmpty())
                        subscribedMagazines.addAll(subscriptions)
                }

                // Preferences are changed on the main thread; if the link preference was never
                // added, the lookup finds nothing and no change is made.
                withContext(Dispatchers.Main) { updateMagazinePreference() }
            }
        }
    }

    private fun listenMagazineSubscriptionFragmentResponse() {
        setFragmentResultListener("response_key_subscribed_magazines") { key, bundle ->
            handleMagazineSubscriptionFragmentResponse(key, bundle)
        }
    }

    private fun handleMagazineSubscriptionFragmentResponse(key: String, bundle: Bundle?) {
        if (key == "response_key_subscribed_magazines") {
            // A missing bundle or array removes nothing. Example: subscriptions a, b and c with
            // returned ids [b] leave a and c, and the summary is rebuilt with a count of 2.
            val removedMagazineIds = bundle?.getStringArray("response_data_subscribed_magazines").orEmpty()
            subscribedMagazines.removeIf { mag -> removedMagazineIds.any { it == mag.id } }

            updateMagazinePreference()
        }
    }

    private fun addSettingsGroup(screen: PreferenceScreen, categoryTitleResId: Int, settings: List<String>?) {
        // A null or empty list adds no category at all, so the magazine link is skipped too when
        // the Content group is empty.
        if (!settings.isNullOrEmpty()) {
            val category = PreferenceCategory(screen.getContext())
            category.setTitle(categoryTitleResId)
            category.setIconSpaceReserved(false)
            screen.addPreference(category)

            // Add a preference for each setting in the group.
            settings.forEach { setting ->
                SwitchPreferenceCompat(screen.getContext()).apply {
                    setTitle(FlipboardManager.instance.getDynamicString(setting))
                    // A setting absent from the map, or a null map, starts switched off.
                    setChecked(settingValues?.get(setting) == true)
                    setOnPreferenceClickListener { onSettingToggled(setting, this, it) }
                    setIconSpaceReserved(false)
                }.also(category::addPreference)
            }

            // Add Magazine preferences if the group is Content
            if (categoryTitleResId == R.string.push_notification_settings_group_title_content) {
                // The link goes last in the Content category, after its switches.
                addMagazineLinkPreference(screen.getContext(), category)
            }
        }
    }

    /**
     * By the time the click listener runs, the switch has already flipped, so isChecked() gives
     * the new state. The event type is the title lowercased with spaces replaced; for example,
     * "Breaking News" becomes "breaking_news".
     */
    private fun onSettingToggled(setting: String, compat: SwitchPreferenceCompat, preference: Preference): Boolean {
        // Save the modified setting.
        settingValues?.put(setting, compat.isChecked())
        subscriptionsChanged = true

        // Submit analytics event.
        UsageEvent.create(
            if (compat.isChecked()) UsageEvent.EventAction.subscribe else UsageEvent.EventAction.unsubscribe,
            UsageEvent.EventCategory.push_message
        ).set(
            UsageEvent.CommonEventData.type,
            compat.getTitle().toString().lowercase().replace(" ", "_")
        ).also(UsageEvent::submit)

        return true
    }

    /**
     * Updates the magazine preference UI based on subscribed magazines.
     * Shows either a subscription list or a \"no subscriptions\" message.
     */
    private fun updateMagazinePreference() {
        preferenceScreen.findPreference<Preference>("pref_key_magazine_page_link")?.apply {
            setEnabled(true)
            // With subscriptions, the link opens MagazineSubscriptionFragment and passes the
            // magazines as an array in its extras. With none, the summary shows a count of 0 and a
            // click shows a message instead.
            if (subscribedMagazines.isNotEmpty()) {
                setFragment(MagazineSubscriptionFragment::class.java.name)
                getExtras().putSerializable(
                    "extra_data_subscribed_magazines",
                    subscribedMagazines.toTypedArray()
                )
                setSummary(getString(R.string.push_notification_settings_magazines_summary, subscribedMagazines.size))
            } else {
                setSummary(getString(R.string.push_notification_settings_magazines_summary, 0))
                setOnPreferenceClickListener { showNoSubscriptionsMessage(it) }
            }
        }
    }

    private fun showNoSubscriptionsMessage(preference: Preference): Boolean {
        MessageUtil.showMessage(
            view, getString(R.string.push_notification_settings_magazines_no_subscriptions_message),
            3000
        )
        return true
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = preferenceManager.createPreferenceScreen(requireContext())
        val settingsGrouped = ConfigLoader.config.pushNotificationSettingsGrouped

        // With no grouped settings in the config, the screen is installed empty.
        settingsGrouped?.let { settings ->
            addSettingsGroup(
                screen,
                R.string.push_notification_settings_group_title_content,
                settings.getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_CONTENT")
            )

            addSettingsGroup(
                screen,
                R.string.push_notification_settings_group_title_social,
                settings.getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_SOCIAL")
            )
        }

        preferenceScreen = screen
    }

    override fun onAttach(context: Context) {
        // Injection right after super gives magazineRepository a value before the fetch coroutine
        // resumes.
        super.onAttach(context)
        (FragmentComponentManager(this).generatedComponent() as FragmentInjector).inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.notification_settings)
            .also(UsageEvent::submit)

        listenMagazineSubscriptionFragmentResponse()
    }

    override fun onDestroy() {
        if (subscriptionsChanged) {
            // Saves the whole map, not only the entries that changed.
            FlipboardManager.instance.user.setPushNotificationSettings(settingValues)
        }
        super.onDestroy()
    }
}
