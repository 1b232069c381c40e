package preferences

/**
 * The keys of the user's own preferences; a key is stored under its name.
 */
enum class UserPreferenceKey {
    /** The sort order of the magazine list when flipping an item (a sort type ordinal). */
    create_flip_magazine_sort_type,
}
