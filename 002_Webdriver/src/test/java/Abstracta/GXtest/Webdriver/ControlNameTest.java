/*
 * Exercises the commands that find elements by the control name of a generated form, on
 * gxform.html, which is loaded again before each test. The tests cover typing and reading values,
 * controls inside a component, grid rows chosen by number, clicks, states, lists, tables, drag and
 * drop, upload, control screenshots and messages. One test checks both the exception and the ERROR
 * step written when a control is missing.
 */
package Abstracta.GXtest.Webdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Commands that find their element by the control name of a generated web form.
 */
public class ControlNameTest extends BrowserTestBase
{
    @Before
    public void openForm()
    {
        webdriver.go("gxform.html");
    }

    @Test
    public void typeClickAndReadControlsRowsAndComponents()
    {
        // The reads below show that "&CustomerName", "customername" and "CustomerName" all reach
        // the same control, so a leading ampersand and letter case do not change the match.
        webdriver.type("&CustomerName", "Zoe");
        webdriver.sendKeys("customername", "!");
        assertEquals("Zoe!", webdriver.getValue("CustomerName"));
        // The W0010. prefix addresses the control of the same name inside a component. The next
        // read shows the outer control still holds "Zoe!".
        webdriver.type("W0010.CustomerName", "Inside");
        assertEquals("Inside", webdriver.getValue("W0010.CustomerName"));
        assertEquals("Zoe!", webdriver.getValue("CustomerName"));
        // The number selects a grid row: row 2 gets "5" while row 3 stays empty.
        webdriver.type("Qty", 2, "5");
        assertEquals("5", webdriver.getValue("Qty", 2));
        assertEquals("", webdriver.getValue("Qty", 3));
        assertEquals("Carl", webdriver.getText("Name", 3));
        assertEquals("42", webdriver.getText("Total"));
        webdriver.click("BtnSave");
        assertEquals("saved", webdriver.getText("Status"));
        webdriver.doubleClick("BtnSave");
        assertEquals("double", webdriver.getValue("Status"));
    }

    @Test
    public void controlStatesSelectAndListItems()
    {
        assertTrue(webdriver.isControlPresent("Total"));
        assertFalse(webdriver.isControlPresent("Missing"));
        assertTrue(webdriver.isControlVisible("CustomerName"));
        assertFalse(webdriver.isControlVisible("Secret"));
        assertTrue(webdriver.isControlEnabled("CustomerName"));
        assertFalse(webdriver.isControlEnabled("Locked"));
        // Clicking row 1 of Qty gives it focus, which the row-aware focus check then sees.
        webdriver.click("Qty", 1);
        assertTrue(webdriver.isControlFocused("Qty", 1));
        assertFalse(webdriver.isControlFocused("CustomerName"));
        webdriver.select("Country", "Chile");
        assertEquals("Chile", webdriver.getValue("Country"));
        assertTrue(webdriver.isItemInList("Country", "Uruguay"));
        assertFalse(webdriver.isItemInList("Country", "Peru"));
    }

    @Test
    public void tables()
    {
        // The page defines 3 rows in Grid1 and 2 rows in SmartTable1.
        assertEquals(3, webdriver.getRowsCount("Grid1"));
        assertEquals(2, webdriver.getRowsCount("SmartTable1"));
        // Grid1 is sorted ascending by Name, not descending, and is not sorted by Amount.
        assertTrue(webdriver.isTableOrderedBy("Grid1", "Name", true));
        assertFalse(webdriver.isTableOrderedBy("Grid1", "Name", false));
        assertFalse(webdriver.isTableOrderedBy("Grid1", "Amount", true));
        webdriver.clickHeader("Grid1", "Amount");
        assertEquals("sorted by Amount", webdriver.getText("Status"));
    }

    @Test
    public void dragAndDropFileUploadAndScreenshot() throws Exception
    {
        webdriver.dragAndDrop("DragSource", "DropTarget");
        assertEquals("dropped", webdriver.getText("Status"));
        // The file is written into the work directory, and fileUpload joins the bare name to the
        // base path set next.
        Files.write(work.resolve("attachment.txt"), "data".getBytes());
        webdriver.setFileUploadBasePath(work.toString());
        webdriver.fileUpload("Attachment", "attachment.txt");
        assertTrue(webdriver.getValue("Attachment").endsWith("attachment.txt"));
        String image = work.resolve("total.png").toString();
        webdriver.takeScreenshotByControlName("Total", image);
        // The step records the canonical path of the image, so that path is what the test compares
        // with.
        assertEquals(new File(image).getCanonicalPath(), field(lastStep(), "Screenshot"));
        assertTrue(new File(image).length() > 0);
    }

    @Test
    public void getMessagesReturnsTheVisibleMessages()
    {
        assertEquals(Arrays.asList("First message", "Second message"), webdriver.getMessages());
    }

    @Test
    public void missingControlIsAnErrorStep() throws Exception
    {
        // The exception gives only "Command Name(params) failed". The reason is in the Info field
        // of the ERROR step.
        RuntimeException failure = assertThrows(RuntimeException.class, () -> webdriver.click("Missing"));
        assertEquals("Command Click(Missing) failed", failure.getMessage());
        Element step = lastStep();
        assertEquals("ERROR", field(step, "Result"));
        assertTrue(field(step, "Info").contains("Control 'Missing' not found."));
    }
}
