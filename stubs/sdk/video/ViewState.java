// Stand-in for the Open Measurement SDK's player state (IAB OM SDK, which no registry serves; the app names it
// video.ViewState).
package video;

public enum ViewState {
    COLLAPSED,
    EXPANDED
}
