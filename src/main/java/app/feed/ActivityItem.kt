package app.feed

/**
 * Author fields come from delegation; refersTo uses the same type parameter T.
 */
class ActivityItem<T>(
    core: FeedItemCore<T>,
    author: AuthorCore,

    /**
     * The item that this Activity item refers to.
     */
    val refersTo: ValidItem<T>,

    ) : ValidItem<T>(type = "activity", core = core),
    AuthorInfo by author
