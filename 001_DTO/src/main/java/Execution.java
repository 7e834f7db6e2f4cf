/*
 * Runs the suites and standalone tests described by an ExecutionData and gathers their outcomes
 * into an ExecutionResult. The constructor initializes the application from the namespace's GXcfg
 * class. Execute then takes each suite through RunSuite, which runs every iteration of every test
 * through RunTest, and then runs the standalone tests. RunTest sends unit and web tests to runners
 * that each seed an internal XML results file, run the generated object by name through
 * DynamicExecute, and read that file back as the TestResult. After each suite or standalone test,
 * the whole result is rewritten to the target file, so progress can be seen while the run is going
 * on.
 */
import DTO.ExecutionData;
import DTO.Results.ExecutionResult;
import DTO.Results.ResultType;
import DTO.Results.SuiteResult;
import DTO.Results.TestResult;
import DTO.Suite;
import DTO.Test;
import DTO.TestType;

import com.genexus.Application;
import com.genexus.ModelContext;
import com.genexus.db.DynamicExecute;
import com.genexus.util.CacheAPI;

import gxtest.gxtest.SdtWebdriver;

import java.util.Arrays;
import java.util.Date;

public class Execution
{
	private ExecutionData executionData;
	/**
	 * Replaced in Execute by the TESTCACHE cache, which RunUnitTest uses to publish the running
	 * test's name and the end of its execution.
	 */
	private CacheAPI testCache;

	/**
	 * A missing configuration class is only printed, and construction still completes with
	 * executionData set.
	 */
	public Execution(ExecutionData executionData)
	{
		try
		{
			// init test's kb context using existing GXcfg class
			String cfgClassName = executionData.KBNamespace + ".GXcfg";
			// A null or empty namespace falls back to the unqualified GXcfg class; for namespace
			// "abc" the name would be "abc.GXcfg".
			if (executionData.KBNamespace == null || executionData.KBNamespace.equals(""))
			{
				cfgClassName = "GXcfg";
			}

			Application.init(Class.forName(cfgClassName));

			// get cache reference for possible tests metadata writes
			testCache = new CacheAPI();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}

		this.executionData = executionData;
	}

	/**
	 * Throws, with the cause's message, if anything escapes the loops, including a failed
	 * serialization or an invalid test type outside a suite. The results serialized until then
	 * stay in the target file.
	 */
	protected ExecutionResult Execute()
	{
		try
		{
			ExecutionResult executionResult = new ExecutionResult() ;
			executionResult.Name = "Java tests execution";
			executionResult.WebSettings = executionData.WebSettings;

			// get cache reference to write tests metadata
			testCache = CacheAPI.getCache("TESTCACHE");

			executionResult.Start = new Date(System.currentTimeMillis());

			// serialize execution object to be able to check intermediate results at any moment
			Utils.serializeToXMLFile(executionResult, executionData.TargetResultsFile);

			// Once set, each remaining suite is recorded as skipped without running, but the
			// standalone tests below still run.
			boolean isOnSuiteSkipMode = false;

			for (Suite suite : this.executionData.Suites)
			{
				SuiteResult suiteResult;

				if (isOnSuiteSkipMode)
				{
					suiteResult = SuiteResult.skippedSuiteResult(suite);
					executionResult.SuiteResults.add(suiteResult);
					// serialize execution object to be able to check intermediate results at any moment
					Utils.serializeToXMLFile(executionResult, this.executionData.TargetResultsFile);
					System.out.printf("=> Suite %s skipped%n", suite.Name);
					System.out.println("---------------------------------------");

					for (TestResult testResult: suiteResult.Tests)
					{
						System.out.printf("-> Test %s skipped%n", testResult.Name);
						System.out.println("---------------------------------------");
					}
					System.out.println("---------------------------------------");
				}
				else
				{
					suiteResult = RunSuite(suite);

					int suiteRetries = 0;
					// Retries only while the result is ERROR or EXCEPTION, at most RetriesOnError
					// times: with 2 allowed and runs giving ERROR then OK, RetriesMade ends as 1.
					while (suiteRetries < suite.RetriesOnError
							&& (suiteResult.Result == ResultType.ERROR || suiteResult.Result == ResultType.EXCEPTION))
					{
						suiteRetries++;
						System.out.printf("Retrying suite %s. Attempt %d of %d%n", suite.Name, suiteRetries, suite.RetriesOnError);
						suiteResult = RunSuite(suite);
					}
					suiteResult.RetriesMade = suiteRetries;

					executionResult.SuiteResults.add(suiteResult);

					// serialize execution object to be able to check intermediate results at any moment
					Utils.serializeToXMLFile(executionResult, this.executionData.TargetResultsFile);

					// Decided on the final result after retries, so a suite that recovers on a
					// retry does not skip the suites after it.
					if (!suiteResult.ContinueOnError && (suiteResult.Result == ResultType.ERROR || suiteResult.Result == ResultType.EXCEPTION))
					{
						isOnSuiteSkipMode = true;
					}
				}
			}

			// lastly, execute the tests that don't belong to a test suite
			for (Test test: this.executionData.Tests)
			{
				executionResult.TestResults.add(RunTest(test));

				// serialize execution object to be able to check intermediate results at any moment
				Utils.serializeToXMLFile(executionResult, this.executionData.TargetResultsFile);
			}

			executionResult.End = new Date(System.currentTimeMillis());  
			return executionResult; 
		}
		catch (Exception e)
		{
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Runs set up, every test iteration, then tear down in that order. Any exception among them,
	 * including an invalid test type from RunTest, ends the loop and marks the whole suite
	 * EXCEPTION, while finally still stamps End.
	 */
	private SuiteResult RunSuite(Suite suite)
	{
		SuiteResult suiteResult = new SuiteResult();
		suiteResult.Name = suite.Name;
		suiteResult.ContinueOnError = suite.ContinueOnError;
		suiteResult.RetriesOnError = suite.RetriesOnError;
		suiteResult.SetupObjectName = suite.SetUpObjectName;
		suiteResult.TeardownObjectName = suite.TearDownObjectName;
		suiteResult.Start = new Date(System.currentTimeMillis());

		try
		{
			System.out.printf("STARTING Suite %s...%n", suite.Name);
			System.out.println("-----------------------------------");
			System.out.println("-----------------------------------");

			if (suite.SetUpObjectName != null && !suite.SetUpObjectName.equals(""))
			{
				System.out.printf("STARTING set up object %s for suite %s...%n", suite.SetUpObjectName, suite.Name);

				RunProcedure(suite.SetUpObjectName);

				System.out.println("ENDED set up: OK");
			}

			// Set by the first failing test that does not continue on error; from then on, each
			// remaining iteration of that test and of the following tests is added as skipped.
			boolean skipping = false;

			for (Test test : suite.Tests)
			{
				boolean testIterationsResult = true;
				int currentTestIterator = 1;

				// The post-increment from 1 runs the body exactly Iterations times: for 3, the
				// checks are 1, 2 and 3 true and 4 false; zero or less runs nothing.
				while (currentTestIterator++ <= test.Iterations)
				{
					if (skipping)
					{
						TestResult testResult = TestResult.skippedTestResult(test);
						suiteResult.Tests.add(testResult);
					}
					else
					{
						TestResult testResult = RunTest(test);

						int retries = 0;
						// RetriesMade is only written on retried results, so a test that passes
						// first time keeps whatever value a new TestResult starts with.
						while (retries < test.RetriesOnError && (testResult.Result == ResultType.ERROR || testResult.Result == ResultType.EXCEPTION))
						{
							System.out.printf("Retrying test %s. Attempt %d of %d%n", test.Name, ++retries, test.RetriesOnError);
							testResult = RunTest(test);
							testResult.RetriesMade = retries;
						}

						// Combined with &=, so one failed iteration keeps the flag false for the
						// rest of this test; only OK and WARNING count as passing.
						testIterationsResult &= testResult.Result == ResultType.OK || testResult.Result == ResultType.WARNING;

						if (!test.ContinueOnError && !testIterationsResult)
						{
							skipping = true;
						}

						suiteResult.Tests.add(testResult);
					} 
				}
			}

			if (suite.TearDownObjectName != null && !suite.TearDownObjectName.equals(""))
			{
				System.out.printf("STARTING tear down object %s for suite %s...%n", suite.TearDownObjectName, suite.Name);

				RunProcedure(suite.TearDownObjectName);

				System.out.println("ENDED tear down: OK");
			}
			// Only reached when nothing threw, so the EXCEPTION set in the catch is never
			// recomputed.
			suiteResult.updateResult();
		}
		catch (Exception e)
		{
			System.out.printf("error: executing test suite %s. %s%n", suite.Name, e.getMessage());
			e.printStackTrace();

			suiteResult.Result = ResultType.EXCEPTION;
			suiteResult.ErrorMsg = e.getMessage();
			suiteResult.ErrorStack = Arrays.toString(e.getStackTrace());

			return suiteResult;
		}
		finally
		{
			System.out.printf("ENDED suite %s. Result: %s%n", suite.Name, suiteResult.Result);

			suiteResult.End = new Date(System.currentTimeMillis());
		}

		return suiteResult;
	}

	/**
	 * A type other than Unit or Web throws; inside a suite this ends RunSuite as EXCEPTION, and
	 * outside one it propagates out of Execute.
	 */
	private TestResult RunTest(Test test)
	{
		if (test.TestType == TestType.Unit)
		{
			return RunUnitTest(test.Name);
		}
		else if (test.TestType == TestType.Web)
		{
			return RunWebTest(test.Name);
		}
		else
		{
			throw new RuntimeException(String.format("Invalid test %s of type %s", test.Name, test.TestType));
		}
	}

	/**
	 * The object built here is only a seed written to the internal results file; the returned
	 * TestResult is what that file holds after the run, with name and timing overwritten in
	 * finally.
	 */
	private TestResult RunUnitTest(String name)
	{
		TestResult result = new TestResult();
		result.TestType = TestType.Unit;
		Date start = null;
		Date end = null;

		try
		{
			// initializes the session XML file that will be then read and updated by the GX engine
			Utils.saveSession("gxtest4", Utils.toXml(result), this.executionData.InternalResultsFile);

			// Published before execution; finally later writes TestExecutionEnded with the same
			// name, even when the test threw.
			this.testCache.set("TestName", name, 0);

			// start
			start = new Date(System.currentTimeMillis());
			System.out.printf("STARTING unit test %s...%n", name);

			ModelContext context = new ModelContext(GXtestRunner.class);
			// Runs the object named by the lower-cased test name in the namespace, with no
			// arguments.
			DynamicExecute.dynamicExecute(context, -1, getClass(), this.executionData.KBNamespace, name.toLowerCase(), new Object[0]);

			// end
			end = new Date(System.currentTimeMillis());

			// read session file, which now will have the assert results set
			result = (TestResult) Utils.deserializeFromXMLFile(this.executionData.InternalResultsFile, TestResult.class);
			result.updateResult();
		}
		catch (Exception e)
		{
			end = new Date(System.currentTimeMillis());

			System.out.printf("error: executing unit test %s. %s%n", name, e.getMessage());

			// The file is read back even on failure, so results recorded before the exception are
			// kept, and then the result is forced to EXCEPTION.
			result = (TestResult) Utils.deserializeFromXMLFile(this.executionData.InternalResultsFile, TestResult.class);
			result.Result = ResultType.EXCEPTION;
			result.ErrorMsg = e.getMessage();
			result.ErrorStack = Arrays.toString(e.getStackTrace());
		}
		finally
		{
			// Applied on both paths, overwriting what the file held; for example, start at 1000 ms
			// and end at 1250 ms gives ElapsedTime 250.
			result.Name = name;
			result.Start = start;
			result.End = end;
			// A failure before start is set, such as a failed session save, leaves no elapsed time.
			result.ElapsedTime = start == null ? 0 : end.getTime() - start.getTime();

			System.out.printf("ENDED unit test %s. Result: %s. Elapsed: %s ms%n", name, result.Result, result.ElapsedTime);
			System.out.println("--------------------");

			testCache.set("TestExecutionEnded", name, 0);
		}

		return result;
	}

	/**
	 * Follows the same seed, execute and read-back flow as RunUnitTest, but configures a web
	 * driver from the web settings and passes it as the only argument to the test object, and
	 * writes nothing to the test cache.
	 */
	private TestResult RunWebTest(String name)
	{
		TestResult result = new TestResult();
		result.TestType = TestType.Web;
		result.Browser = this.executionData.WebSettings.Browser;
		Date start = null;
		Date end = null;

		// Create and configure the web driver session
		SdtWebdriver webdriver = new SdtWebdriver();

		try
		{
			// initializes the session XML file that will be then read and updated by the GX engine
			Utils.saveSession("gxtest4", Utils.toXml(result), this.executionData.InternalResultsFile);

			webdriver.setloglevel(this.executionData.WebSettings.LogLevel);
			// The driver reports into the same internal results file that is read back after the
			// run.
			webdriver.setxmlreporterfilepath(this.executionData.InternalResultsFile);
			webdriver.addcapability(Utils.DRIVERS_FOLDER_KEY, this.executionData.DriversFolder);
			webdriver.setbaseurl(this.executionData.WebSettings.BaseURL);
			webdriver.setfileuploadbasepath(this.executionData.WebSettings.FileUploadBasePath);
			webdriver.setverifystopsexecution(this.executionData.WebSettings.VerifyStopsExecution);
			webdriver.setarguments(this.executionData.WebSettings.Arguments);
			webdriver.setscreenshotmode(this.executionData.WebSettings.ScreenshotMode);
			webdriver.sethtmlmode(this.executionData.WebSettings.HtmlMode);
			webdriver.setbrowser(this.executionData.WebSettings.Browser);
			webdriver.setfullpagescreenshot(this.executionData.WebSettings.FullPageScreenshot);

			// start
			start = new Date(System.currentTimeMillis());
			System.out.printf("STARTING Web UI test %s...%n", name);

			// execute
			ModelContext context = new ModelContext(GXtestRunner.class);
			DynamicExecute.dynamicExecute(context, -1, getClass(), this.executionData.KBNamespace, name.toLowerCase(), new Object[] {webdriver});

			// end
			end = new Date(System.currentTimeMillis());

			// read session file, which now will have the assert results set
			result = (TestResult) Utils.deserializeFromXMLFile(this.executionData.InternalResultsFile, TestResult.class);
			result.updateResult();
		}
		catch (Exception e)
		{
			end = new Date(System.currentTimeMillis());

			System.out.printf("error: executing Web UI test %s. %s%n", name, e.getMessage());

			result = (TestResult) Utils.deserializeFromXMLFile(this.executionData.InternalResultsFile, TestResult.class);
			result.Result = ResultType.EXCEPTION;
			result.ErrorMsg = e.getMessage();
			result.ErrorStack = Arrays.toString(e.getStackTrace());
		}
		finally
		{
			// TestType is set again because the result read from the file replaces the one built
			// here, and the driver session is ended whether the test passed, failed or threw.
			result.Name = name;
			result.TestType = TestType.Web;
			result.Start = start;
			result.End = end;
			result.ElapsedTime = start == null ? 0 : end.getTime() - start.getTime();

			// silently end the webdriver session
			webdriver.silentend();

			System.out.printf("ENDED Web UI test %s. Result: %s. Elapsed: %s ms%n", name, result.Result, result.ElapsedTime);
			System.out.println("--------------------");
		}

		return result;
	}

	/**
	 * Runs set up and tear down objects with no arguments and catches nothing, so a failure
	 * propagates to the catch in RunSuite.
	 */
	private void RunProcedure(String name)
	{
		ModelContext context = new ModelContext(GXtestRunner.class);
		DynamicExecute.dynamicExecute(context, -1, getClass(), this.executionData.KBNamespace, name.toLowerCase(), new Object[0]);
	}
}
