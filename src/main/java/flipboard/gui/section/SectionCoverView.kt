/*
 * Draws an overlay on a section cover: an optional logo and an action button whose icon,
 * background and click behaviour depend on the kind of section. Both views start hidden, and
 * bindSection decides what shows. bindSection also wires the click handler and records whether the
 * section counts as personalized. setActive reads that flag later to show a personalize tip when
 * the cover becomes active, so bindSection has to run first.
 */
package flipboard.gui.section

import ads.reporting.MagazineHelper
import ads.reporting.SectionBoardActions
import ads2.UserCommsManager
import ads2.getFlipboardActivity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.core.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.OverflowMenu
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.io.SectionActionsApi
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import activation.ActivationListener
import observers.EmptyConsumer

class SectionCoverView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs), ActivationListener {

    private val logoView: ImageView
    private val actionButton: FLChameleonImageView

    private var overlayVisible: Boolean = false
    private var personalized: Boolean = false

    companion object {
        /**
         * Checks the kinds in order: magazine, board, topic/user/profile, then dynamic feed. The
         * first match wins, and a section of none of these kinds does nothing on click.
         */
        private fun onActionClicked(section: Section, view: SectionCoverView, anchor: View?) {
            if (section.isMagazine()) {
                val magazine = FlipboardManager.instance.user.findMagazine(section.getMeta().magazineTarget)
                magazine?.let { mag ->
                    MagazineHelper.showMagazineMenu(view.getFlipboardActivity(), section, mag, UsageEvent.MethodEventData.overflow_menu, "home_carousel")
                    // Stops once the magazine menu is shown. If the user has no matching magazine,
                    // the other branches are skipped and the click does nothing.
                    return
                }
            } else if (section.isBoard()) {
                SectionBoardActions.showSectionOptions(view.getFlipboardActivity(), section, UsageEvent.MethodEventData.cover, "home_carousel")
            } else if (section.isTopic() || section.isUserSection() || section.isProfile()) {
                BoardCustomizePresenter.show(view.getFlipboardActivity(), section, UsageEvent.MethodEventData.cover, "home_carousel")
            } else if (section.getMeta().dynamicFeed) {
                // The anchor is the clicked view passed in by the click listener set in
                // bindSection.
                val overflowMenu = OverflowMenu(view.context, anchor!!)
                overflowMenu.addItemById(R.string.hide_permanently) { hideSectionPermanently(section) }
                overflowMenu.show()
            }
        }

        private fun hideSectionPermanently(section: Section) {
            // Fire-and-forget: the hide result is ignored.
            SectionActionsApi.hideSection(section).subscribe(EmptyConsumer())
        }
    }

    init {
        View.inflate(context, R.layout.section_cover_overlay, this)
        logoView = findViewById(R.id.page_overlay_logo) as ImageView
        // Stays hidden until bindSection decides visibility.
        logoView.visibility = View.GONE
        actionButton = findViewById(R.id.page_overlay_action_button) as FLChameleonImageView
        actionButton.visibility = View.GONE
    }

    fun bindSection(section: Section, showLogo: Boolean) {
        actionButton.setOnClickListener { onActionClicked(section, this, it) }
        // The button is shown only for sections that are customizable, dynamic feeds or followed
        // by the user.
        overlayVisible = section.isCustomizable() || section.getMeta().dynamicFeed || FlipboardManager.instance.user.isFollowing(section)
        // A profile that is also a board does not count as personalized, so it gets the caret
        // style.
        personalized = section.isTopic() || section.isUserSection() || (section.isProfile() && !section.isBoard())
        if (personalized) {
            actionButton.setImageResource(R.drawable.ic_personalize)
            actionButton.setBackgroundResource(R.drawable.semi_transparent_square_overlay)
        } else {
            actionButton.setImageResource(R.drawable.ic_caret)
            // A background of 0 clears the personalize background left by an earlier bind of a
            // personalized section.
            actionButton.setBackgroundResource(0)
        }

        logoView.visibility = if (showLogo && section.isTopic()) View.VISIBLE else View.GONE
        actionButton.visibility = if (overlayVisible) View.VISIBLE else View.GONE
    }

    /**
     * Returns the given value unchanged. The tip is requested each time a personalized cover
     * becomes active.
     */
    override fun setActive(active: Boolean): Boolean {
        if (active && personalized) {
            UserCommsManager.showPersonalizeTip(context, actionButton)
        }

        return active
    }
}
