/*
 * Test object: each execute traces itself and records a passing assert.
 */
package testkb;

import com.genexus.ModelContext;

public class passing
{
    public passing(int remoteHandle, ModelContext context)
    {
    }

    public void execute()
    {
        TestObject.check("passing", true);
    }
}
