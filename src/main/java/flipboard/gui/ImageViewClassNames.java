/*
 * Exposes a fully qualified class name string as a mutable static field.
 */
package flipboard.gui;

public final class ImageViewClassNames {

    public static String className = "flipboard.gui.a5";
}
