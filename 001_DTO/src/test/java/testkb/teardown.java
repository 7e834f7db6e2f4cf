/*
 * Teardown object: appends "teardown" to the trace and records no step.
 */
package testkb;

import com.genexus.ModelContext;

public class teardown
{
    public teardown(int remoteHandle, ModelContext context)
    {
    }

    public void execute()
    {
        TestObject.trace("teardown");
    }
}
