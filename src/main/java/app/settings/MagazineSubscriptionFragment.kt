/*
 * Shows one switch per subscribed magazine passed in the arguments, sorted by title, with every
 * switch starting on. Switching a magazine off records its id, and switching it back on removes
 * that id. onStop reports the recorded ids as a fragment result and, when there are any, passes
 * them to the repository's updateSubscriptions with false. With no magazines, it installs no
 * screen and shows a message instead.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import app.di.FragmentInjector
import javax.inject.Inject
import com.flipboard.data.models.Magazine
import dagger.hilt.android.internal.managers.FragmentComponentManager
import flipboard.core.R
import kotlinx.coroutines.launch
import magazines.MagazineRepository
import ui.MessageUtil

class MagazineSubscriptionFragment : PreferenceFragmentCompat() {

    @Inject
    lateinit var magazineRepository: MagazineRepository

    private val unsubscribedMagazineIds = mutableListOf<String>()
    private var hasNoSubscriptions = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (FragmentComponentManager(this).generatedComponent() as FragmentInjector).inject(this)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)
        val bundle = arguments
        val bundleValue = bundle?.get("extra_data_subscribed_magazines")
        // A missing key, or a value the safe cast rejects, leaves an empty array.
        val magazines = bundleValue as? Array<Magazine> ?: emptyArray()

        // onCreatePreferences runs before onCreateView, so this flag is set in time for the
        // message there. Returning early leaves no screen installed.
        if (magazines.isEmpty()) {
            hasNoSubscriptions = true
            return
        }

        // Sort the magazines by title
        if (magazines.size > 1) {
            magazines.sortWith(MagazineTitleComparator())
        }

        // Add a switch preference for each magazine
        for (magazine in magazines) {
            val switchPreference = SwitchPreferenceCompat(context)
            switchPreference.setTitle(magazine.title)
            switchPreference.setChecked(true)
            switchPreference.setIconSpaceReserved(false)
            // Every switch starts on, so the list holds exactly the ids currently switched off.
            // Example: off then on for one magazine adds and then removes its id, leaving it out.
            // Returning true keeps the new state.
            switchPreference.setOnPreferenceChangeListener { _, newValue ->
                if (newValue == false) {
                    unsubscribedMagazineIds.add(magazine.id)
                } else {
                    unsubscribedMagazineIds.remove(magazine.id)
                }
                true
            }
            preferenceScreen.addPreference(switchPreference)
        }
        setPreferenceScreen(preferenceScreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)
        if (hasNoSubscriptions) {
            container?.let {
                MessageUtil.showMessage(it, getString(R.string.push_notification_settings_magazines_no_subscriptions_message), 5000)
            }
        }
        return rootView
    }

    override fun onStop() {
        val data = Bundle()
        // The result is sent on every stop, even when the array is empty.
        data.putStringArray("response_data_subscribed_magazines", unsubscribedMagazineIds.toTypedArray())
        setFragmentResult("response_key_subscribed_magazines", data)
        if (unsubscribedMagazineIds.isNotEmpty()) {
            // The update is launched in the activity's lifecycle scope, not the fragment's. It is
            // skipped when the activity is gone.
            activity?.let { it.lifecycleScope.launch { magazineRepository.updateSubscriptions(false, unsubscribedMagazineIds) } }
        }
        super.onStop()
    }

    class MagazineTitleComparator : Comparator<Magazine> {
        override fun compare(mag1: Magazine, mag2: Magazine): Int {
            // compareValues places a null title before any non-null one.
            return compareValues(mag1.title, mag2.title)
        }
    }
}
