/*
 * Prints a suite set-up message to standard output and does nothing else.
 */
package examplekb;

import com.genexus.ModelContext;

public class setup
{
    public setup(int remoteHandle, ModelContext context)
    {
    }

    public void execute()
    {
        System.out.println("Suite set up");
    }
}
