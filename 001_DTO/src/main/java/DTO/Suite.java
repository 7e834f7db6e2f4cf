/*
 * Configuration of one suite: its ordered tests, optional setup and teardown object names, and
 * error handling settings.
 */
package DTO;

import java.util.ArrayList;
import java.util.List;

public class Suite
{
    public String Name;
    public boolean ContinueOnError = true;
    public int RetriesOnError = 0;
    public String SetUpObjectName;
    public String TearDownObjectName;
    public List<Test> Tests = new ArrayList<Test>();
}
