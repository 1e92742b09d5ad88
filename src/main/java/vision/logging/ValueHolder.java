package vision.logging;

/**
 * One name/value entry of a ToStringHelper, linked to the next one.
 */
class ValueHolder {
    String name;
    Object value;
    ValueHolder next;

    /**
     * The marker is ignored; name, value and next start null.
     */
    ValueHolder(ToStringHelperBuilder marker) {
    }
}
