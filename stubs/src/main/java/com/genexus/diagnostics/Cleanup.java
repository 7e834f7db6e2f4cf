// Stand-in for the host runtime's Cleanup: the runner calls it once its results are written; the
// stand-in holds no resources to release.
package com.genexus.diagnostics;

public class Cleanup
{
    public static void now()
    {
    }
}
