package vision.logging;

/**
 * Marker type of DetectorConfig's constructor; callers pass null.
 */
final class BuilderHelper {
    /**
     * No instance can be made, so null is the only argument.
     */
    private BuilderHelper() {
    }
}
