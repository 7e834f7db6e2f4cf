/*
 * Checks that commands and verifications become Step elements in the report, with their result,
 * info, name and parameters, and evidence paths that follow the save modes. The @After hook sets
 * both modes back to Never, so evidence saving set in one test does not carry into the next test
 * on the shared browser.
 */
package Abstracta.GXtest.Webdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;

public class VerifyReportTest extends BrowserTestBase
{
    @After
    public void saveNoEvidence()
    {
        webdriver.setScreenshotMode("Never");
        webdriver.setHtmlMode("Never");
    }

    @Test
    public void verifyPassesFailsAndStops() throws Exception
    {
        // With stopping off, a false verify is recorded as ERROR but does not throw. The
        // three-argument form with true throws anyway.
        webdriver.setVerifyStopsExecution(false);
        webdriver.verify(true);
        assertEquals("OK", field(lastStep(), "Result"));
        webdriver.verify(false);
        assertEquals("ERROR", field(lastStep(), "Result"));
        assertTrue(field(lastStep(), "Info").contains("Verify failed"));
        RuntimeException stopped = assertThrows(RuntimeException.class, () -> webdriver.verify(false, true, "total is 3"));
        assertEquals("Verify(total is 3) failed. Test execution stopped.", stopped.getMessage());
        // The description is shown as the step's parameter in NameAndParams.
        assertEquals("Verify(total is 3)", field(lastStep(), "NameAndParams"));
    }

    @Test
    public void everyCommandIsAStepAndAFailureSavesEvidence() throws Exception
    {
        webdriver.setScreenshotMode("OnError");
        webdriver.setHtmlMode("OnError");
        // Steps are counted first because the report is shared with the other tests of the class.
        int before = reportedSteps(report).size();
        webdriver.go("commands.html");
        assertEquals("3", webdriver.scriptEval("return 1 + 2"));
        // In OnError mode only the failing step gets Screenshot and Html paths, so the Go step has
        // neither.
        RuntimeException failure = assertThrows(RuntimeException.class, () -> webdriver.clickByID("missing"));
        assertEquals("Command ClickById(missing) failed", failure.getMessage());

        List<Element> steps = reportedSteps(report);
        assertEquals(before + 3, steps.size());
        assertEquals("Go", field(steps.get(before), "Name"));
        assertNull(field(steps.get(before), "Screenshot"));
        assertEquals("3", field(steps.get(before + 1), "Obtained"));
        Element failed = steps.get(before + 2);
        assertEquals("ERROR", field(failed, "Result"));
        assertTrue(field(failed, "Info").contains("Element with id='missing' not found"));
        // Info ends with the title of the page that was open when the step failed.
        assertTrue(field(failed, "Info").endsWith("Page title: Commands"));
        File screenshot = new File(field(failed, "Screenshot"));
        File html = new File(field(failed, "Html"));
        // delete returns true only if the file existed, so these checks prove the evidence was
        // written, and they also clear it from the work directory.
        assertTrue(screenshot.delete());
        assertTrue(html.delete());

        // With screenshots off but Html still in OnError mode, the next failure saves only the
        // Html file.
        webdriver.setScreenshotMode("Never");
        assertThrows(RuntimeException.class, () -> webdriver.clickByID("missing"));
        assertNull(field(lastStep(), "Screenshot"));
        assertTrue(new File(field(lastStep(), "Html")).delete());
    }

    @Test
    public void sendKeysWithModifierChord()
    {
        webdriver.go("commands.html");
        webdriver.typeByID("first", "");
        // The pipe joins a modifier and a key, so "{shift}|a" gives "A" in the field typed into
        // just before. An unknown key name throws.
        webdriver.sendKeys("{shift}|a");
        assertEquals("A", webdriver.getValueByID("first"));
        assertThrows(RuntimeException.class, () -> webdriver.sendKeys("{bogus}|a"));
    }
}
