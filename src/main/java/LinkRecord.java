/**
 * Declares a final class with no fields or methods, so it carries no data and cannot be extended.
 */
public final class LinkRecord
{
}
