/*
 * Empty class the runner loads from the namespace package; testkb.nocfg has none.
 */
package testkb;

public class GXcfg
{
}
