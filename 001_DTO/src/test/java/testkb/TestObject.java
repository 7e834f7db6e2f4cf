package testkb;

import Abstracta.GXtest.Webdriver.Results.ResultType;
import Abstracta.GXtest.Webdriver.Results.Step;
import Abstracta.GXtest.Webdriver.Results.XMLReporter;

import com.genexus.util.CacheAPI;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;

/**
 * What the test objects of this knowledge base share: a trace file of what ran, and an assert
 * recorded as a Step in the session file of the running test.
 */
public class TestObject
{
    /**
     * The same relative paths as GXtestRunnerTest, since the runner shares its working directory.
     */
    public static final Path TRACE = Paths.get("001_DTO", "target", "runner-trace.txt");
    public static final String SESSION = "001_DTO/target/runner-session.xml";

    public static List<String> traced()
    {
        try
        {
            // A missing trace reads as empty, as before the first object of a run.
            return Files.exists(TRACE) ? Files.readAllLines(TRACE) : Collections.<String>emptyList();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    static void trace(String line)
    {
        try
        {
            // Creates the file on first use and adds one line per call.
            Files.write(TRACE, (line + "\n").getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Traces the object with the test name that the runner put in the cache, and records the
     * assert.
     */
    static void check(String object, boolean passed)
    {
        // The runner must put TestName in TESTCACHE before execute; the iteration assertions rely
        // on it.
        trace(object + ":" + CacheAPI.getCache("TESTCACHE").get("TestName"));
        Step step = new Step("Assert", object);
        step.Result = passed ? ResultType.OK : ResultType.ERROR;
        // Each call opens a reporter on the session file and appends one Step to the running test.
        new XMLReporter(SESSION).ReportCommandResult(step);
    }
}
