import javax.microedition.lcdui.Canvas;

/**
 * Adds no members to Canvas.
 */
public abstract class BaseCanvas extends Canvas {
}
