/*
 * Data holder for a run's settings and its suites and tests; strings and lists start empty rather
 * than null.
 */
package DTO;

import java.util.ArrayList;
import java.util.List;

public class ExecutionData
{
    public String TargetResultsFile = "";
    public String InternalResultsFile = "";
    public String DriversFolder = "";
    public String KBNamespace = "";
    public WebSettings WebSettings = new WebSettings();
    
    public List<Suite> Suites = new ArrayList<Suite>();
    public List<Test> Tests = new ArrayList<Test>();
}
