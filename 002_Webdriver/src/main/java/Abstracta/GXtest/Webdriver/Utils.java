package Abstracta.GXtest.Webdriver;

import Abstracta.GXtest.Webdriver.Results.ResultType;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils
{
    public enum Browser
    {
        Chrome,
        Firefox,
        EdgeLegacy,
        Edge,
        IE,
        Remote,
        Android,
        iOS,
        Unknown
    }

    public enum CommandType
    {
        Action,
        Function,
        Verify
    }

    public enum CommandsSaveMode
    {
        Never,
        OnError,
        OnVerify,
        Always
    }

    /**
     * Whitespace-only text such as " " is not empty here.
     */
    public static boolean isNullOrEmpty(String value)
    {
        return value == null || value.isEmpty();
    }

    /**
     * The result is truncated toward zero. For example, 1.2345 s gives 1234 ms.
     */
    public static long secsToMillis(double seconds)
    {
        return (long) (seconds * 1000);
    }

    /**
     * The text stored as a step's Obtained value; null gives "".
     */
    public static String ResultToString(Object result)
    {
        return result == null ? "" : result.toString();
    }

    /**
     * Never saves nothing, OnError saves failed steps, OnVerify saves verify steps and failed
     * steps, Always saves every step.
     */
    public static boolean EvidenceMustBeSaved(CommandsSaveMode mode, CommandType commandType, ResultType result)
    {
        // A null mode throws NullPointerException at the switch. Never falls through to default
        // and saves nothing.
        switch (mode)
        {
            case OnError:
                return result == ResultType.ERROR;
            case OnVerify:
                return commandType == CommandType.Verify || result == ResultType.ERROR;
            case Always:
                return true;
            default:
                return false;
        }
    }

    /**
     * A timestamp that can be used in a file name.
     */
    public static String getCurrentTimeStr()
    {
        // The millisecond field keeps two names taken in the same second apart. Two calls in the
        // same millisecond still get the same name.
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
    }
}
