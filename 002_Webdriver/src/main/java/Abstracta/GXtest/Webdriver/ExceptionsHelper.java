/*
 * Turns an exception and its chain of causes into text for messages.
 */
package Abstracta.GXtest.Webdriver;

public class ExceptionsHelper
{
    /**
     * The message of the innermost cause.
     */
    public static String getLastExceptionMessage(Exception exception)
    {
        Throwable last = exception;
        // Follows getCause to the end, so an exception with no cause gives its own message, which
        // may be null.
        while (last.getCause() != null)
        {
            last = last.getCause();
        }
        return last.getMessage();
    }

    /**
     * The messages of the exception and its causes, in order.
     */
    public static String getExceptionMessagesChain(Exception exception)
    {
        StringBuilder chain = new StringBuilder();
        Throwable current = exception;
        while (current != null)
        {
            if (chain.length() > 0)
            {
                // For example, a wrapper with message "A" around a cause "B" gives "A -> B". A
                // null message is appended as "null".
                chain.append(" -> ");
            }
            chain.append(current.getMessage());
            current = current.getCause();
        }
        return chain.toString();
    }
}
