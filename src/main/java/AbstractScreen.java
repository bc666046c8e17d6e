/**
 * Abstract subclass of BaseMidlet that adds no members of its own.
 */
public abstract class AbstractScreen extends BaseMidlet {
}
