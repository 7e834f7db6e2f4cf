/*
 * Result record for one run, mapped to XML by JAXB with ExecutionResult as the root element.
 */
package DTO.Results;

import DTO.WebSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ExecutionResult")
public class ExecutionResult
{
    public String Name = "";
    /**
     * Start and End have no default and stay null until assigned.
     */
    public Date Start;
    public Date End;
    public WebSettings WebSettings;

    /**
     * Each list is wrapped in its own element, so every SuiteResult sits inside one SuiteResults
     * element.
     */
    @XmlElementWrapper(name = "SuiteResults")
    @XmlElement(name = "SuiteResult")
    public List<SuiteResult> SuiteResults = new ArrayList<SuiteResult>();

    @XmlElementWrapper(name = "TestResults")
    @XmlElement(name = "TestResult")
    public List<TestResult> TestResults = new ArrayList<TestResult>();
}
