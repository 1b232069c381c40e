/*
 * Builds analytics events that are reused through a shared object pool instead of being allocated
 * for each event. create takes an event from the pool, or constructs one with a fresh data map and
 * Properties, then stamps its product type, category and action. Callers add key/value pairs
 * through the set operators, hand the event to UsageManager with submit, and give events back with
 * recycle. An event's data is reset when it comes out of the pool, not when it goes in.
 * usageManager must be assigned before any create, submit or pool reuse, because each of them
 * reads it.
 */
package flipboard.toolbox.usage

import androidx.collection.ArrayMap
import text.ObjectPool
import text.ObjectPool.Recyclable

/**
 * An Event is a pooled object, so be sure to call recycle when you are done with an event!
 */
class UsageEvent private constructor() : Recyclable {
    // Note: these fields should be non-null
    var prod_type: ProductType? = null
    @JvmField
    var event_category: EventCategory? = null
    @JvmField
    var event_action: EventAction? = null
    /**
     * Holds the event's key/value data. Every write goes through set, and a CommonEventData key is
     * stored under its constant name. create and onRemoveFromBin both make sure the map exists
     * before a caller can use the event.
     */
    var event_data: ArrayMap<String, Any>? = null
    /**
     * Built from usageManager. When a pooled event is reused it is re-initialized in place rather
     * than replaced, so the same Properties instance lives as long as the event.
     */
    var properties: Properties? = null

    /**
     * Nothing is cleared on the way into the pool, so a recycled event keeps its last map entries
     * until it is taken out again. The reset is done in onRemoveFromBin instead.
     */
    override fun onAddToBin(bin: ObjectPool<*>) {
        // We don't need to reset here.
    }

    /**
     * Resets an event that is being reused. The existing map is emptied, which keeps its
     * allocation, or a map is created if there is none. properties is re-initialized against the
     * current usageManager, so usageManager must already be set when this runs.
     */
    override fun onRemoveFromBin(bin: ObjectPool<*>) {
        if (event_data != null) {
            event_data!!.clear()
        } else {
            event_data = ArrayMap()
        }
        if (properties != null) {
            properties!!.init(usageManager)
        } else {
            properties = Properties(usageManager)
        }
    }

    /**
     * Returns this so that Java callers can chain calls, e.g. set("a", 1).set("b", 2). A null key
     * does nothing. A null value deletes the key, so set("item_id", 5) followed by set("item_id",
     * null) leaves no item_id entry rather than a null one. If event_data is null, both the write
     * and the removal are skipped without notice.
     */
    operator fun set(key: String?, value: Any?): UsageEvent {
        if (key == null) return this
        if (value == null) {
            if (event_data != null) {
                event_data!!.remove(key)
            }
        } else {
            if (event_data != null) {
                event_data!!.put(key, value)
            }
        }
        return this
    }

    /**
     * Uses the enum constant's name as the key, so CommonEventData.item_id writes to "item_id".
     * Renaming a constant changes the key that ends up in the data.
     */
    operator fun set(key: CommonEventData, value: Any?): UsageEvent {
        return set(key.name, value)
    }

    @JvmOverloads
    fun submit(alsoSendToFirebase: Boolean = false) {
        usageManager.submit(this, alsoSendToFirebase)
    }

    /**
     * Every create overload requires one of these and stores it in event_action, alongside an
     * EventCategory.
     */
    enum class EventAction {
        accept_contributor_invite,
        activated,
        ad_placement,
        associate_board,
        block,
        click,
        click_notification,
        comment,
        compose,
        connect_find_friends,
        crash_report,
        create,
        create_invite_link,
        disable_notifications,
        display,
        display_error,
        display_item,
        edit,
        edit_home,
        enable_notifications,
        end_of_feed,
        enter,
        enter_bar,
        exit,
        favorite,
        flip,
        follow,
        hint,
        hint_tap,
        /**
         * The backticks let the constant be called init, which Kotlin otherwise reads as the
         * initializer keyword inside a class body. Its name at runtime is still plain init.
         */
        `init`,
        install_attribution,
        interact,
        inventory,
        invite_contributor,
        join_group,
        leave_group,
        like,
        link_webenter,
        link_webview,
        login,
        mute,
        navigate,
        open_flipboard,
        open_helpshift_chat,
        pagebox_display,
        pagebox_tap,
        playback,
        quartile,
        receive,
        receive_contributor_invite,
        reload,
        remove_flipboard_icon,
        report,
        save_image,
        schedule_notification,
        share,
        share_image_data,
        show_find_friends,
        show_hidden_comment,
        show_less,
        social_card_view,
        social_likes,
        social_flips,
        subscribe,
        swipe,
        system_notification,
        tap,
        tap_action,
        tap_adds,
        tap_create,
        tap_edit,
        tap_fast_section_switcher,
        tap_flip,
        tap_followers,
        tap_invite_contributor,
        tap_item_overflow,
        tap_likes,
        tap_magazines,
        tap_report,
        tap_share,
        tap_show_less,
        tap_storyboards,
        tap_view_on_web,
        toggle_off,
        toggle_on,
        trigger_notification,
        unfavorite,
        unfollow,
        unlike,
        unsubscribe,
        use_preloaded_data,
        viewed
    }

    /**
     * High level category grouping.
     */
    enum class EventCategory {
        /**
         * Every create overload requires one of these and stores it in event_category.
         */
        ad,
        alert,
        app,
        branch_firstlaunch,
        email,
        firstlaunch,
        general,
        item,
        magazine,
        personalize_for_you,
        profile,
        push_message,
        search,
        section,
        social,
        toc,
        user_comm,
        widget
    }

    // TODO: subdvide this by category
    enum class EventDataType {
        /**
         * Like the other enums below that hold values, a constant passed to set is stored as the
         * enum object itself, not as its name, unless the caller passes .name.
         */
        add_to_home,
        adjust_deep_link,
        branch_deep_link,
        category_selector,
        change_cover,
        clear_view_history,
        clear_view_history_confirmed,
        connect,
        create_account,
        delete,
        dialog,
        direct_response,
        discovery_module,
        dynamic_home_feed_hidden_section_viewed,
        dynamic_home_feed_hide_forever_alert,
        dynamic_home_feed_hide_forever_confirm,
        dynamic_home_feed_sheet,
        dynamic_home_feed_unhide,
        edit_privacy,
        edit_sources,
        edit_title_description,
        empty_token,
        flint,
        following,
        gam,
        gps_prompt_location_services,
        gps_prompt_soft,
        gps_prompt_system,
        gps_reprompt,
        group_magazine_invite_accept,
        home_tab,
        local_add_to_home_selector,
        local_category_selector,
        more_to_follow,
        ngl_opt_in_settings,
        no_network,
        notification_activity,
        notification_content,
        notification_conversations,
        notification_settings,
        paywall_indicator,
        personalize,
        pin_widget_to_home,
        private_mag,
        public_mag,
        reader_mode,
        recommended_follow,
        remove_from_home,
        report_ad,
        reset_data_and_settings,
        settings,
        tooltip,
        user_cancelled
    }

    // These are all keys into the data map.
    enum class CommonEventData {
        /**
         * Each constant is a key into event_data. set(CommonEventData, value) writes to key.name,
         * so these names are the exact strings stored in the map.
         */
        accept, // TODO: should be an EventDataType
        ad_campaign,
        ad_group,
        ad_id,
        ad_query_id,
        ad_type,
        display_style,
        duration,
        event_url,
        filter,
        flip_count,
        franchise_id,
        franchise_type,
        imp_event,
        imp_type,
        item_density_override,
        item_id,
        item_partner_id,
        item_sponsored_campaign,
        item_type,
        item_why,
        layout_time_spent,
        line_item_id,
        magazine_category,
        magazine_id,
        magazine_list,
        magazine_name,
        magazine_settings,
        magazine_type,
        method, // TODO: should be an EventDataType
        nav_from,
        num_items,
        number_items,
        order_id,
        paywall,
        page_num,
        partner_id,
        phantom_follow,
        piped,
        preroll_ad,
        promoted,
        refer_url,
        referring_section_id,
        search_term,
        section_id,
        server_properties,
        source,
        success,
        tap_count,
        target_id,
        time_spent,
        top_result_offered,
        top_result_selected,
        tracker_token,
        type,
        url,
        view_count
    }

    /**
     * The two-argument create takes this value from usageManager.productType. The three-argument
     * create takes it from the caller. Either way it ends up in prod_type.
     */
    enum class ProductType {
        android,
        briefing_plus,
        notification
    }

    /**
     * Values that callers can store in event_data through set. The map keeps whichever object it
     * is given, so the enum constant and its string name are different values.
     */
    enum class PlaybackStartMethodData {
        auto_next_countdown,
        auto_next_manual,
        item,
        manual_next,
        manual_previous
    }

    enum class DisplayStyle {
        carousel,
        grid,
        snackbar,
        story_roundup
    }

    enum class QuartileEventData {
        q0,
        q25,
        q50,
        q75,
        q100
    }

    enum class TargetId {
        accept,
        briefing,
        email,
        flipboard,
        play_store,
        pull_down
    }

    enum class SourceData {
        id,
        original_id,
        original_service_id,
        service_id
    }

    enum class MethodEventData {
        anonymous_user,
        cover,
        displayed_favorites_full_alert,
        existing_user,
        favorites_full,
        fetch_topics,
        home_carousel,
        magazine_view,
        mute_profile,
        new_user,
        overflow_menu,
        personalize,
        unknown
    }

    enum class Filter {
        search_history
    }

    enum class ItemType {
        article_slow_to_load_snackbar,
        history_profile_tab_tooltip,
        history_tooltip,
        like_feedback_snackbar,
        toxic_warning_dialog
    }

    enum class EventDataMethod {
        with_caption,
        without_caption
    }

    enum class PrerollReason {
        ad_load_error,
        dont_show_ad,
        duration_threshold,
        failed_to_create_tag,
        first_video,
        frequency_cap,
        incompatible_app_version,
        invalid_feed_item,
        pre_roll_fetch_in_progress,
        show_ad
    }

    companion object {
        /**
         * String values stored as given under the nav_from key, either through the navFrom
         * overload of create or through set with CommonEventData.nav_from. Because each is a const
         * val, its string is inlined where it is used.
         */
        const val NAV_FROM_BIXBY_HOME_FIRST_LAUNCH = "bixby_home_first_launch"
        const val NAV_FROM_BIXBY_HOME_CUSTOMIZE = "bixby_home_customize"
        const val NAV_FROM_BIXBY_FLIPBOARD_LOGO = "bixby_flipboard_logo"
        const val NAV_FROM_BIXBY_VIEW_MORE = "bixby_view_more"
        const val NAV_FROM_LAYOUT_NAV_BAR = "layout_nav_bar"
        const val NAV_FROM_ENDCARD = "endcard"
        const val NAV_FROM_TOPIC_TAG = "topic_tag"
        const val NAV_FROM_FAST_SECTION_SWITCHER = "fast_section_switcher"
        const val NAV_FROM_BRIEFING = "briefing"
        const val NAV_FROM_BRIEFING_LAYOUT = "briefing_layout"
        const val NAV_FROM_FLIPBOARD_DATA_LIB = "flipboard_data_lib"
        const val NAV_FROM_BRIEFING_TOP_STORIES = "briefing_top_stories"
        const val NAV_FROM_BRIEFING_TOPIC_CARD = "briefing_topic_card"
        const val NAV_FROM_MEDIA_PLAYER = "media_player"
        const val NAV_FROM_MEDIA_NOTIFICATION = "media_notification"
        const val NAV_FROM_SUBTAB = "subtab"
        const val NAV_FROM_COMPLETE_PROFILE_MODAL = "complete_profile_modal"
        const val NAV_FROM_TOC = "toc"
        const val NAV_FROM_DEFAULT_TOC = "default_toc"
        const val NAV_FROM_TOPIC_PICKER = "topic_picker"
        const val NAV_FROM_FRANCHISE_MORE = "franchise_more"
        const val NAV_FROM_FRANCHISE_OPT_OUT = "franchise_opt_out"
        const val NAV_FROM_TYPEAHEAD_SEARCH = "typeahead_search"
        const val NAV_FROM_PAGEBOX = "pagebox"
        const val NAV_FROM_SIMPLE_CONTENT_GUIDE = "simple_content_guide"
        const val NAV_FROM_SNACKBAR = "snackbar"
        const val NAV_FROM_GROUP_MAGAZINE_INVITE_ACCEPT = "group_magazine_invite_accept"
        const val NAV_FROM_TRENDING_SEARCH = "trending_search"
        const val NAV_FROM_INVITE = "invite"
        const val NAV_FROM_GROUP_MEMBER_LIST = "group_member_list"
        const val NAV_FROM_BRANCH = "branch_deep_link"
        const val NAV_FROM_GROUP = "group"
        const val NAV_FROM_JOIN_GROUP_PROMPT = "join_group_prompt"
        const val NAV_FROM_LAYOUT_BUTTON = "layout_button"
        const val NAV_FROM_LAYOUT_OVERFLOW = "layout_overflow"
        const val NAV_FROM_LAYOUT_ITEM = "layout_item"
        const val NAV_FROM_DETAIL_BUTTON = "detail_button"
        const val NAV_FROM_PERSONALIZE_SHEET = "personalize_sheet"
        const val NAV_FROM_GROUP_MAGAZINE_NOT_NOW = "group_magazine_not_now"
        const val NAV_FROM_BRIEFING_COVER = "briefing_cover"
        const val NAV_FROM_DETAIL = "detail"
        const val NAV_FROM_BRIEFING_SEARCH = "briefing_search"
        const val NAV_FROM_BRIEFING_TOPIC_TAG = "briefing_topic_tag"
        const val NAV_FROM_LAYOUT_OVERFLOW_ROOT = "layout_overflow_root"
        const val NAV_FROM_FLIP_FEED = "flip_feed"
        const val NAV_FROM_FLIP_COMPOSE = "flip_compose"
        const val NAV_FROM_BRIEFING_TOC = "briefing_toc"
        const val NAV_FROM_BRIEFING_READ_MORE = "briefing_read_more"
        const val NAV_FROM_LAYOUT_END_OF_FEED = "layout_end_of_feed"
        const val NAV_FROM_BRIEFING_SECTION_LINK = "briefing_section_link"
        const val NAV_FROM_SECTIONLINK = "sectionLink"
        const val NAV_FROM_PROFILE_ICON_BUTTON = "profile_icon_button"
        const val NAV_FROM_BRIEFING_PROFILE = "briefing_profile"
        const val NAV_FROM_FIND_YOUR_PASSION = "find_your_passion"
        const val NAV_FROM_FOLLOWERS_LIST = "followers_list"
        const val NAV_FROM_NGL_CAROUSEL = "ngl_carousel"
        const val NAV_FROM_CONTRIBUTOR_LIST = "contributor_list"
        const val NAV_FROM_REMINDER_NOTIFICATION = "reminder_notification"
        const val NAV_FROM_ABOUT = "about"
        const val NAV_FROM_BRIEFING_PUSH_NOTIFICATION = "briefing_push_notification"
        const val NAV_FROM_PUSH_NOTIFICATION = "push_notification"
        const val NAV_FROM_ADVERTISEMENT = "advertisement"
        const val NAV_FROM_DISCOVERY_MODULE_CAROUSEL = "discovery_module_carousel"
        const val NAV_FROM_FIND_FRIENDS = "find_friends"
        const val NAV_FROM_APP_ICON = "app_icon"
        const val NAV_FROM_APP_LINK = "app_link"
        const val NAV_FROM_CONTINUE = "continue"
        const val NAV_FROM_DISCOVERY_MODULE_GRID = "discovery_module_grid"
        const val NAV_FROM_NOTIFICATION_LIST = "notification_list"
        const val NAV_FROM_HOME_CAROUSEL = "home_carousel"
        const val NAV_FROM_EDIT_HOME = "edit_home"
        const val NAV_FROM_SIGNUP = "signup"
        const val NAV_FROM_FIND_FRIENDS_WEIBO = "find_friends_weibo"
        const val NAV_FROM_APP_LAUNCH = "app_launch"
        const val NAV_FROM_WIDGET = "widget"
        const val NAV_FROM_MAIN_SEARCH = "main_search"
        const val NAV_FROM_SHORTCUT_ACTION = "shortcut_action"
        const val NAV_FROM_EXTERNAL_LINK = "external_link"
        const val NAV_FROM_FIND_FRIENDS_CONTACTS = "find_friends_contacts"
        const val NAV_FROM_FIND_FRIENDS_FLIPBOARD = "find_friends_flipboard"
        const val NAV_FROM_CUSTOM_FEED_BUILDER = "custom_feed_builder"
        const val NAV_FROM_OTHER_APP = "other_app"
        const val NAV_FROM_LOGIN_LINK = "login_link"
        const val NAV_FROM_FIND_FRIENDS_TWITTER = "find_friends_twitter"
        const val NAV_FROM_LAYOUT = "layout"
        const val NAV_FROM_RECENT_SEARCH = "recent_search"
        const val NAV_FROM_SETTINGS = "settings"
        const val NAV_FROM_SYSTEM_SETTINGS = "system_settings"
        const val NAV_FROM_EMAIL = "email"
        const val NAV_FROM_SIGNIN = "signin"
        const val NAV_FROM_SOCIAL_LOGIN = "social_login"
        const val NAV_FROM_LOCAL_PROMPT = "local_prompt"
        const val NAV_FROM_FLIPBOARD_TV_HOME = "flipboard_tv_home"
        const val NAV_FROM_STARTUP = "startup"
        const val NAV_FROM_UNKNOWN = "unknown"
        const val NAV_FROM_FIRSTLAUNCH = "firstlaunch"
        const val NAV_FROM_LOGOUT = "logout"
        const val NAV_FROM_BOTTOM_NAV = "bottom_nav"
        const val NAV_FROM_STORY_BOARD = "story_board"
        const val NAV_FROM_BACKGROUND = "background"
        const val NAV_FROM_PROFILE = "profile"
        const val NAV_FROM_MAGAZINE_CONTRIBUTORS = "magazine_contributors"
        const val NAV_FROM_STORY_ROUNDUP = "story_roundup"
        const val NAV_FROM_FOLLOW_BUTTON = "follow_button"
        const val NAV_FROM_PACKAGE_AUTHOR = "package_author"
        const val NAV_FROM_MAGAZINE_VIEW = "magazine_view"
        const val NAV_FROM_MAGAZINE_CREATE = "magazine_create"
        const val NAV_FROM_MAGAZINE_COVER = "magazine_cover"
        const val NAV_FROM_SOCIAL_CARD = "social_card"
        const val NAV_FROM_SECTION_ITEM = "section_item"
        const val NAV_FROM_SOCIAL_CARD_VIEW = "social_card_view"
        const val NAV_FROM_FOLLOW_DISCOVERY = "follow_discovery"
        const val NAV_FROM_SPOTLIGHT = "spotlight"
        const val NAV_FROM_MAGAZINE_HEADER = "magazine_header"
        const val NAV_FROM_BOARDS = "boards"
        const val NAV_FROM_SERVICE_CONNECT_MASTODON = "service_connect_mastodon"
        const val NAV_FROM_SERVICE_CONNECT_PIXELFED = "service_connect_pixelfed"
        const val SOURCE_EMAIL = "email"
        const val SOURCE_SINGLE_ITEM_BACK = "single_item_back"

        /**
         * The usage manager must be set before events are created or submitted.
         */
        lateinit var usageManager: UsageManager

        @JvmStatic
        fun submit(event: UsageEvent) = event.submit()

        @JvmStatic
        fun create(eventAction: EventAction, eventCategory: EventCategory): UsageEvent {
            // Reads usageManager.productType, so this overload throws
            // UninitializedPropertyAccessException if usageManager has not been assigned yet.
            return create(eventAction, eventCategory, usageManager.productType)
        }

        @JvmStatic
        fun create(eventAction: EventAction, eventCategory: EventCategory, productType: ProductType): UsageEvent {
            // Fetches a pooled event stored under the UsageEvent class key. A null result is
            // handled just below by building a new event.
            var event: UsageEvent? = recycleBin.get(UsageEvent::class.java, UsageEvent::class.java)
            if (event == null) { // the pool is empty, make a new one
                event = UsageEvent()
                // Only a newly constructed event gets its map and Properties here. A pooled one
                // relies on onRemoveFromBin for a cleared map and re-initialized properties.
                event.event_data = ArrayMap()
                event.properties = Properties(usageManager)
            }
            // These three fields are overwritten whether the event is new or reused, so values
            // left from an event's earlier use never survive here.
            event.prod_type = productType
            event.event_category = eventCategory
            event.event_action = eventAction
            return event
        }

        // Helper functions

        fun recycle(usageEvents: List<UsageEvent>) {
            // Each event is put back under the same class key that create fetches from. Because
            // onAddToBin clears nothing, an event still holds its data after this call, and
            // callers must not keep using it afterward.
            for (ue in usageEvents) {
                recycleBin.put(UsageEvent::class.java, ue)
            }
        }

        fun create(eventAction: EventAction, eventCategory: EventCategory, navFrom: String): UsageEvent {
            val event = create(eventAction, eventCategory, usageManager.productType)
            event[CommonEventData.nav_from] = navFrom
            return event
        }

        /**
         * Shared by every UsageEvent, and used only through the UsageEvent class key. Although it
         * is declared last, it is initialized along with the companion object, so it exists before
         * any create or recycle call runs.
         */
        private val recycleBin = ObjectPool<Class<*>>(1, 15)
    }
}
