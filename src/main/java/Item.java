/**
 * Declares a final class with an empty body, so it holds no state and cannot be subclassed.
 */
public final class Item
{
}
