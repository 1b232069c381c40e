// Stand-in for the Open Measurement SDK's video position (IAB OM SDK, which no registry serves; the app names
// it video.Placement).
package video;

public enum Placement {
    STANDALONE
}
