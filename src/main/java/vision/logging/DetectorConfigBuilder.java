package vision.logging;

import com.google.common.collect.ImmutableList;

/**
 * Values that a DetectorConfig copies when it is built; any field left unset stays null.
 */
final class DetectorConfigBuilder {
    /**
     * Boxed and reference fields, so unset values stay null rather than false or 0.
     */
    String name;
    String version;
    String path;
    String hash;
    ImmutableList<String> tags;
    String language;
    Boolean enableFlag;
    Boolean trackingFlag;
    Boolean verboseFlag;
    Integer threshold;
}
