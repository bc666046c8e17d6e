/**
 * Adds nothing to Config, and Config's inherited static fields are read through this name.
 */
public final class EmptyScene extends Config
{
}
