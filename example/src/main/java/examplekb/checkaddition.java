/*
 * Records one assert that passes, since 2 + 2 gives the expected 4.
 */
package examplekb;

import com.genexus.ModelContext;

public class checkaddition
{
    public checkaddition(int remoteHandle, ModelContext context)
    {
    }

    public void execute()
    {
        UnitAssert.assertEquals(4, 2 + 2);
    }
}
