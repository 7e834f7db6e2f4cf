/*
 * Unchecked exception for a control that was not found; it carries only a message.
 */
package Abstracta.GXtest.Webdriver;

public class ControlNotFoundException extends RuntimeException
{
    public ControlNotFoundException(String message)
    {
        super(message);
    }
}
