package vision.logging;

/**
 * An entry whose value was given as a primitive and stored as its text.
 */
final class NamedValueHolder extends ValueHolder {
    /**
     * Only passes the marker on; name, value and next start null.
     */
    NamedValueHolder(ToStringHelperBuilder marker) {
        super(marker);
    }
}
