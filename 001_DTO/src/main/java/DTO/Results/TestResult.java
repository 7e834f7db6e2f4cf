package DTO.Results;

import Abstracta.GXtest.Webdriver.Results.Step;

import DTO.Test;
import DTO.TestType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The result of one test run. It is also the session file of the test: the Webdriver library's
 * XMLReporter writes the browser and the steps into it, under these same element names.
 */
@XmlRootElement(name = "TestResult")
public class TestResult
{
    public String Name;
    public TestType TestType;
    public String Browser;
    public String BrowserVersion;
    public Date Start;
    public Date End;
    public long ElapsedTime;
    public ResultType Result;
    public String ErrorMsg;
    public String ErrorStack;
    public int RetriesMade;

    @XmlElementWrapper(name = "Steps")
    @XmlElement(name = "Step")
    public List<Step> Steps = new ArrayList<Step>();

    /**
     * ERROR when any step failed, else OK.
     */
    public void updateResult()
    {
        // With no steps the result is OK. A step whose Result is still null counts as passed.
        Result = ResultType.OK;
        for (Step step : Steps)
        {
            // This is the Webdriver library's two-valued ResultType. It is fully qualified because
            // this package has its own with the same name.
            if (step.Result == Abstracta.GXtest.Webdriver.Results.ResultType.ERROR)
            {
                Result = ResultType.ERROR;
            }
        }
    }

    /**
     * Only the name, the type and SKIPPED are set. Browser, dates and steps stay empty.
     */
    public static TestResult skippedTestResult(Test test)
    {
        TestResult result = new TestResult();
        result.Name = test.Name;
        result.TestType = test.TestType;
        result.Result = ResultType.SKIPPED;
        return result;
    }
}
