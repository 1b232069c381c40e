package flipboard.model

/** A VAST video ad, as far as the app reads it: the first ad's creatives and impression URLs. */
class Vast {
    var ad: VastAd? = null

    class VastAd {
        var impression: List<String>? = null
        var creatives: List<Creative>? = null
    }

    class Creative {
        var linear: Linear? = null
    }

    class Linear {
        var mediaFiles: List<MediaFile>? = null
        var trackingEvents: TrackingEvents? = null
        var videoClicks: VideoClicks? = null
    }

    class TrackingEvents {
        var tracking: List<Tracking>? = null
    }

    class VideoClicks {
        var clickThrough: String? = null
        var clickTracking: List<String>? = null
    }
}
