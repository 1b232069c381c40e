package flipboard.model

/**
 * A push notification: its text, images and link, the user it is for, and the group of activity
 * (who did what in which magazine) it tells of. Times are epoch milliseconds.
 */
class NotificationMessage {
    var uid: String? = null
    var ignoreUid: String? = null
    var title: String? = null
    var alert: String? = null
    var actionURL: String? = null
    var smallImage: String? = null
    var largeImage: String? = null
    var dateSent: Long = 0
    var expireAt: Long = 0
    var usage_event_type: String? = null
    var flab_cell_id: String? = null
    var flab_experiment_id: String? = null
    var group: Group? = null

    class Group {
        var type: String? = null
        var actor: Actor? = null
        var magazine: Magazine? = null

        class Actor {
            var uid: Long = 0
            var name: String? = null
            var image: String? = null
        }

        class Magazine {
            var magazineId: String? = null
            var magazineText: String? = null
        }
    }
}
