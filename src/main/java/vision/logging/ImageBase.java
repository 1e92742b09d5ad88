/*
 * Empty abstract base type; it declares no fields or methods.
 */
package vision.logging;

public abstract class ImageBase {
    public ImageBase() {
    }
}
