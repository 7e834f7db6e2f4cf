package Abstracta.GXtest.Webdriver.Inspector;

/**
 * What the form inspector looks for: a control (or a table) by name, optionally in a grid row
 * (-1 for none) and inside a web component (null for any).
 */
public class ControlNameFilterObject
{
    public String Control;
    /**
     * -1 means no row. getTableFinderScript does not use Row.
     */
    public int Row;
    public String WebComponent;
    public boolean IsTable;

    public ControlNameFilterObject(String control, int row, String webComponent, boolean isTable)
    {
        Control = control;
        Row = row;
        WebComponent = webComponent;
        IsTable = isTable;
    }
}
