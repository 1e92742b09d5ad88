package vision.logging;

/**
 * Marker type of the ToStringHelper and ValueHolder constructors; callers pass null.
 */
final class ToStringHelperBuilder {
    /**
     * No instance can be made, so null is the only argument.
     */
    private ToStringHelperBuilder() {
    }
}
