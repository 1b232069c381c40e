/*
 * Screens ComposeBridgeActivity can host; intents store each as its ordinal.
 */
package com.flipboard.composeBridge

enum class PresenterType {
    Commentary,
    CustomFeeds,
    CustomFeedsTuning,
    ItemFlip,
    MagazineCreateOrEdit
}
