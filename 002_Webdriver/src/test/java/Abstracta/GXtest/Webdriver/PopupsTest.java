/*
 * Handles JavaScript alerts, extra windows and frames on popups.html, which is loaded again before
 * each test so each test starts from the main window and top frame.
 */
package Abstracta.GXtest.Webdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Before;
import org.junit.Test;

public class PopupsTest extends BrowserTestBase
{
    @Before
    public void openPage()
    {
        webdriver.go("popups.html");
    }

    @Test
    public void alerts()
    {
        webdriver.clickByID("alert");
        assertEquals("Hello alert", webdriver.getAlertText());
        // Closes the alert before the next click on the page.
        webdriver.alertAccept();
        webdriver.clickByID("confirm");
        // Dismissing the confirm makes the page write "no". Accepting a prompt after alertSendKeys
        // writes the typed text.
        webdriver.alertDismiss();
        assertEquals("no", webdriver.getTextByID("answer"));
        webdriver.clickByID("prompt");
        webdriver.alertSendKeys("Zoe");
        webdriver.alertAccept();
        assertEquals("Zoe", webdriver.getTextByID("answer"));
    }

    @Test
    public void windows()
    {
        webdriver.clickByID("open");
        // "1" selects the second window and "win_ser_local" returns to the first. The name
        // "win_ser_9", which matches no window, throws.
        webdriver.switchWindow("1");
        assertEquals("Submitted", webdriver.getTitle());
        webdriver.switchWindow("win_ser_local");
        assertEquals("Popups", webdriver.getTitle());
        assertThrows(RuntimeException.class, () -> webdriver.switchWindow("win_ser_9"));
        // Closes window "1", and "0" then selects the remaining original window.
        webdriver.closeWindow("1");
        webdriver.switchWindow("0");
        assertEquals("Popups", webdriver.getTitle());
    }

    @Test
    public void frames()
    {
        // Frames can be chosen by "index=N", by "relative=parent" or "relative=top", or by the
        // frame's name.
        webdriver.switchFrame("index=0");
        assertEquals("inside frame", webdriver.getTextByID("inner"));
        webdriver.switchFrame("relative=parent");
        assertEquals("", webdriver.getTextByID("answer"));
        webdriver.switchFrame("frame1");
        assertEquals("inside frame", webdriver.getTextByID("inner"));
        webdriver.switchFrame("relative=top");
        assertEquals("Popups", webdriver.getTitle());
    }
}
