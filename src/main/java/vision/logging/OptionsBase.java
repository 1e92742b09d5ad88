/*
 * Empty abstract base type; subclasses carry all data and logic.
 */
package vision.logging;

public abstract class OptionsBase {
    public OptionsBase() {
    }
}
