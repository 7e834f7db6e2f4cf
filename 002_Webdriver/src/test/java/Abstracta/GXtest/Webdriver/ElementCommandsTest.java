/*
 * Runs the element commands that locate by id, name, CSS, XPath and link text on commands.html,
 * which is loaded again before each test. Each test writes through one kind of locator and reads
 * back through another on the same element, so the kinds are checked against each other.
 */
package Abstracta.GXtest.Webdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;

public class ElementCommandsTest extends BrowserTestBase
{
    @Before
    public void openPage()
    {
        webdriver.go("commands.html");
    }

    @Test
    public void typeAndKeys()
    {
        // typeByID replaces the value, while keysByName appends "e", giving "Anne".
        webdriver.typeByID("first", "Ann");
        assertEquals("Ann", webdriver.getValueByID("first"));
        webdriver.keysByName("firstName", "e");
        assertEquals("Anne", webdriver.getValueByName("firstName"));
        // Typing an empty string clears the field, and reading through the ".first" class confirms
        // it.
        webdriver.typeByCSS("input.first", "");
        assertEquals("", webdriver.getValueByCSS(".first"));
        webdriver.typeByXPath("//input[@id='first']", "Bob");
        // A braced word is a key name: "{BACKSPACE}" removes the last letter, so "Bob" becomes
        // "Bo".
        webdriver.keysByID("first", "{BACKSPACE}");
        assertEquals("Bo", webdriver.getValueByXPath("//input[@id='first']"));
    }

    @Test
    public void clickDoubleClickAndMouseMove()
    {
        webdriver.clickByID("btn");
        assertEquals("clicked", webdriver.getTextByID("out"));
        webdriver.doubleClickByCSS("#dbl");
        assertEquals("double", webdriver.getTextByXPath("//span[@id='dbl']"));
        webdriver.mouseMoveByXPath("//div[@id='hover']");
        assertEquals("hovered", webdriver.getTextByCSS("#hover"));
        // The link leads to the page titled Submitted. The next test is not affected, because the
        // page is loaded again before it.
        webdriver.clickByLinkText("Next page");
        assertEquals("Submitted", webdriver.getTitle());
    }

    @Test
    public void selectSubmitAndEditContent()
    {
        // The option is picked by its text "Blue" through the name locator and read back through
        // the id.
        webdriver.selectByName("colorName", "Blue");
        assertEquals("Blue", webdriver.getValueByID("color"));
        // The content is set as HTML, so getText returns only the text "new".
        webdriver.editContentByID("editable", "<b>new</b>");
        assertEquals("new", webdriver.getTextByID("editable"));
        // The command throws on the "plain" element, and its text is left unchanged.
        assertThrows(RuntimeException.class, () -> webdriver.editContentByID("plain", "x"));
        assertEquals("plain", webdriver.getTextByID("plain"));
        // Submitting through an input element submits its form, which leads to the Submitted page.
        webdriver.submitByID("first");
        assertEquals("Submitted", webdriver.getTitle());
    }

    @Test
    public void fileUploadAndAttributes() throws Exception
    {
        Path file = Files.write(work.resolve("upload.txt"), "data".getBytes());
        webdriver.setFileUploadBasePath(work.toString());
        webdriver.fileUploadByID("upload", "upload.txt");
        assertTrue(webdriver.getValueByID("upload").endsWith("upload.txt"));
        webdriver.setAttributeByID("first", "title", "tip");
        assertEquals("tip", webdriver.getAttributeByName("firstName", "title"));
        // The href comes back as a full URL, and the regex removes everything up to the last
        // slash.
        assertEquals("submitted.html", webdriver.getAttributeByLinkText("Next page", "href").replaceAll(".*/", ""));
        assertTrue(file.toFile().exists());
    }

    @Test
    public void waitsAndElementStates()
    {
        // Waits for the element "late" to be shown before its text is read.
        webdriver.waitByID("late", true);
        assertEquals("late", webdriver.getTextByID("late"));
        // Clicking the field gives it focus, and the next two checks compare it with another
        // element.
        webdriver.clickByID("first");
        assertTrue(webdriver.isElementFocusedByID("first"));
        assertFalse(webdriver.isElementFocusedByName("colorName"));
        assertTrue(webdriver.isElementEnabledByID("first"));
        assertFalse(webdriver.isElementEnabledByCSS("#disabled"));
        assertTrue(webdriver.isElementVisibleByID("plain"));
        assertFalse(webdriver.isElementVisibleByXPath("//div[@id='hidden']"));
        assertTrue(webdriver.isElementPresentByLinkText("Next page"));
        assertFalse(webdriver.isElementPresentByID("missing"));
    }
}
