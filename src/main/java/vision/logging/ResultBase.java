package vision.logging;

/**
 * Common supertype for result types; it holds no state.
 */
public abstract class ResultBase {
    public ResultBase() {
    }
}
