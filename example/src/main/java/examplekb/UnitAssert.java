package examplekb;

import Abstracta.GXtest.Webdriver.Results.ResultType;
import Abstracta.GXtest.Webdriver.Results.Step;
import Abstracta.GXtest.Webdriver.Results.XMLReporter;

import com.genexus.util.CacheAPI;

/**
 * How the example's unit tests record an assert: as a Step in the session file of the test that
 * the runner is running (InternalResultsFile in execution.json).
 */
public class UnitAssert
{
    public static void assertEquals(long expected, long obtained)
    {
        // Null when nothing stored a TestName in TESTCACHE; a failure message then starts with
        // "null".
        String testName = CacheAPI.getCache("TESTCACHE").get("TestName");
        // The step value joins both numbers, e.g. expected 1 and obtained 2 give "1,2".
        Step step = new Step("AssertEquals", expected + "," + obtained);
        step.Obtained = String.valueOf(obtained);
        step.Result = expected == obtained ? ResultType.OK : ResultType.ERROR;
        if (step.Result == ResultType.ERROR)
        {
            step.Info = String.format("%s: expected %d but was %d", testName, expected, obtained);
        }
        new XMLReporter("example/session.xml").ReportCommandResult(step);
    }
}
