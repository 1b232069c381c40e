package profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import ads.reporting.ProfilePageView
import fragments.BaseFragment

/**
 * The user's profile page (header, magazines and storyboards) as a fragment, as the tablet table
 * of contents opens it over itself.
 */
class ProfileFragment : BaseFragment() {
    private lateinit var profilePage: ProfilePageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        profilePage = ProfilePageView(inflater.context)
        return profilePage
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        profilePage.openSubTab(null, "toc")
    }
}
