package examplekb;

import com.genexus.ModelContext;

/**
 * Fails on purpose, to show a failed assert in the results.
 */
public class checksubtraction
{
    public checksubtraction(int remoteHandle, ModelContext context)
    {
    }

    public void execute()
    {
        // 3 - 1 gives 2, not 1, so this step is always ERROR.
        UnitAssert.assertEquals(1, 3 - 1);
    }
}
