/*
 * Runs GXtestRunner as a separate Java process with this JVM's class path and a generated
 * execution JSON. It then checks the exit code, the console output, the trace file written by the
 * testkb objects, and the results XML queried by XPath. Each test calls run, which clears the
 * trace and results files first, so assertions see only what that run produced. The scenarios
 * cover suites with setup, teardown and iterations; retries of tests and suites; skipping when
 * ContinueOnError is false; a web test in headless Chrome; and input mistakes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;

import testkb.TestObject;

/**
 * Runs the runner's main in its own process, as it is started, on an execution JSON whose test
 * objects are those of the testkb package.
 */
public class GXtestRunnerTest
{
    /**
     * The paths are relative to the working directory, so the tests expect to be started from the
     * folder that holds 001_DTO.
     */
    private static final Path TARGET = Paths.get("001_DTO", "target");
    private static final Path RESULTS = TARGET.resolve("runner-results.xml");

    /**
     * Set by each call to run and read by the assertions that follow it.
     */
    private int exitCode;
    private String output;
    private Document results;

    /**
     * Runs the runner on the given JSON, written with single quotes, in which RESULTS, SESSION and
     * PAGES stand for the file paths.
     */
    private void run(String json) throws Exception
    {
        // Deleting first keeps a trace or results file left by an earlier run from satisfying an
        // assertion; TestObject only appends to the trace.
        Files.deleteIfExists(TestObject.TRACE);
        Files.deleteIfExists(RESULTS);
        // Single quotes become double quotes first, then the placeholders are replaced. For
        // example, 'InternalResultsFile': 'SESSION' turns into "InternalResultsFile":
        // "001_DTO/target/runner-session.xml". PAGES becomes the file URI of the test resources
        // folder.
        Path input = Files.write(TARGET.resolve("runner-execution.json"), json.replace('\'', '"')
                .replace("RESULTS", RESULTS.toString()).replace("SESSION", TestObject.SESSION)
                .replace("PAGES", Paths.get("001_DTO/src/test/resources").toAbsolutePath().toUri().toString()).getBytes());
        File log = TARGET.resolve("runner-output.txt").toFile();
        // Starts the same java binary and class path as this JVM, with the JSON path as the only
        // argument. stderr is merged into stdout, and both go to runner-output.txt.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "GXtestRunner", input.toString())
                .redirectErrorStream(true).redirectOutput(log).start();
        assertTrue("runner ended", process.waitFor(3, TimeUnit.MINUTES));
        exitCode = process.exitValue();
        output = new String(Files.readAllBytes(log.toPath()));
        // results is null when the runner wrote no results file, and xpath needs a parsed
        // document.
        results = Files.exists(RESULTS) ? DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(RESULTS.toFile()) : null;
    }

    private String xpath(String expression) throws Exception
    {
        // evaluate returns the string value, so even counts come back as text such as "4".
        return XPathFactory.newInstance().newXPath().evaluate(expression, results);
    }

    /**
     * Opening of every execution JSON, left unclosed so each test appends its Suites or Tests and
     * the closing brace. Test names are looked up lower-cased in the KBNamespace package; for
     * example, Passing runs testkb.passing.
     */
    private static final String HEAD = "{'TargetResultsFile': 'RESULTS', 'InternalResultsFile': 'SESSION', 'KBNamespace': 'testkb', ";

    @Test
    public void suiteRunsSetUpTestsWithIterationsAndTearDown() throws Exception
    {
        // Iterations 2 runs each test twice between one setup and one teardown, giving four
        // TestResults in order.
        run(HEAD + "'Suites': [{'Name': 'Main', 'SetUpObjectName': 'SetUp', 'TearDownObjectName': 'TearDown', 'Tests': ["
                + "{'Name': 'Passing', 'TestType': 'Unit', 'Iterations': 2}, {'Name': 'Failing', 'TestType': 'Unit', 'Iterations': 2}]}]}");
        assertEquals(output, 0, exitCode);
        // Each trace line is object:TestName, where the test name is what the runner put in the
        // cache.
        assertEquals(Arrays.asList("setup", "passing:Passing", "passing:Passing", "failing:Failing", "failing:Failing", "teardown"), TestObject.traced());
        assertEquals("Main", xpath("/ExecutionResult/SuiteResults/SuiteResult/Name"));
        assertEquals("ERROR", xpath("//SuiteResult/Result"));
        assertEquals("4", xpath("count(//SuiteResult/Tests/TestResult)"));
        assertEquals("OKOKERRORERROR", xpath("concat(//TestResult[1]/Result, //TestResult[2]/Result, //TestResult[3]/Result, //TestResult[4]/Result)"));
        // Step("Assert", "failing") gives the NameAndParams "Assert(failing)".
        assertEquals("Assert(failing)", xpath("//TestResult[3]/Steps/Step/NameAndParams"));
        assertEquals("Unit", xpath("//TestResult[3]/TestType"));
    }

    @Test
    public void retriesRerunFailedTestsAndSuites() throws Exception
    {
        // flaky fails only while no flaky line is in the trace, so its retry passes. failing fails
        // every time.
        run(HEAD + "'Suites': [{'Name': 'Flaky', 'Tests': [{'Name': 'Flaky', 'TestType': 'Unit', 'RetriesOnError': 2}]},"
                + "{'Name': 'Broken', 'RetriesOnError': 1, 'Tests': [{'Name': 'Failing', 'TestType': 'Unit', 'RetriesOnError': 2}]}]}");
        assertEquals("OK", xpath("//SuiteResult[1]/Result"));
        assertEquals("1", xpath("//SuiteResult[1]/Tests/TestResult/RetriesMade"));
        assertEquals("OK", xpath("//SuiteResult[1]/Tests/TestResult/Result"));
        assertEquals("ERROR", xpath("//SuiteResult[2]/Result"));
        assertEquals("1", xpath("//SuiteResult[2]/RetriesMade"));
        assertEquals("2", xpath("//SuiteResult[2]/Tests/TestResult/RetriesMade"));
        // Flaky runs twice. The Broken suite runs twice, and each time Failing runs three times
        // (one try plus two retries): 2 + 2 × 3 = 8.
        assertEquals(8, TestObject.traced().size());
    }

    @Test
    public void failuresWithoutContinueOnErrorSkipTheRest() throws Exception
    {
        // Failing's false flag skips Passing in First, and First's false flag skips Second. As the
        // trace below asserts, the teardown and the suite-less test still run.
        run(HEAD + "'Suites': [{'Name': 'First', 'ContinueOnError': false, 'TearDownObjectName': 'TearDown', 'Tests': ["
                + "{'Name': 'Failing', 'TestType': 'Unit', 'ContinueOnError': false}, {'Name': 'Passing', 'TestType': 'Unit'}]},"
                + "{'Name': 'Second', 'Tests': [{'Name': 'Passing', 'TestType': 'Unit'}]}],"
                + "'Tests': [{'Name': 'Passing', 'TestType': 'Unit'}]}");
        assertEquals(Arrays.asList("failing:Failing", "teardown", "passing:Passing"), TestObject.traced());
        assertEquals("ERROR SKIPPED", xpath("concat(//SuiteResult[1]/Tests/TestResult[1]/Result, ' ', //SuiteResult[1]/Tests/TestResult[2]/Result)"));
        assertEquals("ERROR", xpath("//SuiteResult[1]/Result"));
        // A skipped suite reports SKIPPED both for itself and for each of its tests.
        assertEquals("SKIPPED SKIPPED", xpath("concat(//SuiteResult[2]/Result, ' ', //SuiteResult[2]/Tests/TestResult/Result)"));
        assertEquals("OK", xpath("/ExecutionResult/TestResults/TestResult/Result"));
    }

    @Test
    public void webTestDrivesChromiumThroughSdtWebdriver() throws Exception
    {
        // The driver folder is /usr/bin and the browser runs headless. BaseURL points at the test
        // resources, where webtest opens greeting.html.
        run(HEAD + "'DriversFolder': '/usr/bin', 'WebSettings': {'Browser': 'chrome', 'LogLevel': 'Command', 'BaseURL': 'PAGES', "
                + "'Arguments': '--headless --no-sandbox --disable-gpu', 'ScreenshotMode': 'Never', 'HtmlMode': 'Never'},"
                + "'Tests': [{'Name': 'WebTest', 'TestType': 'Web'}]}");
        assertEquals(output, "OK", xpath("//TestResults/TestResult/Result"));
        assertEquals("Web", xpath("//TestResults/TestResult/TestType"));
        // Reported as "Chrome" although the setting says "chrome".
        assertEquals("Chrome", xpath("//TestResults/TestResult/Browser"));
        // Only the leading digits-and-dot form is checked, since the installed version varies.
        assertTrue(xpath("//TestResults/TestResult/BrowserVersion").matches("\\d+\\..+"));
        // The five steps are the webdriver calls of webtest between start and end; start and end
        // add none.
        assertEquals("Go TypeByID ClickById GetTextByID Verify",
                xpath("concat(//Step[1]/Name, ' ', //Step[2]/Name, ' ', //Step[3]/Name, ' ', //Step[4]/Name, ' ', //Step[5]/Name)"));
    }

    @Test
    public void inputMistakes() throws Exception
    {
        run(HEAD + "'Suites': [], 'Tests': []}");
        assertEquals(1, exitCode);
        assertTrue(output, output.contains("error: nothing to run"));

        // The testkb.nocfg package has no GXcfg class. The run still exits 0 and records the test
        // as EXCEPTION, naming the class it looked for.
        run(HEAD.replace("'testkb'", "'testkb.nocfg'") + "'Tests': [{'Name': 'NoSuchTest', 'TestType': 'Unit'}]}");
        assertEquals(output, 0, exitCode);
        assertTrue(output, output.contains("ClassNotFoundException: testkb.nocfg.GXcfg"));
        assertEquals("EXCEPTION", xpath("//TestResults/TestResult/Result"));
        assertTrue(xpath("//TestResults/TestResult/ErrorMsg").contains("testkb.nocfg.nosuchtest"));

        // a suite-less test of an unknown type ends the run with its cause; the results so far stay
        run(HEAD + "'Tests': [{'Name': 'Passing', 'TestType': 'Unit'}, {'Name': 'Odd', 'TestType': 'Mobile'}]}");
        // The type Mobile comes through as null, as the asserted message shows.
        assertTrue(output, exitCode != 0 && output.contains("error: GXtestRunner -> Invalid test Odd of type null"));
        assertEquals("Passing OK", xpath("concat(//TestResults/TestResult/Name, ' ', //TestResults/TestResult/Result)"));
    }
}
