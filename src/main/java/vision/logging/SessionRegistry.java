package vision.logging;

/**
 * Registry that a ProcessorFactory is created for.
 */
final class SessionRegistry {
}
