/*
 * Immutable holder for a detector's settings. The package-private constructor copies ten values
 * from a DetectorConfigBuilder, and getters expose them. The flags and the threshold are boxed
 * types, so any of them is null if the builder's field was null.
 */
package vision.logging;

import com.google.common.collect.ImmutableList;

public final class DetectorConfig {
    private final Boolean enableFlag;
    private final String hash;
    private final String language;
    private final String name;
    private final String path;
    private final Boolean trackingFlag;
    private final Integer threshold;
    /**
     * Guava ImmutableList, so callers of getTags cannot change the list's contents.
     */
    private final ImmutableList<String> tags;
    private final Boolean verboseFlag;
    private final String version;

    /**
     * Each builder field is read once here, so later reassignments on the builder do not reach
     * this object. The referenced objects themselves are shared, not copied.
     */
    DetectorConfig(DetectorConfigBuilder detectorConfigBuilder, BuilderHelper builderHelper) {
        this.name = detectorConfigBuilder.name;
        this.version = detectorConfigBuilder.version;
        this.path = detectorConfigBuilder.path;
        this.hash = detectorConfigBuilder.hash;
        this.tags = detectorConfigBuilder.tags;
        this.language = detectorConfigBuilder.language;
        this.enableFlag = detectorConfigBuilder.enableFlag;
        this.trackingFlag = detectorConfigBuilder.trackingFlag;
        this.verboseFlag = detectorConfigBuilder.verboseFlag;
        this.threshold = detectorConfigBuilder.threshold;
    }

    public final ImmutableList<String> getTags() {
        return this.tags;
    }

    public final Boolean getEnableFlag() {
        return this.enableFlag;
    }

    public final Boolean getVerboseFlag() {
        return this.verboseFlag;
    }

    public final Boolean getTrackingFlag() {
        return this.trackingFlag;
    }

    public final Integer getThreshold() {
        return this.threshold;
    }

    public final String getName() {
        return this.name;
    }

    public final String getVersion() {
        return this.version;
    }

    public final String getLanguage() {
        return this.language;
    }

    public final String getPath() {
        return this.path;
    }

    public final String getHash() {
        return this.hash;
    }
}
