package Abstracta.GXtest.Webdriver.Inspector;

/**
 * One candidate element of the form inspector. WebComponent is the prefix of the component that
 * holds it, empty outside all components.
 */
public class InspectorResult
{
    public String Id;
    public String Value;
    /**
     * Taken from the script's numeric Rows and truncated to int.
     */
    public int Rows;
    public String WebComponent;
}
