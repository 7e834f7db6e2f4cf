/*
 * Holds the outcome of one suite run: settings copied from its Suite, timing, errors and the
 * results of its tests in order. updateResult derives the suite's own Result from the results
 * already in Tests, so call it only after they are all added. skippedSuiteResult builds the whole
 * result for a suite that never ran, with each of its tests marked SKIPPED.
 */
package DTO.Results;

import DTO.Suite;
import DTO.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class SuiteResult
{
    public String Name;
    public boolean ContinueOnError;
    public int RetriesOnError;
    public String SetupObjectName;
    public String TeardownObjectName;
    public Date Start;
    public Date End;
    public ResultType Result;
    public String ErrorMsg;
    public String ErrorStack;
    public int RetriesMade;

    @XmlElementWrapper(name = "Tests")
    @XmlElement(name = "TestResult")
    public List<TestResult> Tests = new ArrayList<TestResult>();

    /**
     * ERROR when any test ended ERROR or EXCEPTION, else WARNING when any warned, else OK.
     */
    public void updateResult()
    {
        // Starts at OK, so an empty Tests list gives OK. The first ERROR or EXCEPTION returns at
        // once. For example, [OK, WARNING, EXCEPTION] ends ERROR, while [OK, WARNING] ends
        // WARNING.
        Result = ResultType.OK;
        for (TestResult test : Tests)
        {
            if (test.Result == ResultType.ERROR || test.Result == ResultType.EXCEPTION)
            {
                Result = ResultType.ERROR;
                return;
            }
            if (test.Result == ResultType.WARNING)
            {
                Result = ResultType.WARNING;
            }
        }
    }

    public static SuiteResult skippedSuiteResult(Suite suite)
    {
        SuiteResult result = new SuiteResult();
        result.Name = suite.Name;
        result.ContinueOnError = suite.ContinueOnError;
        result.RetriesOnError = suite.RetriesOnError;
        result.SetupObjectName = suite.SetUpObjectName;
        result.TeardownObjectName = suite.TearDownObjectName;
        // Start, End and the error fields stay unset. Each test still gets its own SKIPPED entry,
        // so the report lists it.
        result.Result = ResultType.SKIPPED;
        for (Test test : suite.Tests)
        {
            result.Tests.add(TestResult.skippedTestResult(test));
        }
        return result;
    }
}
