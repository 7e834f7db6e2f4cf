package Abstracta.GXtest.Webdriver.Results;

import Abstracta.GXtest.Webdriver.Utils;
import Abstracta.GXtest.Webdriver.Utils.CommandType;

/**
 * One reported command. Result stays null until the command ends.
 */
public class Step
{
    public String Name;
    public String NameAndParams;
    public ResultType Result;
    public String Info;
    public String Obtained;
    public String Screenshot;
    public String Html;
    /**
     * In milliseconds, as ToCustomString prints it.
     */
    public int Elapsed;

    // for readers that fill the fields from a report file
    Step()
    {
    }

    public Step(String nameAndParams)
    {
        NameAndParams = nameAndParams;
        // Name is the text before the first '(': "Assert(failing)" gives "Assert". Without a '('
        // it is the whole text.
        int paramsStart = nameAndParams.indexOf('(');
        Name = paramsStart < 0 ? nameAndParams : nameAndParams.substring(0, paramsStart);
    }

    public Step(String name, String params)
    {
        // Step("Assert", "failing") gives NameAndParams "Assert(failing)".
        this(name + "(" + params + ")");
    }

    /**
     * The line logged for the step, e.g. "[Function] GetTitle() -> OK (15 ms). Obtained: Home".
     */
    public String ToCustomString(CommandType commandType)
    {
        // A step that has not ended prints its Result as "null".
        StringBuilder line = new StringBuilder(String.format("[%s] %s -> %s (%d ms)", commandType, NameAndParams, Result, Elapsed));
        if (!Utils.isNullOrEmpty(Obtained))
        {
            line.append(". Obtained: ").append(Obtained);
        }
        if (!Utils.isNullOrEmpty(Info))
        {
            line.append(". Info: ").append(Info);
        }
        if (!Utils.isNullOrEmpty(Screenshot))
        {
            line.append(". Screenshot: ").append(Screenshot);
        }
        if (!Utils.isNullOrEmpty(Html))
        {
            line.append(". Html: ").append(Html);
        }
        return line.toString();
    }
}
