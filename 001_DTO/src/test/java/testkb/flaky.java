/*
 * Test object: the trace is read before check appends this run's line, so the first execute fails
 * and later ones pass.
 */
package testkb;

import com.genexus.ModelContext;

public class flaky
{
    public flaky(int remoteHandle, ModelContext context)
    {
    }

    public void execute()
    {
        TestObject.check("flaky", TestObject.traced().stream().anyMatch(line -> line.startsWith("flaky")));
    }
}
