package examplekb;

/**
 * The knowledge base's configuration class, as the host generates it.
 */
public class GXcfg
{
}
