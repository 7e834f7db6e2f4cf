/*
 * Test object: each execute traces itself and records a failing assert.
 */
package testkb;

import com.genexus.ModelContext;

public class failing
{
    public failing(int remoteHandle, ModelContext context)
    {
    }

    public void execute()
    {
        TestObject.check("failing", false);
    }
}
