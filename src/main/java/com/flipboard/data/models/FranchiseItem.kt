package com.flipboard.data.models

import app.feed.GroupItem

/**
 * A franchise is a group item of the feed (its render hints carry the franchise customizations).
 */
typealias FranchiseItem<T> = GroupItem<T>
