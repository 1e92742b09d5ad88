/*
 * Empty abstract base type with no state or behaviour of its own.
 */
package vision.logging;

public abstract class EventBase {
    public EventBase() {
    }
}
