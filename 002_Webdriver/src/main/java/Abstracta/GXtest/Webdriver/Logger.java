/*
 * Each of the five Log methods fixes a level and hands the message to log. getLogger always
 * returns the one static instance, so setLogLevel changes the threshold for every caller at once.
 */
package Abstracta.GXtest.Webdriver;

/**
 * One shared logger that prints to standard output the messages at or above the current level.
 */
public class Logger
{
    /**
     * Declaration order is the severity order that log compares by, so inserting a level changes
     * which messages pass.
     */
    public enum LogLevel
    {
        Debug,
        Info,
        Command,
        Warn,
        Error
    }

    private static final Logger logger = new Logger();

    /**
     * The Info default hides Debug messages until the level is changed.
     */
    private LogLevel logLevel = LogLevel.Info;

    public static Logger getLogger()
    {
        return logger;
    }

    public LogLevel getLogLevel()
    {
        return logLevel;
    }

    public void setLogLevel(LogLevel level)
    {
        logLevel = level;
    }

    public void LogDebug(String message)
    {
        log(LogLevel.Debug, message);
    }

    public void LogInfo(String message)
    {
        log(LogLevel.Info, message);
    }

    public void LogCommand(String message)
    {
        log(LogLevel.Command, message);
    }

    public void LogWarn(String message)
    {
        log(LogLevel.Warn, message);
    }

    public void LogError(String message)
    {
        log(LogLevel.Error, message);
    }

    private void log(LogLevel level, String message)
    {
        // For example, at level Command, LogInfo prints nothing, while LogWarn prints "[WARN]
        // message".
        if (level.compareTo(logLevel) >= 0)
        {
            System.out.printf("[%s] %s%n", level.toString().toUpperCase(), message);
        }
    }
}
