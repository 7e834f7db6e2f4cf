/*
 * Setup object: appends "setup" to the trace and records no step.
 */
package testkb;

import com.genexus.ModelContext;

public class setup
{
    public setup(int remoteHandle, ModelContext context)
    {
    }

    public void execute()
    {
        TestObject.trace("setup");
    }
}
