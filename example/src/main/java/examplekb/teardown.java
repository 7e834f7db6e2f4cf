/*
 * Prints a suite teardown message to standard output and does nothing else.
 */
package examplekb;

import com.genexus.ModelContext;

public class teardown
{
    public teardown(int remoteHandle, ModelContext context)
    {
    }

    public void execute()
    {
        System.out.println("Suite torn down");
    }
}
