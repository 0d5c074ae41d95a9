/**
 * Declares an abstract class with an empty body, so it cannot be instantiated and subclasses
 * inherit no state or behavior from it.
 */
public abstract class Layer
{
}
