// Stand-in for the Open Measurement SDK's video properties (IAB OM SDK, which no registry serves; the app
// names it video.VideoAdConfig): whether the video starts by itself and where it is placed.
package video;

public final class VideoAdConfig {
    private final boolean autoPlay;
    private final Placement placement;

    private VideoAdConfig(boolean autoPlay, Placement placement) {
        this.autoPlay = autoPlay;
        this.placement = placement;
    }

    public static VideoAdConfig create(boolean autoPlay, Placement placement) {
        return new VideoAdConfig(autoPlay, placement);
    }

    @Override
    public String toString() {
        return "autoPlay=" + autoPlay + " placement=" + placement;
    }
}
